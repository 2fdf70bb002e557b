/*
 * Base for reporters that holds a logger, a prefixed configuration and a testcase key, and gives
 * default step behaviour: zero steps, and nothing done when steps are marked pending or a step
 * fails. The testcase key stays null until a subclass assigns it.
 */
package cz.melranor.pn5.reporting.spi;

import cz.melranor.pn5.config.Config;
import cz.melranor.pn5.config.ConfigHelper;
import cz.melranor.pn5.core.PumpoEvents;

import org.junit.jupiter.api.extension.ExtensionContext;

public abstract class AbstractReporterSPI implements ReporterSPI {
    protected PumpoEvents logger;
    protected Config config;
    protected String testcaseKey;

    /**
     * Subclasses must call this before using logger or config, which are null until then; config
     * reads the JUnit extension context's configuration under configPrefix.
     */
    protected void init(ExtensionContext extensionContext, String configPrefix) {
        logger = new PumpoEvents();
        config = new Config(ConfigHelper.getConfig(extensionContext), configPrefix);
    }

    @Override
    public String getTestcaseKey() {
        return testcaseKey;
    }

    @Override
    public int numberOfSteps() {
        return 0;
    }

    @Override
    public void markStepsAsPending() {
        // Do nothing
    }

    public void completeStepFailed() {
        // Do nothing
    }
}
