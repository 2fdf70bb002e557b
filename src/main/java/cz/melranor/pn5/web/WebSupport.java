package cz.melranor.pn5.web;

import org.openqa.selenium.WebDriver;

/**
 * Answers the agent and driver accessors on page-object proxies through PageProxyInvocationHandler.
 */
public class WebSupport implements WebAgentAccessor, WebDriverAccessor {

    private final WebAgent agent;

    public WebSupport(WebAgent agent) {
        this.agent = agent;
    }

    @Override
    public WebAgent getAgent() {
        return agent;
    }

    /**
     * The browser's WebDriver, without Selenide's waiting and logging.
     */
    @Override
    public WebDriver getDriver() {
        return agent.getDriver();
    }

}
