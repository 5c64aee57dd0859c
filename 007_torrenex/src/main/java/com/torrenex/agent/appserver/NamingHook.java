/*
 * Gives remote EJB proxy classes a readable description in ClassTypeRegistry by naming them after
 * the business interface they stand for. registerProxy and registerWeblogicProxy pick the name
 * from the proxy's own interfaces. rememberTarget stores the requested class in a thread-local
 * that registerCurrentTarget reads for the proxy created afterwards. Named classes get kind 13
 * with a registered method, and classes without a name get kind 0.
 */
package com.torrenex.agent.appserver;

import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe3.ClassTypeRegistry;
import com.torrenex.agent.util.BytecodeHook;

import java.lang.reflect.Proxy;

/**
 * Advice to generate special class descriptions for proxies.
 */
public class NamingHook extends DelegatingHook {

	/**
	 * Set by rememberTarget before a proxy is created and read by registerCurrentTarget on the
	 * same thread; only the next rememberTarget call replaces it.
	 */
	private ThreadLocal<String> currentTarget = new ThreadLocal<>();

	@Override
	public InterceptionMethod[] openScope() {
		return new InterceptionMethod[] {
				new BytecodeHook("org.jboss.ejb.client.naming.ejb.EjbNamingContext", "doCreateProxy",
						"(Ljava/lang/Class;Lorg/jboss/ejb/client/naming/ejb/EjbJndiIdentifier;)Ljava/lang/Object;",
						4096).withMethod("jbEjbProxy").withArgs(new int[] { 0 }),
				new BytecodeHook("org.jboss.naming.remote.protocol.v1.RemoteNamingStoreV1", "lookup",
						"(Ljavax/naming/Name;)Ljava/lang/Object;", 5120)
								.withMethod("jbNaming"),
				new BytecodeHook("weblogic.jndi.internal.WLContextImpl", "lookup",
						"(Ljavax/naming/Name;Ljava/lang/String;)Ljava/lang/Object;",
						5120).withMethod("wlNaming")

		};
	}

	public void registerProxy(final Object proxy, final Class type) {
		if (proxy != null) {
			final var registry = ClassTypeRegistry.getInstance();
			// Only classes without an id are resolved, and giving unnamed ones kind 0 means they
			// are not resolved again.
			if (registry.getClassId(proxy.getClass()) == null) {
				String name = resolveInterfaceName(proxy);
				if (name == null) {
					registry.assignClassId(proxy.getClass(), 0);
				} else {
					// The method is registered only when assignClassId reports true.
					if (registry.assignClassId(proxy.getClass(), 13)) {
						registry.registerMethod(proxy.getClass(), proxy.getClass().getName(), name,
								13);
					}
				}
			}
		}
	}

	/**
	 * For a proxy with the matching invocation handler, returns its only interface, or else the
	 * first one outside org.jboss, falling back to the first. Example: interfaces org.jboss.X and
	 * com.a.Bean give com.a.Bean. Any exception, including from an empty interface list, yields
	 * null.
	 */
	private String resolveInterfaceName(final Object proxy) {
		String name = null;
		try {
			if (isJbossProxy(proxy)) {
				Class[] interfaces = proxy.getClass().getInterfaces();
				if (interfaces.length == 1) {
					name = interfaces[0].getName();
				} else {
					for (Class iface : interfaces) {
						if (!iface.getName().startsWith("org.jboss")) {
							name = iface.getName();
							break;
						}
					}
					if (name == null) {
						name = interfaces[0].getName();
					}
				}
			}
		} catch (Throwable ex) {

		}
		return name;
	}

	/**
	 * Walks the handler's class and its superclasses, so subclasses of the named handler also
	 * match.
	 */
	private boolean isJbossProxy(Object proxy) {
		if (proxy instanceof Proxy) {
			Class proxyClass = Proxy.getInvocationHandler(proxy).getClass();
			while (proxyClass != null) {
				if (proxyClass.getName().equals("org.jboss.ejb.client.EJBInvocationHandler")) {
					return true;
				} else {
					proxyClass = proxyClass.getSuperclass();
				}
			}
		}
		// only proxies with the JBoss EJB invocation handler are accepted
		return false;
	}

	public void rememberTarget(final Class type, final Object proxy, final Class target) {
		currentTarget.set(target == null ? null : target.getName());
	}

	public void registerCurrentTarget(final Object proxy, final Class type) {
		if (proxy != null) {
			String name = currentTarget.get();
			if (name != null) {
				final var registry = ClassTypeRegistry.getInstance();
				// No getClassId check is made first; the result of assignClassId alone decides
				// whether the method is registered.
				if (registry.assignClassId(proxy.getClass(), 13)) {
					registry.registerMethod(proxy.getClass(), proxy.getClass().getName(), name,
							13);
				}
			}
		}
	}

	public void registerWeblogicProxy(final Object proxy, final Class type) {
		if (proxy != null) {
			final var registry = ClassTypeRegistry.getInstance();
			if (registry.getClassId(proxy.getClass()) == null) {
				Class[] interfaces = proxy.getClass().getInterfaces();
				String name = null;
				// The BusinessObject interface is located first so it can be skipped when choosing
				// the name.
				int index = indexOfBusinessObject(interfaces);
				if (index > -1) {
					name = weblogicInterfaceName(interfaces, index);
				}
				if (name == null) {
					registry.assignClassId(proxy.getClass(), 0);
				} else {
					if (registry.assignClassId(proxy.getClass(), 13)) {
						registry.registerMethod(proxy.getClass(), proxy.getClass().getName(), name,
								13);
					}
				}
			}
		}
	}

	/**
	 * With two interfaces returns the one not at skip; otherwise the first non-skipped one outside
	 * weblogic, then any non-skipped one. Example: BusinessObject and com.a.Bean with skip 0 give
	 * com.a.Bean. A lone interface at skip gives null.
	 */
	private String weblogicInterfaceName(final Class<?>[] interfaces, int skip) {
		String name = null;
		if (interfaces.length == 2) {
			name = interfaces[(skip == 0) ? 1 : 0].getName();
		} else {
			for (int i = 0; i < interfaces.length; i++) {
				if (i != skip) {
					Class iface = interfaces[i];
					if (!iface.getName().startsWith("weblogic")) {
						name = iface.getName();
						break;
					}
				}
			}
			if (name == null) {
				for (int i = 0; i < interfaces.length; i++) {
					if (i != skip) {
						name = interfaces[i].getName();
						break;
					}
				}
			}
		}
		return name;
	}

	private int indexOfBusinessObject(final Class<?>[] interfaces) {
		for (int i = 0; i < interfaces.length; i++) {
			if (interfaces[i].getName().equals("weblogic.ejb.spi.BusinessObject")) {
				return i;
			}
		}
		return -1;
	}

}
