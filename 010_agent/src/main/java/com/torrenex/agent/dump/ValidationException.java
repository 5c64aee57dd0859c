package com.torrenex.agent.dump;

/**
 * Validation exception.
 */
public class ValidationException extends Exception {
    /**
     * Creates a new validation exception.
     *
     * @param message message of exception
     */
    public ValidationException(String message) {
        // Only the message is kept; no cause is attached.
        super(message);
    }
}
