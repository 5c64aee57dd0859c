package com.shared.common.io;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * The print writer of the report writers.
 */
public class ExtendedPrintWriter extends PrintWriter {

    public ExtendedPrintWriter(Writer out) {
        super(out);
    }
}
