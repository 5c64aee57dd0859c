package com.torrenex.agent.base.label;

/**
 * A single value with a label and a kind.
 */
public interface LabelledValue {

    /**
     * Returns the label to show for the value.
     * @return the label
     */
    public String getLabel();

    /**
     * Returns the kind of this value.
     * @return the kind
     */
    public Enum<?> getKind();

    /**
     * Returns the value of this value.
     * @return the value
     */
    public Object getValue();
}
