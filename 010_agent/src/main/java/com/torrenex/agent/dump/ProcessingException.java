package com.torrenex.agent.dump;

/**
 * Thrown if an operation on a target VM fails.
 */
public class ProcessingException extends Exception {
    /**
     * Create a new exception.
     *
     * @param message exception message
     */
    public ProcessingException(String message) {
        // Only the message is kept; no cause is attached.
        super(message);
    }
}
