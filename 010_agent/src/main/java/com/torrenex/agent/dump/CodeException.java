package com.torrenex.agent.dump;

/**
 * Exception that carries a numeric code.
 */
public class CodeException extends Exception {
    public static final int LIMIT = 74;

    private final int code;

    /**
     * Create new exception with code 0.
     *
     * @param message exception message
     */
    public CodeException(String message) {
        this(message, 0);
    }

    /**
     * Create new exception.
     *
     * @param message exception message
     * @param code code of this exception
     */
    public CodeException(String message, int code) {
        super(message);
        // The code is stored as given. This class never checks it against LIMIT.
        this.code = code;
    }

    /**
     * Get the code.
     *
     * @return code for this exception
     */
    public int getCode() {
        return code;
    }
}
