import cz.melranor.pn5.actions.Click;
import cz.melranor.pn5.actions.GetElementContent;
import cz.melranor.pn5.actions.SetValue;
import cz.melranor.pn5.core.webdriver.Capability;
import cz.melranor.pn5.robot.Marvin;
import cz.melranor.pn5.web.WebApplication;
import cz.melranor.pn5.web.actions.Navigate;

/**
 * A web application started without JUnit: Marvin reads the farm URL (webdriver.farm.url) and the
 * capabilities from config.conf and the annotations, the page is the one config key web.home names.
 */
public class MarvinExample {

    @Capability(key = "browserName", value = "chrome")
    public interface Site extends WebApplication {
    }

    @Navigate("web.home")
    public interface HomePage {

        @SetValue("name")
        HomePage name(String name);

        @Click("greet")
        @GetElementContent("greeting")
        String greet();
    }

    public static void main(String... args) {
        Site site = Marvin.bootstrapWebApplication(Site.class);
        site.startSession();
        try {
            String greeting = site.open(HomePage.class).name("Ann").greet();
            if (!"Hello Ann".equals(greeting)) {
                throw new IllegalStateException("Unexpected greeting: " + greeting);
            }
            System.out.println(greeting);
        } finally {
            site.closeSession();
        }
    }
}
