/*
 * Records named values as Arguments, with variants for extra values, an index or once-only
 * recording; values returns a raw Map.
 */
package com.torrenex.agent.probe2;

import java.util.Map;

public interface Recorder {
    Map values();

    Arguments record(String name, Object value);

    Arguments record(String name, Object value, Object[] values);

    Arguments recordOnce(String name, Object value);

    Arguments record(String name, int index, Object value);

    void accept(Arguments arguments);

    boolean isEnabled();
}
