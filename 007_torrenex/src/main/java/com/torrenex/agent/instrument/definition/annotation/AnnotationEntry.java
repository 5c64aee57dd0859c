package com.torrenex.agent.instrument.definition.annotation;

import com.torrenex.agent.callee.Handler;
import com.torrenex.agent.instrument.definition.TypeCache;

/**
 * A rule of an annotation with the handler that its transactions go to.
 */
public class AnnotationEntry {

	private final RuleDefinition rule;
	private final Handler handler;

	public AnnotationEntry(RuleDefinition rule, Handler handler) {
		this.rule = rule;
		this.handler = handler;
	}

	public RuleDefinition getRule() {
		return rule;
	}

	/**
	 * The handler for the class at hand.
	 */
	public Handler getHandler(TypeCache.Context context) {
		return handler;
	}
}
