/*
 * Contract for a test reporter, driven through suite, testcase, test and step events, with steps
 * addressed by an int index. The name defaults to the implementing class's simple name. Suite and
 * testcase hooks have empty defaults, so a reporter overrides only those it needs.
 */
package cz.melranor.pn5.reporting.spi;

import java.io.InputStream;

public interface ReporterSPI {
    String getTestcaseKey();
    default String getName() {
        return getClass().getSimpleName();
    }

    boolean markTestAsStarted();

    void markTestAsPassed();

    void markTestAsFailed();

    int numberOfSteps();

    void markStepsAsPending();

    void markStepAsStarted(int stepIndex);

    void markStepAsSkipped(int stepIndex);

    void markStepAsPassed(int stepIndex);

    void markStepAsFailed(int stepIndex);

    /**
     * Comments, throwables and attachments take a boxed Integer step index, so unlike the
     * step-marking methods they accept null.
     */
    void addComment(String comment, Integer stepIndex);

    void addThrowable(Throwable throwable, Integer stepIndex);

    void attach(String attachmentName, String extension, String mimeType, InputStream inputStream,
                Integer stepIndex);

    default void completeTestSuite() {
        // Optional, reporters can choose to do something here
    }

    default void startTestSuite() {
    }

    default void startTestcase() {
    }

    default void startTestcase(String testCaseName) {
    }

    default void completeTestcase() {
    }

    default void completeTestcase(String testCaseName) {
    }

    default void completeTestcaseFailed() {
    }

    default void completeTestcaseFailed(String testCaseName) {
    }
}
