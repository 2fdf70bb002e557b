import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.melranor.pn5.actions.Click;
import cz.melranor.pn5.actions.GetAttributeValue;
import cz.melranor.pn5.actions.GetElementContent;
import cz.melranor.pn5.actions.SetValue;
import cz.melranor.pn5.actions.Wait;
import cz.melranor.pn5.core.webdriver.Capability;
import cz.melranor.pn5.mobile.MobileApplication;
import cz.melranor.pn5.mobile.MobileApplicationExtension;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * A mobile screen object: the farm (webdriver.farm.url) opens an Android session on the app that
 * the app capability names (here a screen file that the farm's Android stand-in shows).
 */
@ExtendWith(MobileApplicationExtension.class)
class MobileExample {

    @Capability(key = "platformName", value = "Android")
    @Capability(key = "app", value = "screens/sign-in.xml")
    interface App extends MobileApplication {
    }

    @Wait("title")
    interface SignIn {

        @SetValue("name")
        @GetElementContent("name")
        String name(String name);

        @Click("remember")
        @GetAttributeValue(value = "remember", attributeName = "checked")
        String remember();
    }

    @Test
    void fillsTheSignInScreen(App app) {
        SignIn screen = app.startSession().open(SignIn.class);
        try {
            assertEquals("Ann", screen.name("Ann"));
            assertEquals("true", screen.remember());
        } finally {
            app.closeSession();
        }
    }
}
