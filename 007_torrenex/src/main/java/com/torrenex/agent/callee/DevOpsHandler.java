package com.torrenex.agent.callee;

import com.torrenex.agent.config.transactions.DevOpsAnnotatedTransactionDef;
import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.sampling.StackEntry;
import com.torrenex.agent.sampling.ThreadTracker;
import com.torrenex.annotation.Part;
import com.torrenex.annotation.ReentryInhibition;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;

/**
 * The handler of the transactions that annotations in the monitored code define: the registry's handler of
 * an annotation makes one for each annotation found, which names its transactions by the annotation's
 * naming parts and puts them in its group.
 */
public class DevOpsHandler extends Handler {

	private static final Part[] DEFAULT_NAMING = new Part[0];

	private final Part[] naming;
	private final String group;
	private final ReentryInhibition reentryInhibition;
	private final Annotation annotation;
	private final TransactionDef definition;

	public DevOpsHandler() {
		this(DEFAULT_NAMING, "", ReentryInhibition.NONE, null);
	}

	private DevOpsHandler(Part[] naming, String group, ReentryInhibition reentryInhibition, Annotation annotation) {
		this.naming = naming;
		this.group = group.intern();
		this.reentryInhibition = reentryInhibition;
		this.annotation = annotation;
		this.definition = new DevOpsAnnotatedTransactionDef(new TransactionDef.Naming(Collections.emptyList(), reentryInhibition));
	}

	/**
	 * The handler of one annotation.
	 */
	public DevOpsHandler forAnnotation(Part[] naming, String group, ReentryInhibition reentryInhibition, Annotation annotation) {
		return new DevOpsHandler(naming, group, reentryInhibition, annotation);
	}

	/**
	 * Names that use the receiver or the arguments are computed at each call.
	 */
	@Override
	protected boolean isStaticName() {
		for (Part part : naming) {
			if (part.value() == Part.Type.INSTANCE || part.value() == Part.Type.INSTANCE_CLASS || part.value() == Part.Type.PARAMETER) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String calculateStaticTransactionName(String fromName, String fullMethodName) {
		return calculateTransactionName(fromName, fullMethodName, null);
	}

	/**
	 * Each part's value, then its text; without parts the class name, a dot and the method name. Arguments
	 * are not passed to the handler, so a parameter part gives its text alone.
	 */
	@Override
	protected String calculateTransactionName(String fromName, String fullMethodName, Object instance) {
		if (naming.length == 0) {
			return fullMethodName;
		}
		StringBuilder sb = new StringBuilder();
		for (Part part : naming) {
			switch (part.value()) {
			case CLASS:
				sb.append(fromName);
				break;
			case INSTANCE_CLASS:
				sb.append(instance == null ? fromName : instance.getClass().getName());
				break;
			case METHOD:
				sb.append(fullMethodName.substring(fullMethodName.lastIndexOf('.') + 1));
				break;
			case INSTANCE:
				sb.append(instance);
				break;
			default:
				break;
			}
			sb.append(part.text());
		}
		return sb.toString();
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
