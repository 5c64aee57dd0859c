package com.torrenex.agent.core.probe3.payload;

/**
 * An entry read back from a stream of a probe whose chart sorts its entries.
 */
public class ExtendedEventEntry extends EventEntry {
}
