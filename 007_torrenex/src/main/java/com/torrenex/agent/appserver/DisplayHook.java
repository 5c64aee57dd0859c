/*
 * Turns lock-owner tracking on for the current thread while an SWT Display sleeps, so the wait is
 * recorded as blocking. Each enter advice has a normal exit and an error exit that undo it. Other
 * advice switches the sampling mode for busy sections, names threads and passes objects to the
 * agent core.
 */
package com.torrenex.agent.appserver;

import com.torrenex.agent.core.AgentControl;
import com.torrenex.agent.core.LockOwnerTracker;
import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.core.probe.spec.Instrumented;
import com.torrenex.agent.core.probe.spec.MethodSpec;
import com.torrenex.agent.core.probe.annotation.JavaType;
import com.torrenex.agent.util.BytecodeHook;

/**
 * For SWT, {@code Display.sleep()} is tracked as a blocking call.
 */
@Instrumented(methods = { @MethodSpec(name = "setName", flags = 6144,
		paramType = JavaType.OBJECT, returnType = JavaType.VOID), @MethodSpec(name = "sleep",
				returnType = JavaType.VOID), @MethodSpec(name = "start",
						flags = 6144) })
public class DisplayHook extends DelegatingHook {

	public static final String displayClass = "org/eclipse/swt/widgets/Display";

	@Override
	public InterceptionMethod[] openScope() {
		return new InterceptionMethod[] { new BytecodeHook(displayClass, "sleep", "()Z", 256)
				.withMethod("swtSleep") };
	}

	public void enterSleep(final Class type, final Object target) {
		LockOwnerTracker.setTracking(Thread.currentThread(), true);
	}

	public void exitSleep(final Class type) {
		LockOwnerTracker.setTracking(Thread.currentThread(), false);
	}

	// Does the same reset as a normal exit, so tracking is not left on when sleep throws.
	public void exitSleepOnError(final Throwable error, final Class type) {
		exitSleep(type);
	}

	public void enterBusy(final Class type, final Object target) {
		// Sampling mode 2 stays set until leaveBusy resets the probes.
		AgentControl.setSamplingMode(2);
	}

	public void leaveBusy(final Class type) {
		AgentControl.resetProbes();
	}

	public void leaveBusyOnError(final Throwable error, final Class type) {
		leaveBusy(type);
	}

	public void nameThread(final Class type, final Thread thread, final String text) {
		AgentControl.a(thread, text);
	}

	public void trackObject(final Class type, final Object o) {
		AgentControl.a(o);
	}

}
