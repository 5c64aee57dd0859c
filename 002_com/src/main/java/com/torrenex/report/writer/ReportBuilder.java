/*
 * Base class for reports: a subclass writes its body in writeContent, and write picks a
 * ReportWriter for the requested format and wraps that body. writeDocument opens a root object,
 * writes the attributes in insertion order, opens a named object or array for the content, and
 * then closes everything and the writer. The fluent setters for sorting, times and time unit must
 * be called before write. The writer field is set only while write runs, so writeContent and
 * isHierarchical work only inside it. The sort helpers return their input unchanged unless sorting
 * was requested.
 */
package com.torrenex.report.writer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public abstract class ReportBuilder<T extends ReportBuilder> {
    /**
     * One shared UTC formatter. SimpleDateFormat keeps mutable state, so both formatting methods
     * lock on it.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public enum Format {
        /**
         * Both CSV variants use the "csv" extension and differ only in separator; toString returns
         * the label shown to users.
         */
        JSON("JSON", "json"), XML("XML", "xml"), CSV("CSV", "csv"), CSV_SEMI_COLON("CSV with semicolons", "csv");
        private String label;

        Format(String label, String extension) {
            this.label = label;
            this.extension = extension;
        }

        private Object extension;

        @Override
        public String toString() {
            return label;
        }

        public Object getExtension() {
            return extension;
        }
    }

    /**
     * Insertion order is kept, so attributes appear in the output in the order they were added.
     */
    private Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    private final String name;

    /**
     * Only set during write and reset to null in its finally block.
     */
    protected ReportWriter writer;

    protected boolean includeTimes = true;

    private boolean sorted;

    /**
     * convertTime treats input as nanoseconds, so the default leaves times unchanged and adds no
     * "timeUnit" attribute.
     */
    private TimeUnit timeUnit = TimeUnit.NANOSECONDS;

    protected ReportBuilder(String name) {
        this.name = name;
    }

    /**
     * Formatting a timestamp.
     */
    public String formatDate(Date date) {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(date);
        }
    }

    @SuppressWarnings("unchecked")
    public T setSorted(boolean sorted) {
        this.sorted = sorted;
        return (T) this;
    }

    /**
     * Whether to include any time details.
     */
    @SuppressWarnings("unchecked")
    public T setIncludeTimes(boolean includeTimes) {
        this.includeTimes = includeTimes;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setTimeUnit(TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
        return (T) this;
    }

    /**
     * Indicating whether a sorted output is needed/requested.
     */
    protected final boolean isSorted() {
        return sorted;
    }

    public void addAttribute(String key, Object value) {
        // A key equal to the report's name would collide with the content element of that name, so
        // it is rejected.
        if (key.equals(name)) {
            throw new IllegalArgumentException("illegal name " + name);
        }
        attributes.put(key, value);
    }

    protected abstract void writeContent() throws IOException;

    public void write(OutputStream stream, Format format, boolean indent)
            throws IOException {
        try {
            writer = createWriter(stream, format, indent);
            // Reports that return false from isNestingAllowed refuse CSV; the check comes after
            // the writer is created and before anything is written.
            if (!isNestingAllowed() && writer instanceof CsvWriter) {
                throw new IllegalArgumentException(format.toString());
            }
            writeDocument();
        } finally {
            // The stream is closed even when writing fails, and the writer is dropped so a later
            // call builds a fresh one.
            writer = null;
            stream.close();
        }
    }

    protected void writeDocument() throws IOException {
        if (timeUnit != TimeUnit.NANOSECONDS) {
            // Added on every writeDocument call; a repeated call only replaces the same map entry.
            addAttribute("timeUnit", timeUnit.name().toLowerCase());
        }
        writer.beginObject();
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            writeValue(entry.getKey(), entry.getValue());
        }
        // Checked again at the end so the closing call matches the opening one; an overriding
        // subclass must return the same value both times.
        if (isArrayRoot()) {
            writer.beginNamedArray(name);
        } else {
            writer.beginNamedObject(name);
        }
        writeContent();
        if (isArrayRoot()) {
            writer.endArray();
        } else {
            writer.endObject();
        }
        // The final endObject closes the root object opened at the start before the writer is
        // closed.
        writer.endObject().close();
    }

    /**
     * Whether the root element is written as an array.
     */
    protected boolean isArrayRoot() {
        return false;
    }

    /**
     * If nesting is not allowed, CSV output is rejected.
     */
    public boolean isNestingAllowed() {
        return true;
    }

    protected final long convertTime(long nanos) {
        // Conversion truncates toward zero, so 1,999,999 ns becomes 1 ms.
        return timeUnit.convert(nanos, TimeUnit.NANOSECONDS);
    }

    protected void writeValue(String key, Object value) throws IOException {
        if (value == null) {
            writer.writeNamedNull(key);
        } else if (value instanceof Boolean) {
            writer.writeNamedBoolean(key, (Boolean) value);
        } else if (value instanceof BigDecimal) {
            // BigDecimal is Number, so this must come first
            // we write BigDecimals without (loss-full) double conversion
            writer.writeNamedDecimal(key, (BigDecimal) value);
        } else if (value instanceof Double || value instanceof Float) {
            writer.writeNamedDouble(key, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            writer.writeNamedLong(key, ((Number) value).longValue());
        } else if (value instanceof Date) {
            // Dates are written as UTC strings like the one DATE_FORMAT produces.
            writer.writeNamedString(key, formatMillis(((Date) value).getTime()));
        } else {
            writer.writeNamedString(key, String.valueOf(value));
        }
    }

    private ReportWriter createWriter(OutputStream stream, Format format,
            boolean indent) throws IOException {
        if (!(stream instanceof BufferedOutputStream)) {
            // Writers get buffered output; a stream that is already buffered is not wrapped twice.
            stream = new BufferedOutputStream(stream);
        }
        switch (format) {
        case XML:
            // The XML root element is always named "data"; the report's own name becomes a child
            // element.
            return new XmlWriter("data", stream, indent);
        case JSON:
            return new JsonWriter(stream, indent);
        case CSV:
            return new CsvWriter(stream, ',');
        case CSV_SEMI_COLON:
            return new CsvWriter(stream, ';');
        }
        throw new IllegalArgumentException(format.toString());
    }

    /**
     * Whether the writer's format is hierarchical.
     */
    protected boolean isHierarchical() {
        return writer.isHierarchical();
    }

    /**
     * Formatting the given date to a date-time-string
     */
    protected static String formatMillis(long millis) {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(new Date(millis));
        }
    }

    /**
     * Sorts a collection if needed.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected <I extends Comparable<? super I>> Collection<I> sortCollection(
            Collection<I> input) {
        if (isSorted()) {
            // Sorting works on a copy, so the caller's collection is left as it was; sortList
            // below sorts in place instead.
            List<I> output = new ArrayList(input);
            Collections.sort(output);
            return output;
        } else {
            return input;
        }
    }

    protected <I> Collection<I> sortCollection(Collection<I> input,
            Comparator<? super I> comparator) {
        if (isSorted()) {
            List<I> output = new ArrayList<>(input);
            Collections.sort(output, comparator);
            return output;
        } else {
            return input;
        }
    }

    /**
     * Sorts a map if needed.
     */
    protected <K extends Comparable<? super K>, V> Map<K, V> sortMap(
            Map<K, V> input) {
        if (isSorted()) {
            // The TreeMap copy orders entries by their keys' natural order; an unsorted request
            // returns the same map instance.
            return new TreeMap<K, V>(input);
        } else {
            return input;
        }
    }

    /**
     * Sorts a list if needed.
     * 
     * The original list instance is modified (sorted)
     */
    protected <I extends Comparable<? super I>> List<I> sortList(List<I> input) {
        if (isSorted()) {
            Collections.sort(input);
        }
        return input;
    }

}
