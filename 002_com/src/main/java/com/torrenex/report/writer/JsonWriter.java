package com.torrenex.report.writer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes JSON in UTF-8. Named values and containers go into objects, unnamed ones into arrays or
 * make the document. With indent, each value starts a line, two spaces deeper per level.
 */
public class JsonWriter extends AbstractReportWriter {
    private final Writer out;
    private final boolean indent;

    /**
     * Whether each open container holds a value yet, innermost first, so that the next one is
     * preceded by a comma.
     */
    private final Deque<Boolean> filled = new ArrayDeque<Boolean>();

    public JsonWriter(OutputStream out, boolean indent) {
        this.out = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        this.indent = indent;
    }

    private void beginValue(String name) throws IOException {
        if (!stack.isEmpty()) {
            if ((name != null) != (stack.peek() == Container.OBJECT)) {
                throw new IllegalArgumentException("cannot be called in this context");
            }
            if (filled.pop()) {
                out.write(',');
            }
            filled.push(true);
            newLine(stack.size());
        }
        if (name != null) {
            writeQuoted(name);
            out.write(indent ? ": " : ":");
        }
    }

    private void newLine(int depth) throws IOException {
        if (indent) {
            out.write('\n');
            for (int i = 0; i < depth; i++) {
                out.write("  ");
            }
        }
    }

    private void writeQuoted(String s) throws IOException {
        out.write('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                out.write('\\');
                out.write(c);
            } else if (c == '\n') {
                out.write("\\n");
            } else if (c == '\r') {
                out.write("\\r");
            } else if (c == '\t') {
                out.write("\\t");
            } else if (c < ' ') {
                out.write(String.format("\\u%04x", (int) c));
            } else {
                out.write(c);
            }
        }
        out.write('"');
    }

    private ReportWriter open(String name, Container container, char bracket) throws IOException {
        beginValue(name);
        out.write(bracket);
        stack.push(container);
        filled.push(false);
        return this;
    }

    private ReportWriter close(Container container, char bracket) throws IOException {
        if (stack.isEmpty() || stack.peek() != container) {
            throw new IllegalArgumentException("cannot be called in this context");
        }
        stack.pop();
        if (filled.pop()) {
            newLine(stack.size());
        }
        out.write(bracket);
        return this;
    }

    /**
     * Writes a value as it is, under the name, or unnamed if the name is null.
     */
    private ReportWriter writeRaw(String name, String text) throws IOException {
        beginValue(name);
        out.write(text);
        return this;
    }

    @Override
    public ReportWriter beginObject() throws IOException {
        return open(null, Container.OBJECT, '{');
    }

    @Override
    public ReportWriter beginNamedObject(String name) throws IOException {
        return open(name, Container.OBJECT, '{');
    }

    @Override
    public ReportWriter beginArray() throws IOException {
        return open(null, Container.ARRAY, '[');
    }

    @Override
    public ReportWriter beginNamedArray(String name) throws IOException {
        return open(name, Container.ARRAY, '[');
    }

    @Override
    public ReportWriter endObject() throws IOException {
        return close(Container.OBJECT, '}');
    }

    @Override
    public ReportWriter endArray() throws IOException {
        return close(Container.ARRAY, ']');
    }

    /**
     * Numbers, booleans and null are written as they are; a null decimal gives null.
     */
    @Override
    protected ReportWriter writeAttribute(String name, String value) throws IOException {
        return writeRaw(name, value);
    }

    /**
     * A null string gives null.
     */
    @Override
    public ReportWriter writeNamedString(String name, String value) throws IOException {
        if (value == null) {
            return writeRaw(name, "null");
        }
        beginValue(name);
        writeQuoted(value);
        return this;
    }

    @Override
    public ReportWriter writeString(String string) throws IOException {
        return writeNamedString(null, string);
    }

    @Override
    public ReportWriter writeDecimal(BigDecimal decimal) throws IOException {
        return writeRaw(null, String.valueOf(decimal));
    }

    @Override
    public ReportWriter writeInt(int i) throws IOException {
        return writeRaw(null, String.valueOf(i));
    }

    @Override
    public ReportWriter writeLong(long value) throws IOException {
        return writeRaw(null, String.valueOf(value));
    }

    @Override
    public ReportWriter writeDouble(double d) throws IOException {
        return writeRaw(null, String.valueOf(d));
    }

    @Override
    public ReportWriter writeBoolean(boolean b) throws IOException {
        return writeRaw(null, String.valueOf(b));
    }

    @Override
    public ReportWriter writeNull() throws IOException {
        return writeRaw(null, "null");
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public boolean isHierarchical() {
        return true;
    }
}
