package com.torrenex.agent.base.probe;

import com.torrenex.agent.base.api.probe.interceptor.InterceptionMethod;
import com.torrenex.agent.base.api.probe.interceptor.Interceptor;
import com.torrenex.agent.base.api.probe.interceptor.MethodInterceptor;
import com.torrenex.agent.base.interceptor.AbstractInterceptor;
import com.torrenex.agent.base.util.MethodSignature;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Base implementation for listeners that delegate to an interceptor object.
 *
 */
public abstract class AbstractProbe implements ProbeListener {
	
	/** Suffix for callee references */
	private static final String CALLEE_SUFFIX = "Callee";
	
	/** Global flag, see {@link #isEnabled()}. */
	private static boolean enabled = false;

    /**
     * May be null, because ProbeSession accepts a null interceptor.
     */
    protected final Interceptor interceptor;

    /**
     * Sets the static "probe" field of each callee class to the interceptor of its probe.
     *
     * @param probes A list of probes to bind.
     * @param baseName the base name of the class containing the callee probes
     */
    public static void bindCallees(List<AbstractProbe> probes, String baseName) {
        // Only probes with an AbstractInterceptor are bound. A missing class or field skips that
        // probe silently and the loop continues.
        for (AbstractProbe probe : probes) {
            if (probe.getInterceptor() instanceof AbstractInterceptor) {
                try {
                    // Resolved through the class loader that defined AbstractProbe.
                    Class calleeClass = Class.forName(probe.calleeName(baseName));
                    Field interceptorField = calleeClass.getField("probe");
                    // The field must be public and static, since getField finds only public fields
                    // and no instance is passed.
                    interceptorField.set(null, probe.getInterceptor());
                } catch (Throwable e) {
                    // ignored
                }
            }
        }
    }

    /**
     * The index at which the probe will call the different methods.
     *
     * @return the index of this probe
     */
    public abstract int getIndex();

    protected AbstractProbe(Interceptor interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * Retrieve all intercepted methods of the interceptor.
     * @return all intercepted methods by this probe for its interceptor or <code>null</code>
     * if the interceptor provides none.
     */
    public MethodSignature[] getInterceptionMethods() {
        // Checked first, so an AbstractInterceptor that is also a MethodInterceptor uses its own
        // method list.
        if (interceptor instanceof AbstractInterceptor) {
            return ((AbstractInterceptor)interceptor).getInterceptionMethods();
        }
        if (interceptor instanceof MethodInterceptor) {
            InterceptionMethod[] m = ((MethodInterceptor)interceptor).getInterceptionMethods();
            if (m == null) {
                return null;
            }
            MethodSignature[] result = new MethodSignature[m.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = new MethodSignature(m[i].getClassName(), m[i].getMethodName(),
                                                       m[i].getSignature(), 0L).normalize();
            }
            return result;
        }

        return null;
    }
    
    /**
     * Retrieve the interceptor
     * @return the interceptor of this probe
     */
    public Interceptor getInterceptor() {
    	return interceptor;
    }
    
    /**
     * Computes the name of the callee class for the given base class.
     * @param basename base class name
     * @return class name of the callee (base name, "P", the formatted index and "Callee")
     */
    public String calleeName(String basename) {
    	// Base "a.B" with index 5 gives "a.BP5Callee"; index -2 gives "a.BPM2Callee".
    	return basename + calleeSuffixPart() + CALLEE_SUFFIX;
    }
    
    protected String calleeSuffixPart() {
        return "P" + formatIndex(getIndex());
    }
    
    protected final String formatIndex(int index) {
    	// Negative indexes get an "M" prefix instead of a minus sign. Integer.MIN_VALUE still
    	// negates to itself, so it gives "M-2147483648".
    	return index < 0 ? "M" + (-index) :  String.valueOf(index);
    }

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enabled) {
		AbstractProbe.enabled = enabled;
	}

}
