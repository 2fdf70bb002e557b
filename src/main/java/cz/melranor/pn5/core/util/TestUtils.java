package cz.melranor.pn5.core.util;

import cz.melranor.pn5.PumpoException;

public final class TestUtils {

    private TestUtils() {
    }

    /**
     * Sleeps for the given milliseconds; an interrupt is kept on the thread and raised as a
     * PumpoException.
     */
    public static void threadSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new PumpoException("Interrupted while sleeping", e);
        }
    }
}
