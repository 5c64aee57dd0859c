package com.torrenex.agent.base.probe2.context.web;

import com.torrenex.agent.base.callback.ValueDescriber;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * The HTTP server probe (builtin.HttpServerProbe): it resolves the header scripts of request data in
 * the class loader of the web application. Its interceptions are not part of this build: it lists none.
 */
public class ClassResolver extends AbstractProbe {

	private final AbstractProbe resolverInterceptor = new AbstractProbe.NoopProbeState(true);

	public ClassResolver() {
		super(true);
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		return new InterceptionDefinition[0];
	}

	/**
	 * The probe of the request-dispatch methods, which shares this probe's context.
	 */
	public AbstractProbe getResolverInterceptor() {
		return resolverInterceptor;
	}

	/**
	 * The compiled scripts of the given class names in the loader; null for one that can't be compiled.
	 */
	public static ValueDescriber[] resolve(String[] names, ClassLoader loader) {
		ValueDescriber[] describers = new ValueDescriber[names.length];
		for (int i = 0; i < names.length; i++) {
			try {
				describers[i] = (ValueDescriber) Class.forName(names[i], true, loader).getDeclaredConstructor().newInstance();
			} catch (Throwable t) {
				ProbeRegistry.handleThrowable(t);
			}
		}
		return describers;
	}
}
