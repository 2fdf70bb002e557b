import cz.melranor.pn5.config.Config;
import cz.melranor.pn5.core.spring.Core;
import cz.melranor.pn5.remote.http.HttpApplication;
import cz.melranor.pn5.remote.http.HttpApplicationSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A remote HTTP agent: the farm (webdriver.farm.url) makes the request to the page the config key
 * http.page names and hands back what it got.
 */
class HttpExample {

    @Test
    void fetchesAPageThroughTheFarm() {
        Core core = new Core();
        Config config = core.getConfig();
        HttpApplication http = new HttpApplicationSupport(core, config.get("webdriver.farm.url"), Map.of()).startSession();
        try {
            http.prepareRestRequest(config.get("http.page"), "GET")
                    .withHeader("Accept", "text/plain")
                    .sendAndGetResponse()
                    .assertStatus(200)
                    .assertHeaderContains("Content-Type", "text/plain")
                    .assertPayloadContains("downloaded content");
        } finally {
            http.closeSession();
        }
    }
}
