package com.torrenex.agent.instrument.definition.annotation;

/**
 * The transactions that an annotation of the monitored code defines. The registry keeps the rules of an
 * annotation under its descriptor, that of the transaction annotations under the descriptor followed by
 * the group.
 */
public class AnnotationRule implements RuleDefinition {

	public static final String CLASS_ANNOTATION = "Lcom/torrenex/annotation/ClassTransaction;";
	public static final String METHOD_ANNOTATION = "Lcom/torrenex/annotation/MethodTransaction;";
	public static final String TELEMETRY_ANNOTATION = "Lcom/torrenex/annotation/Telemetry;";
	public static final String NO_TRANSACTION_ANNOTATION = "Lcom/torrenex/annotation/NoTransaction;";

	private final boolean methodRule;
	private final boolean typeRule;

	public AnnotationRule(boolean methodRule, boolean typeRule) {
		this.methodRule = methodRule;
		this.typeRule = typeRule;
	}

	@Override
	public boolean isMethodRule() {
		return methodRule;
	}

	@Override
	public boolean isTypeRule() {
		return typeRule;
	}
}
