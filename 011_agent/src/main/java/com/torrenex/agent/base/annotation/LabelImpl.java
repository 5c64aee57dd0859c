/*
 * Wraps a Label annotation instance as a plain object. The constructor pulls the value, line and
 * format attributes through the inherited readAttribute, and hands the nested format annotation to
 * NumberFormatImpl, so both levels are converted at once. After that, the getters only return the
 * captured fields.
 */
package com.torrenex.agent.base.annotation;

import com.torrenex.agent.base.api.probes.annotations.label.Label;
import com.torrenex.agent.base.api.probes.annotations.label.NumberFormat;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;

public class LabelImpl extends AbstractAnnotation implements Label {
    private final String text;
    private final String line;
    private final NumberFormatImpl format;

    public LabelImpl(Annotation annotation) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        this.text = (String) readAttribute("value", annotation);
        this.line = (String) readAttribute("line", annotation);
        // The format attribute is itself an annotation, so it is converted here, and reflection
        // errors from the nested read escape this constructor.
        this.format = new NumberFormatImpl((Annotation) readAttribute("format", annotation));
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String getLine() {
        return line;
    }

    public NumberFormatImpl getFormat() {
        return format;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return Label.class;
    }

    @Override
    public NumberFormat getNumberFormat() {
        return getFormat();
    }
}
