package com.torrenex.agent.callee;

import com.torrenex.agent.config.transactions.DevOpsAnnotatedTransactionDef;
import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.interception.ClassInterception;
import com.torrenex.agent.interception.MethodInterception;
import com.torrenex.agent.interception.NamingInterception;
import com.torrenex.agent.sampling.StackEntry;
import com.torrenex.agent.sampling.ThreadTracker;
import com.torrenex.agent.transaction.definition.TransactionInfo;
import com.torrenex.annotation.ClassTransaction;
import com.torrenex.annotation.MethodTransaction;
import com.torrenex.annotation.ReentryInhibition;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;

import org.objectweb.asm.Type;

/**
 * The handler of the transactions that annotations in the monitored code define: the registry's handler of
 * an annotation makes one for each annotation found, which makes one for each method that it applies to; that
 * one names its transactions by the annotation's naming parts and puts them in its group.
 */
public class DevOpsHandler extends Handler {

	private final String group;
	private final ReentryInhibition reentryInhibition;
	private final Annotation annotation;
	private final TransactionDef definition;
	private final NamingInterception.Advice advice;

	public DevOpsHandler() {
		this("", ReentryInhibition.NONE, null, null);
	}

	private DevOpsHandler(String group, ReentryInhibition reentryInhibition, Annotation annotation, NamingInterception.Advice advice) {
		this.group = group.intern();
		this.reentryInhibition = reentryInhibition;
		this.annotation = annotation;
		this.advice = advice;
		this.definition = new DevOpsAnnotatedTransactionDef(new TransactionDef.Naming(Collections.emptyList(), reentryInhibition));
	}

	/**
	 * The handler of one annotation.
	 */
	public DevOpsHandler forAnnotation(String group, ReentryInhibition reentryInhibition, Annotation annotation) {
		return new DevOpsHandler(group, reentryInhibition, annotation, null);
	}

	/**
	 * The handler of one method of the annotation, which names its calls as the annotation's interception does.
	 */
	@Override
	public Handler forMethod(String fromName, String methodName, boolean instanceMethod, Type[] argumentTypes) {
		if (annotation == null) {
			return this;
		}
		NamingInterception interception = annotation instanceof ClassTransaction
				? new ClassInterception(null, null, this, fromName, TransactionInfo.fromClassAnnotation((ClassTransaction) annotation, fromName), null)
				: new MethodInterception(null, this, (MethodTransaction) annotation, fromName);
		return new DevOpsHandler(group, reentryInhibition, annotation, interception.buildAdvice(fromName, methodName, instanceMethod, argumentTypes));
	}

	/**
	 * Names that use the receiver or the arguments are computed at each call.
	 */
	@Override
	protected boolean isStaticName() {
		return advice == null || advice.getValuePath() == null;
	}

	@Override
	public int argumentIndex() {
		return isStaticName() ? NamingInterception.NO_PARAMETER_INDEX : advice.getIndex();
	}

	/**
	 * The text of the method's naming; without an annotation the class name, a dot and the method name.
	 */
	@Override
	public String calculateStaticTransactionName(String fromName, String fullMethodName) {
		return advice == null ? fullMethodName : advice.getText();
	}

	@Override
	protected String calculateTransactionName(String fromName, String fullMethodName, Object instance, Object argument) throws Exception {
		return advice.nameFor(instance, argument);
	}

	/**
	 * The reentry id of the handler is kept per thread and method, so that the annotation is looked up once.
	 */
	@Override
	protected void start(ThreadTracker tracker, String name, String fullMethodName) {
		IdentityHashMap<String, DevOpsHook[]> hooks = tracker.getDevOpsHandlers();
		DevOpsHook hook = null;
		DevOpsHook[] known = hooks.get(fullMethodName);
		if (known != null) {
			for (DevOpsHook candidate : known) {
				if (candidate.handler == this) {
					hook = candidate;
				}
			}
		}
		if (hook == null) {
			hook = new DevOpsHook(this, StackEntry.idFor(reentryInhibition, annotation));
			known = known == null ? new DevOpsHook[1] : Arrays.copyOf(known, known.length + 1);
			known[known.length - 1] = hook;
			hooks.put(fullMethodName, known);
		}
		tracker.startTransaction(name, TransactionType.DEVOPS, true, null, definition, group, hook.devOpsId);
	}

	/**
	 * A handler as it applies on one thread: with the reentry id of its annotation.
	 */
	public static class DevOpsHook {
		final DevOpsHandler handler;
		final int devOpsId;

		DevOpsHook(DevOpsHandler handler, int devOpsId) {
			this.handler = handler;
			this.devOpsId = devOpsId;
		}
	}
}
