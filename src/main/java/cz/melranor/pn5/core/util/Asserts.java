/*
 * Small checks that return quietly on success and otherwise throw an AssertionError carrying a
 * formatted message.
 */
package cz.melranor.pn5.core.util;

import java.util.Collection;

/**
 * Checks of remote agents' responses; a failed check throws an AssertionError.
 */
public final class Asserts {

    private Asserts() {
    }

    public static void assertEquals(long expected, long actual, String what) {
        if (expected != actual) {
            // For example, assertEquals(200, 404, "status") fails with "Expected 200 status but
            // was 404".
            throw new AssertionError(String.format("Expected %d %s but was %d", expected, what, actual));
        }
    }

    public static void assertContains(Collection<String> values, String value) {
        // Relies on Collection.contains, so strings must match exactly, case included.
        if (!values.contains(value)) {
            throw new AssertionError(String.format("Expected %s to contain %s", values, value));
        }
    }

    public static void assertDoesNotContain(Collection<String> values, String value) {
        if (values.contains(value)) {
            throw new AssertionError(String.format("Expected %s not to contain %s", values, value));
        }
    }

    /**
     * The message comes first here, unlike the argument order of the other checks.
     */
    public static void assertTrue(String message, boolean condition) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
