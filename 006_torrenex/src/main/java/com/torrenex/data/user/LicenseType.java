package com.torrenex.data.user;

/**
 * A license type.
 */
public enum LicenseType {
    /**
     * Permanent license installed.
     */
    PERMANENT("Permanent license"),

    /**
     * Additional VM license installed.
     */
    ADDITIONAL("Additional VMs"),

    /**
     * Evaluation license.
     */
    EVALUATION("Evaluation license"),

    /**
     * Free development license.
     */
    DEVELOPMENT("Free development license"),

    /**
     * Unknown license type.
     */
    UNKNOWN("Unknown");

    /**
     * The label.
     */
    private final String label;

    /**
     * Returns the license type for a given key text.
     * @param keyText the key text
     * @return the corresponding license type
     */
    public static LicenseType getFromKeyText(String keyText) {
        // The first digit of the version field selects the type. For example, "F-24-..." is
        // permanent and "F-34-..." is additional. These match the offsets in
        // LicenseKey.getMajorVersion. Matching is by prefix only, and a null key text throws.
        if (keyText.startsWith("F-2")) {
            return LicenseType.PERMANENT;
        } else if (keyText.startsWith("F-3")) {
            return LicenseType.ADDITIONAL;
        } else if (keyText.startsWith("F-5")) {
            return LicenseType.DEVELOPMENT;
        } else if (keyText.startsWith("E-")) {
            return LicenseType.EVALUATION;
        } else {
            return LicenseType.UNKNOWN;
        }
    }

    private LicenseType(String label) {
        this.label = label;
    }

    /**
     * Returns the label.
     */
    @Override
    public String toString() { 
        return label;
    }
}
