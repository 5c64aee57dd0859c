/*
 * Resolves VM ids through the server context and caches every answer, misses included. A miss is
 * cached as a shared placeholder VM, so later lookups of that id skip the context. Id 0 yields
 * null with no lookup, and the placeholder is turned back into null before it is returned.
 */
package com.torrenex.internal;

import com.torrenex.server.core.ServerContext;
import com.torrenex.agent.runtime.util.collections.primitive.LongObjectMap;
import com.torrenex.agent.runtime.util.collections.primitive.LongObjectHashMap;
import com.torrenex.agent.config.VmType;
import com.torrenex.data.vmdata.VM;

public class VmResolver {

	/** Cached for ids that have no VM */
	private final VM unknownVm = new VM(VmType.NAMED, 0, 0, "", "");
	private ServerContext vmRepository;
	private LongObjectMap<VM> cache = new LongObjectHashMap<VM>();

	public VmResolver(ServerContext vmRepository) {
		this.vmRepository = vmRepository;
	}

	public VM findVm(long id) {
		if (id == 0) {
			return null;
		}
		VM vm = cache.get(id);
		if (vm == null) {
			vm = vmRepository.getVm(id);
			if (vm == null) {
				vm = unknownVm;
			}
			cache.put(id, vm);
		}
		return vm == unknownVm ? null : vm;
	}

}
