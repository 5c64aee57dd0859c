/*
 * Stand-in for an outside file tailer that no registry serves under this name: commons-io's Tailer does the
 * work, under the names that the callers use.
 */
package com.filetail.io.tail;

import java.io.File;

import org.apache.commons.io.input.Tailer;
import org.apache.commons.io.input.TailerListenerAdapter;

/**
 * Follows a text file from a thread of its own ({@link #run()}), checking it every delay for new lines, until
 * {@link #stop()}.
 */
public class FileTailer extends Tailer {

    private final TailerListener listener;
    private final boolean end;

    /**
     * @param end whether to start at the end of the file rather than read what it holds
     */
    @SuppressWarnings("deprecation")
    public FileTailer(File file, final TailerListener listener, long delayMillis, boolean end) {
        super(file, new TailerListenerAdapter() {
            @Override
            public void init(Tailer tailer) {
                listener.onStart((FileTailer)tailer);
            }

            @Override
            public void handle(String line) {
                listener.addLine(line);
            }

            @Override
            public void fileRotated() {
                listener.clearLines();
            }

            @Override
            public void endOfFileReached() {
                listener.markStarted();
            }

            @Override
            public void handle(Exception ex) {
                listener.onError(ex);
            }
        }, delayMillis, end);
        this.listener = listener;
        this.end = end;
    }

    @Override
    public void run() {
        // Tailer reports the end of the file only after it has read lines from it: an empty or missing file,
        // or a start at the end, has nothing to read first.
        if (end || getFile().length() == 0) {
            listener.markStarted();
        }
        super.run();
    }
}
