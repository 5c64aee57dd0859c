/*
 * Turns the nested object and array calls of a report into CSV rows. A stack of open containers is
 * kept, and the first array opened sets the row level. Named values written directly into an
 * object one level below that array are collected as cells. When such an object closes, the header
 * is printed once from the first row's cell names, followed by the row's values. Values written
 * anywhere else are dropped, and unnamed writes throw.
 */
package com.torrenex.report.writer;

import com.shared.common.io.ExtendedPrintWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CsvWriter extends AbstractReportWriter {
    /**
     * One named cell of the current row; the value is already in its final text form, quoted or
     * not.
     */
    private static class Cell {
        String name;
        String value;

        private Cell(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    private final char separator;
    /**
     * Wraps the caller's stream; closing this writer closes that stream too.
     */
    private PrintWriter out;

    /**
     * Pending cells for the current row.
     */
    private List<Cell> pendingCells = new ArrayList<Cell>();

    /**
     * The header comes from the first non-empty row only; later rows with other names or more
     * cells are printed under it unchanged.
     */
    private boolean headerWritten = false;

    /**
     * Rows are opened only directly inside the first array. Nested objects are ignored.
     * <p/>
     * <code>{"a": {"nested": "X"}, "b": "1", "c": [ {"p": "value"},...] }</code>
     * <p/>
     * <code>-2</code> means that no row level is set.
     */
    private int rowDepth = UNSET_LEVEL;
    private static final int UNSET_LEVEL = -2;
    public CsvWriter(OutputStream out, char separator) throws UnsupportedEncodingException {
        this.separator = separator;
        this.out = new ExtendedPrintWriter(new OutputStreamWriter(out, "UTF-8"));
    }

    @Override
    public ReportWriter beginObject() throws IOException {
        stack.push(Container.OBJECT);
        return this;
    }

    @Override
    public ReportWriter beginNamedObject(String name) throws IOException {
        return beginObject();
    }

    @Override
    public ReportWriter beginArray() throws IOException {
        stack.push(Container.ARRAY);
        // Only the first array sets the row level. For a report with an array root, writeDocument
        // opens the root object (size 1) and then the named array (size 2), so rows are objects at
        // stack size 3.
        if (rowDepth == UNSET_LEVEL) {
            rowDepth = stack.size();
        }
        return this;
    }

    @Override
    public ReportWriter beginNamedArray(String name) throws IOException {
        return beginArray();
    }

    private static String quote(String s) {
        // Every embedded quote is doubled and the whole value is wrapped, so a"b becomes "a""b".
        return '\"' + s.replaceAll("\"", "\"\"") + '\"';
    }

    @Override
    protected ReportWriter writeAttribute(String name, String value) throws IOException {
        // Values outside a row, such as the report's top-level attributes, are silently dropped.
        if (isInRow()) {
            pendingCells.add(new Cell(name, String.valueOf(value)));
        }
        return this;
    }

    @Override
    public ReportWriter writeNamedString(String name, String value) throws IOException {
        if (value == null) {
            return writeNamedNull(name);
        } else {
            return writeAttribute(name, quote(value));
        }
    }

    @Override
    public ReportWriter writeNamedDecimal(String name, BigDecimal decimal) throws IOException {
        // Decimals and doubles are quoted like strings; a null decimal becomes the quoted text
        // "null".
        return writeAttribute(name, quote(String.valueOf(decimal)));
    }

    @Override
    public ReportWriter writeNamedDouble(String name, double value) throws IOException {
        return writeAttribute(name, quote(String.valueOf(value)));
    }

    /**
     * If we are exactly inside a row.
     */
    private boolean isInRow() {
        // A row is an object exactly one level inside the row array. Objects nested deeper, and
        // values inside them, do not count.
        return stack.size() == rowDepth + 1
            && stack.peek() == Container.OBJECT;
    }

    @Override
    public ReportWriter endArray() throws IOException {
        // Closing the row array clears the row level, so the next array opened becomes the new row
        // level.
        if (stack.size() == rowDepth) {
            rowDepth = UNSET_LEVEL;
        }
        stack.pop();
        return this;
    }

    @Override
    public ReportWriter endObject() throws IOException {
        // The row test must run before the pop below. An object that collected no cells prints no
        // line at all.
        if (isInRow() && !pendingCells.isEmpty()) {
            if (!headerWritten) {
                for (int i = 0; i < pendingCells.size(); i++) {
                    Cell cell = pendingCells.get(i);
                    out.print(quote(cell.name));
                    if (i < pendingCells.size() - 1) {
                        out.print(separator);
                    }
                }
                out.println();
                headerWritten = true;
            }

            for (int i = 0; i < pendingCells.size(); i++) {
                Cell cell = pendingCells.get(i);
                out.print(cell.value);
                if (i < pendingCells.size() - 1) {
                    out.print(separator);
                }
            }
            out.println();
            pendingCells.clear();
        }
        stack.pop();
        return this;
    }

    // the non-named variants will fail

    @Override
    public ReportWriter writeString(String string) throws IOException {
        // Every unnamed value write throws, because a cell needs a name for its header column.
        throw new UnsupportedOperationException();
    }

    @Override
    public ReportWriter writeDecimal(BigDecimal decimal) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReportWriter writeInt(int i) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReportWriter writeLong(long value) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReportWriter writeDouble(double d) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReportWriter writeBoolean(boolean b) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReportWriter writeNull() throws IOException {
        throw new UnsupportedOperationException();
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
        // Returns false so reports leave out nested content that a single row level cannot hold.
        return false;
    }
}
