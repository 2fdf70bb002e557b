package cz.melranor.pn5;

/**
 * Unchecked failure raised by pn5 itself. ExtendedAction retries on it.
 */
public class PumpoException extends RuntimeException {

    public PumpoException(String message) {
        super(message);
    }

    public PumpoException(String message, Throwable cause) {
        super(message, cause);
    }
}
