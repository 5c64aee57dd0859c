/*
 * Contract for resolving a probe record from its numeric id.
 */
package com.torrenex.agent.probe3;

public interface MetaLookupById {
   ProbeRecord findById(int id);
}
