/*
 * Declares a settings contract that groups lifecycle calls (start, stop, open, close, initialize,
 * shutdown, pause, resume, refresh), key-value access (put, get, resolve, load), filter handling,
 * commit and rollback, logging, and the enabled, verbose, debug and strict flags.
 */
package com.torrenex.agent.base.settings;

public interface ProfilerSettings {

    public void start();

    public void addFilter(String filter);

    public void put(String key, String value);

    public void enable(String name, boolean enabled, boolean persistent);

    public void setEnabled(boolean enabled);

    /**
     * IllegalArgumentException is unchecked, so listing it only documents it and callers need not
     * catch it.
     */
    public void log(boolean error, String msg) throws IllegalArgumentException;

    /**
     * Takes all four flags in one call, matching the separate single-flag setters.
     */
    public void configure(boolean enabled, boolean verbose, boolean debug, boolean strict);

    public void resize(int width, int height);

    public void stop();

    public void removeFilter(String filter);

    public void setVerbose(boolean verbose);

    public void logMessage(boolean error, String msg);

    public void reset();

    public String get(String filter);

    public void setDebug(boolean debug);

    public void flush();

    public void setPath(String path);

    public void setStrict(boolean strict);

    public void close();

    public void load(String filter);

    public void clear();

    public String resolve(String filter);

    public void open();

    public void commit();

    public void rollback();

    public void pause();

    public void resume();

    public void initialize();

    public void shutdown();

    public void refresh();

}
