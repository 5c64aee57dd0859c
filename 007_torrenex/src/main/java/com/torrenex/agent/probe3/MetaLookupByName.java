/*
 * Adds resolving a probe record by name to lookup by id.
 */
package com.torrenex.agent.probe3;

public interface MetaLookupByName extends MetaLookupById {
   ProbeRecord findByName(String probeName);
}
