/*
 * Wraps a NumberFormat annotation instance as a plain object, reading its value, scale and stacked
 * attributes once in the constructor. If the enum constant's name has no FormatType match, PLAIN
 * is used instead and the inherited invalidValue field is set.
 */
package com.torrenex.agent.base.annotation;

import com.torrenex.agent.base.api.probes.annotations.label.FormatType;
import com.torrenex.agent.base.api.probes.annotations.label.NumberFormat;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;

public class NumberFormatImpl extends AbstractAnnotation implements NumberFormat {
    private final FormatType type;
    private final int scale;
    private final boolean stacked;

    public NumberFormatImpl(Annotation annotation) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        FormatType f = FormatType.PLAIN;
        try {
            // The constant is matched by name, not identity, so the annotation's enum only needs
            // to share constant names with FormatType; otherwise valueOf throws
            // IllegalArgumentException.
            f = FormatType.valueOf(((Enum) readAttribute("value", annotation)).name());
        } catch (IllegalArgumentException ex) {
            invalidValue = true;
        }
        this.type = f;
        // These unboxing casts expect scale to be an int attribute and stacked a boolean one.
        this.scale = (Integer) readAttribute("scale", annotation);
        this.stacked = (Boolean) readAttribute("stacked", annotation);
    }

    @Override
    public FormatType getType() {
        return type;
    }

    @Override
    public int getScale() {
        return scale;
    }

    @Override
    public boolean isStacked() {
        return stacked;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return NumberFormat.class;
    }
}
