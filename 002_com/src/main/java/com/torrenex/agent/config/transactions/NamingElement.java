package com.torrenex.agent.config.transactions;

import com.torrenex.agent.config.base.AbstractBean;
import com.torrenex.agent.transfer.SerializationContext;
import com.torrenex.agent.transfer.Transferable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One part of a transaction name. Each kind of element reads what it needs from the environment of the
 * request through its own environment interface, in its method <code>appendName(StringBuilder, &lt;its
 * environment&gt;)</code>; {@link #appendTo} finds that method for the environment at hand.
 */
public abstract class NamingElement extends AbstractBean implements Transferable {

	public abstract String getDisplayName();

	/**
	 * Whether the element gives the same text for every call, so that a name can be computed once.
	 */
	public boolean canBeStatic() {
		return true;
	}

	/**
	 * Elements of different kinds are never identical; subclasses compare their settings after this.
	 */
	public boolean isIdentical(NamingElement element) {
		return element != null && element.getClass() == getClass();
	}

	@Override
	public boolean isAvailable(SerializationContext context) {
		return true;
	}

	/**
	 * Appends this element's text for the environment, which must implement the element's environment
	 * interface.
	 */
	public void appendTo(StringBuilder sb, Object env) throws EnvironmentException {
		for (Method method : getClass().getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (method.getName().equals("appendName") && types.length == 2 && types[1].isInstance(env)) {
				try {
					method.invoke(this, sb, env);
					return;
				} catch (InvocationTargetException e) {
					if (e.getCause() instanceof EnvironmentException) {
						throw (EnvironmentException)e.getCause();
					}
					throw new EnvironmentException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new EnvironmentException(e);
				}
			}
		}
		throw new EnvironmentException(getDisplayName() + " can't name a transaction from " + env);
	}
}
