/*
 * Bridges the framework's reporter interface to Allure: only attachments and the end-of-test
 * cleanup do any work, while test start always reports success and step, comment and throwable
 * events are ignored. Attachments go to a per-thread Allure lifecycle, and a passed or failed test
 * runs the optional cleanup callback given at construction.
 */
package cz.melranor.pn5.reporting.allure;

import cz.melranor.pn5.reporting.spi.AbstractReporterSPI;

import io.qameta.allure.Allure;
import io.qameta.allure.AllureLifecycle;

import java.io.InputStream;

import org.junit.jupiter.api.extension.ExtensionContext;

public class AllureReporter extends AbstractReporterSPI
{
    public static final String CONFIG_PREFIX = "allure.";

    private Runnable cleanupCallback;

    /**
     * Each thread starts with the lifecycle Allure returns on first access, and threads created
     * from it inherit the parent's value, so attachments from those threads reach the same
     * lifecycle.
     */
    private static InheritableThreadLocal<AllureLifecycle> lifecycle = new InheritableThreadLocal<AllureLifecycle>() {
        @Override
        protected AllureLifecycle initialValue() {
            return Allure.getLifecycle();
        }
    };

    public static AllureLifecycle getLifecycle() {
        return lifecycle.get();
    }

    /**
     * Default constructor.
     */
    public AllureReporter()
    {
    }

    /**
     * Constructor with additional callback for cleanup stuff, such as removing the Selenide listener.
     */
    public AllureReporter(Runnable cleanupCallback)
    {
        this.cleanupCallback = cleanupCallback;
    }

    /**
     * Must run before the reporter is used so the base class reads its settings under the allure.
     * prefix; returning this lets construction and init chain in one expression.
     */
    protected AllureReporter init(ExtensionContext extensionContext)
    {
        super.init(extensionContext, CONFIG_PREFIX);
        return this;
    }

    private void cleanup()
    {
        // The default constructor leaves the callback null, so cleanup then does nothing.
        if (cleanupCallback != null)
            cleanupCallback.run();
    }

    @Override
    public boolean markTestAsStarted()
    {
        return true;
    }

    @Override
    public void markTestAsPassed()
    {
        cleanup();
    }

    @Override
    public void markTestAsFailed()
    {
        cleanup();
    }

    @Override
    public void markStepAsStarted(int step)
    {
    }

    @Override
    public void markStepAsSkipped(int step)
    {
    }

    @Override
    public void markStepAsPassed(int step)
    {
    }

    @Override
    public void markStepAsFailed(int step)
    {
    }

    @Override
    public void addComment(String comment, Integer step)
    {
    }

    @Override
    public void addThrowable(Throwable throwable, Integer step)
    {
    }

    @Override
    public void attach(String name, String fileExtension, String type, InputStream stream, Integer step)
    {
        // Save the test results attachment with the thread-local lifecycle
        getLifecycle().addAttachment(name, type, fileExtension, stream);
    }
}
