package cz.melranor.pn5.reporting;

/**
 * Decides whether a failed test case throws to stop the test or returns.
 */
public enum FailureMode {
    /**
     * Stop the test case after failure.
     */
    STOP,

    /**
     * Continue after failure.
     */
    CONTINUE;
}
