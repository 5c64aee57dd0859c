package com.torrenex.agent.instrument.rule;

import com.torrenex.agent.callee.DevOpsHandler;
import com.torrenex.agent.callee.Handler;
import com.torrenex.agent.instrument.definition.annotation.RuleDefinition;
import com.torrenex.annotation.MethodTransaction;

/**
 * A method annotated as a transaction: static or not, its calls are transactions of the annotation's group,
 * named by its naming parts.
 */
public class AnnotatedMethodRule extends TypeRule {

	public AnnotatedMethodRule(RuleDefinition rule, Handler handler, MethodTransaction transaction, String className) {
		super(rule, ((DevOpsHandler) handler).forAnnotation(transaction.group(), transaction.reentryInhibition(), transaction));
	}

	@Override
	public boolean appliesToStatic() {
		return true;
	}
}
