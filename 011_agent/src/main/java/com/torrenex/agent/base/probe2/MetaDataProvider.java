/*
 * Interface for objects that can hand out a probe descriptor.
 */
package com.torrenex.agent.base.probe2;

import com.torrenex.agent.base.descriptors.ProbeDescriptor;

public interface MetaDataProvider {
	ProbeDescriptor getMetaData();
}
