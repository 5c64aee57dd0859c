package com.torrenex.agent.base.probe2.instrument;

/**
 * The kind of a value that a callee entry passes or returns.
 */
public enum ValueKind {
	VOID, INT, OBJECT, RUNNABLE, CALLABLE
}
