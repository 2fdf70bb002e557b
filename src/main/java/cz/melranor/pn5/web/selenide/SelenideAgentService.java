/*
 * Supplies WebAgent instances by building a SelenideAgent from the given capabilities and farm
 * URL.
 */
package cz.melranor.pn5.web.selenide;

import cz.melranor.pn5.web.WebAgent;
import cz.melranor.pn5.web.WebAgentService;

import java.util.Map;

public class SelenideAgentService implements WebAgentService {

    @Override
    public WebAgent getRemoteAgent(Map<String, Object> capabilities, String farmUrl) {
        // Each call builds a new agent; none is cached or shared between calls.
        return new SelenideAgent(capabilities, farmUrl);
    }


}
