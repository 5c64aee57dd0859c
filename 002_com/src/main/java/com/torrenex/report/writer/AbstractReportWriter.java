package com.torrenex.report.writer;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Base of the writers: keeps the containers that are open, innermost first, and writes every named
 * value as its text through writeAttribute.
 */
public abstract class AbstractReportWriter implements ReportWriter {

    protected enum Container {
        OBJECT, ARRAY
    }

    protected final Deque<Container> stack = new ArrayDeque<Container>();

    /**
     * Writes a named value as its text.
     */
    protected abstract ReportWriter writeAttribute(String name, String value) throws IOException;

    @Override
    public ReportWriter writeNamedString(String name, String value) throws IOException {
        return value == null ? writeNamedNull(name) : writeAttribute(name, value);
    }

    @Override
    public ReportWriter writeNamedLong(String name, long value) throws IOException {
        return writeAttribute(name, String.valueOf(value));
    }

    @Override
    public ReportWriter writeNamedDouble(String name, double value) throws IOException {
        return writeAttribute(name, String.valueOf(value));
    }

    @Override
    public ReportWriter writeNamedDecimal(String name, BigDecimal decimal) throws IOException {
        return writeAttribute(name, String.valueOf(decimal));
    }

    @Override
    public ReportWriter writeNamedBoolean(String name, boolean value) throws IOException {
        return writeAttribute(name, String.valueOf(value));
    }

    @Override
    public ReportWriter writeNamedNull(String name) throws IOException {
        // As the unnamed null of XmlWriter.
        return writeAttribute(name, "null");
    }
}
