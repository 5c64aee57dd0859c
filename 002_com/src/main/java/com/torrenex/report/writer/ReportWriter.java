package com.torrenex.report.writer;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Writes a report as nested objects and arrays. Named values and containers go into objects, unnamed
 * ones into arrays. Each call returns the writer, so calls can be chained.
 */
public interface ReportWriter {

    ReportWriter beginObject() throws IOException;

    ReportWriter beginNamedObject(String name) throws IOException;

    ReportWriter beginArray() throws IOException;

    ReportWriter beginNamedArray(String name) throws IOException;

    ReportWriter endObject() throws IOException;

    ReportWriter endArray() throws IOException;

    ReportWriter writeNamedString(String name, String value) throws IOException;

    ReportWriter writeNamedLong(String name, long value) throws IOException;

    ReportWriter writeNamedDouble(String name, double value) throws IOException;

    ReportWriter writeNamedDecimal(String name, BigDecimal decimal) throws IOException;

    ReportWriter writeNamedBoolean(String name, boolean value) throws IOException;

    ReportWriter writeNamedNull(String name) throws IOException;

    ReportWriter writeString(String string) throws IOException;

    ReportWriter writeDecimal(BigDecimal decimal) throws IOException;

    ReportWriter writeInt(int i) throws IOException;

    ReportWriter writeLong(long value) throws IOException;

    ReportWriter writeDouble(double d) throws IOException;

    ReportWriter writeBoolean(boolean b) throws IOException;

    ReportWriter writeNull() throws IOException;

    void close() throws IOException;

    void flush() throws IOException;

    /**
     * Whether nested objects and arrays are kept; a flat writer keeps only rows.
     */
    boolean isHierarchical();
}
