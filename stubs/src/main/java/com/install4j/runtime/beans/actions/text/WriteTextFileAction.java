/*
 * Stand-in for the installer runtime (a host program that is not rebuilt here): only the members that the
 * project calls.
 */
package com.install4j.runtime.beans.actions.text;

import com.install4j.api.context.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes or appends a text to a file.
 */
public class WriteTextFileAction {
    private File file;
    private boolean append;
    private String text = "";
    private String encoding;

    public void setFile(File file) {
        this.file = file;
    }

    public void setAppend(boolean append) {
        this.append = append;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public boolean execute(Context context) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, append),
                encoding == null ? StandardCharsets.UTF_8.name() : encoding)) {
            writer.write(text);
        }
        return true;
    }
}
