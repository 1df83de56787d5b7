package dev.selviren;

/**
 * The framework's unchecked exception.
 */
public class PumpoException extends RuntimeException {
    /**
     * There is no cause parameter, so wrapping code passes only the message text.
     */
    public PumpoException(String message) {
        super(message);
    }
}
