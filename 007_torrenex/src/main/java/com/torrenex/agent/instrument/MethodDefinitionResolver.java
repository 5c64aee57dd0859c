package com.torrenex.agent.instrument;

import com.torrenex.agent.callee.DevOpsHandler;
import com.torrenex.agent.callee.Handler;
import com.torrenex.agent.instrument.definition.annotation.AnnotationEntry;
import com.torrenex.agent.instrument.definition.annotation.AnnotationRule;
import com.torrenex.agent.instrument.definition.config.ConfigEntry;
import com.torrenex.agent.instrument.rule.Rule;
import com.torrenex.agent.instrument.rule.TypeRule;
import com.torrenex.agent.matcher.TransactionAnnotations;
import com.torrenex.agent.matcher.TypeMatcher;
import com.torrenex.annotation.ClassTransaction;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Resolves the rules that apply to all methods of a class from its transaction annotations: a class annotated
 * as a transaction gets the rule of the annotation's group. It takes the place of the class's parent in the
 * type graph and keeps the real parent as its own.
 */
public class MethodDefinitionResolver extends TypeMatcher {

	public MethodDefinitionResolver(Map<String, List<ConfigEntry>> classRules, Map<String, List<AnnotationEntry>> annotationRules,
			Set<Rule> handlers, TransactionAnnotations annotations, ClassResolver registry) {
		super(null, true);
		TypeMatcher current = registry.currentMatcher();
		setParent(current == null ? null : current.getParent());
		ClassTransaction transaction = annotations == null ? null : annotations.getClassTransaction();
		if (transaction != null) {
			List<AnnotationEntry> entries = annotationRules.get(AnnotationRule.CLASS_ANNOTATION + transaction.group());
			if (entries == null) {
				entries = annotationRules.get(AnnotationRule.CLASS_ANNOTATION);
			}
			if (entries != null) {
				for (AnnotationEntry entry : entries) {
					Handler handler = entry.getHandler(null);
					if (handler instanceof DevOpsHandler) {
						handler = ((DevOpsHandler) handler).forAnnotation(transaction.group(), transaction.reentryInhibition(), transaction);
					}
					handlers.add(new ClassRule(entry.getRule(), handler, transaction.staticMethods()));
				}
			}
		}
	}

	/**
	 * The class's rules are known once it is read; those of subclasses come with them.
	 */
	public boolean isComplete() {
		return true;
	}

	/**
	 * A rule for all methods of an annotated class, static ones if the annotation says so.
	 */
	private static class ClassRule extends TypeRule {
		private final boolean staticMethods;

		ClassRule(Object config, Handler handler, boolean staticMethods) {
			super(config, handler);
			this.staticMethods = staticMethods;
		}

		@Override
		public boolean appliesToStatic() {
			return staticMethods;
		}
	}
}
