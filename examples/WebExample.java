/*
 * JUnit test in which the extension supplies the Site, the started session opens a HomePage, and
 * its annotated methods fill the name field, click greet and read the greeting. The session is
 * closed in finally, so a failed assertion still ends it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.melranor.pn5.actions.Click;
import cz.melranor.pn5.actions.GetElementContent;
import cz.melranor.pn5.actions.SetValue;
import cz.melranor.pn5.core.webdriver.Capability;
import cz.melranor.pn5.web.WebApplication;
import cz.melranor.pn5.web.WebApplicationExtension;
import cz.melranor.pn5.web.actions.Navigate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * A web page object: the farm (webdriver.farm.url) opens a Chrome session, the page is the one
 * config key web.home names.
 */
@ExtendWith(WebApplicationExtension.class)
class WebExample {

    /**
     * Site declares no methods of its own; what it can do comes from WebApplication and this
     * capability.
     */
    @Capability(key = "browserName", value = "chrome")
    interface Site extends WebApplication {
    }

    @Navigate("web.home")
    interface HomePage {

        /**
         * Returning HomePage lets the next page call chain on.
         */
        @SetValue("name")
        HomePage name(String name);

        @Click("greet")
        @GetElementContent("greeting")
        String greet();
    }

    @Test
    void greetsByName(Site site) {
        // startSession returns the Site, so open can follow it directly.
        HomePage home = site.startSession().open(HomePage.class);
        try {
            // The name call returns the page, so greet runs on the same page object.
            assertEquals("Hello Ann", home.name("Ann").greet());
        } finally {
            site.closeSession();
        }
    }
}
