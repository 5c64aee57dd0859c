/*
 * Typed constants for the kind of value a chart section or line holds, following the same pattern
 * as Unit: a private constructor, comparison by identity, and a readable label from toString.
 */
package com.torrenex.agent.probe2;

public class ValueKind {
    public static final ValueKind OBJECT_KIND = new ValueKind("object");
    public static final ValueKind STRING_KIND = new ValueKind("string");
    public static final ValueKind INTERNED_STRING_KIND = new ValueKind("interned string");
    public static final ValueKind BOOLEAN_KIND = new ValueKind("boolean");
    public static final ValueKind INT_KIND = new ValueKind("int");
    public static final ValueKind LONG_KIND = new ValueKind("long");
    public static final ValueKind FLOAT_KIND = new ValueKind("float");
    public static final ValueKind DOUBLE_KIND = new ValueKind("double");

    private String description;

    /**
     * Private, so no kinds exist beyond the eight constants.
     */
    private ValueKind(String description) {
        this.description = description;
    }    
    
    public String toString() {
        return description;
    }
}
