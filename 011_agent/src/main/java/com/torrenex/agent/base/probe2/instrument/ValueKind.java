package com.torrenex.agent.base.probe2.instrument;

/**
 * The kind of a value that a callee entry passes or returns, by its type descriptor.
 */
public enum ValueKind {
	VOID("V"), INT("I"), OBJECT("Ljava/lang/Object;"), RUNNABLE("Ljava/lang/Runnable;"), CALLABLE("Ljava/util/concurrent/Callable;"),
	BOOLEAN("Z"), BYTE("B"), CHAR("C"), SHORT("S"), LONG("J"), FLOAT("F"), DOUBLE("D"),
	/**
	 * A return value whose kind is still to be read from the intercepted method's descriptor.
	 */
	UNKNOWN(null);

	private final String descriptor;

	ValueKind(String descriptor) {
		this.descriptor = descriptor;
	}

	public String getDescriptor() {
		return descriptor;
	}

	/**
	 * The kind of a primitive or void descriptor; null for any other.
	 */
	public static ValueKind fromDescriptor(String descriptor) {
		for (ValueKind kind : values()) {
			if (descriptor.equals(kind.descriptor)) {
				return kind;
			}
		}
		return null;
	}
}
