package com.torrenex.data.user;

/**
 * Torrenex user type.
 */
public enum UserType {
    /**
     * Local user.
     */
    LOCAL("Local"),

    /**
     * Remote user authenticated via LDAP.
     */
    LDAP("LDAP");

    /**
     * The label.
     */
    private final String label;

    private UserType(String label) {
        this.label = label;
    }

    /**
     * Returns the label.
     */
    @Override
    public String toString() { 
        // toString returns the display label, so use name() for the constant's identifier.
        return label;
    }
}
