package errors;

/** A camera control operation that was cancelled. */
public final class ControlException extends Exception {
    public ControlException(String message) {
        super(message);
    }
}
