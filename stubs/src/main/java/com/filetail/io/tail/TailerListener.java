/*
 * Stand-in for an outside file tailer that no registry serves under this name: the listener as its callers
 * implement it; FileTailer hands on to commons-io's Tailer.
 */
package com.filetail.io.tail;

/**
 * Told by a FileTailer of what it reads; all calls come from the tailer's thread.
 */
public interface TailerListener {

    void onStart(FileTailer tailer);

    void addLine(String line);

    /**
     * The file was rotated or truncated: what was read of it so far is gone, and it is read again from its
     * start.
     */
    void clearLines();

    /**
     * The content that the file had when tailing started has been read.
     */
    void markStarted();

    void onError(Exception ex);
}
