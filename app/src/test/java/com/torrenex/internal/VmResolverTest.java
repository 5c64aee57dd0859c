package com.torrenex.internal;

import com.torrenex.agent.config.VmType;
import com.torrenex.data.vmdata.VM;
import com.torrenex.server.core.ServerContext;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class VmResolverTest {

	/**
	 * A known VM is found; id 0 and an id without a VM give null, and a miss stays a miss once the VM connects,
	 * as each id is looked up only once.
	 */
	@Test
	void findsKnownVmsAndCachesMisses() {
		ServerContext context = new ServerContext();
		VM vm = new VM(VmType.NAMED, 5, 1, "vm5", "group");
		context.addVm(vm);
		VmResolver resolver = new VmResolver(context);
		assertSame(vm, resolver.findVm(5));
		assertNull(resolver.findVm(0));
		assertNull(resolver.findVm(6));
		context.addVm(new VM(VmType.NAMED, 6, 1, "vm6", "group"));
		assertNull(resolver.findVm(6));
	}
}
