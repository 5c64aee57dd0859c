package com.torrenex.data.user;

/**
 * User access levels.
 */
public enum AccessLevel {
    /**
     * Declaration order is the rank used by isAtLeast, so reordering or inserting constants
     * changes every access comparison.
     */
    VIEWER        ("Viewer",   true ),
    PROFILER      ("Profiler", false),
    ADMIN         ("Admin",    true );

    /**
     * The default access level.
     */
    public static final AccessLevel DEFAULT = AccessLevel.PROFILER;

    /**
     * The label.
     */
    private final String label;

    /**
     * Whether access is granted to all groups.
     */
    private final boolean allGroups;

    private AccessLevel(String label, boolean allGroups) {
        this.label = label;
        this.allGroups = allGroups;
    }
    
    /**
     * Returns {@code true} if access is granted to
     * all groups, otherwise {@code false}.
     *
     * @return {@code true} if access is granted to
     *         all groups, otherwise {@code false}
     */
    public boolean isAllGroups() {
        return allGroups;
    }

    /**
     * Returns the label.
     */
    @Override
    public String toString() { 
        return label;
    }

    /**
     * Checks if the current access level is higher than or equals
     * a specified level.
     *
     * @param another the reference access level
     * @return {@code true} if the current access level is higher
     *         than or equals the given level, otherwise {@code false}
     */
    public boolean isAtLeast(AccessLevel another) {
        // Compares by declaration order, so ADMIN passes for every level and VIEWER only for
        // itself. A null argument throws NullPointerException.
        return ordinal() >= another.ordinal();
    }
}
