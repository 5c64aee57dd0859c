/*
 * Builder of transaction-recording flags whose setters return this for chaining, plus shared
 * preset instances. The presets are frozen as soon as they are built, so any setter call on
 * DEFAULT, SAMPLE_ALL or NO_ARGS throws; a custom combination needs a new instance. Only the stack
 * trace default depends on the running VM; every other field starts at a fixed value.
 */
package com.torrenex.agent.base.probe;

import com.torrenex.agent.base.util.JavaVersion;

/**
 * Options for recording a transaction. Instances may be frozen with {@link #freeze()},
 * after which all setters throw an {@link UnsupportedOperationException}.
 */
public class ProbeOptions {

	/**
	 * Static fields initialise in textual order, so this must stay above DEFAULT and the other
	 * presets; declared after them it would still be false when they are built. It is false on a
	 * VM that JavaVersion.isRestrictedVm reports as restricted and true otherwise.
	 */
	private static final boolean STACK_DEFAULT = !JavaVersion.isRestrictedVm();

	public static final ProbeOptions DEFAULT = new ProbeOptions().freeze();

	/**
	 * Differs from DEFAULT only in sampleAll being true.
	 */
	public static final ProbeOptions SAMPLE_ALL = new ProbeOptions().setSampleAll(true).freeze();

	/**
	 * The default options, but method arguments are not recorded.
	 */
	public static final ProbeOptions NO_ARGS = new ProbeOptions().setRecordArgs(false).freeze();

	private boolean recordArgs = true;

	/**
	 * Copies STACK_DEFAULT at construction, so every new instance starts with the VM-dependent
	 * value until setRecordStackTrace overrides it.
	 */
	private boolean recordStackTrace = STACK_DEFAULT;

	private boolean recordReturn = true;

	private boolean sampleAll = false;

	private boolean enabled = true;

	private boolean verbose = false;

	private boolean async = false;

	private boolean includeSql = false;

	/**
	 * Only ever moves from false to true; no method clears it.
	 */
	private boolean frozen = false;

	public ProbeOptions() { }

	public ProbeOptions setRecordArgs(boolean recordArgs) {
		checkNotFrozen();
		this.recordArgs = recordArgs;
		return this;
	}

	public ProbeOptions setRecordStackTrace(boolean recordStackTrace) {
		checkNotFrozen();
		this.recordStackTrace = recordStackTrace;
		return this;
	}

	public ProbeOptions setRecordReturn(boolean recordReturn) {
		checkNotFrozen();
		this.recordReturn = recordReturn;
		return this;
	}

	public ProbeOptions setSampleAll(boolean sampleAll) {
		checkNotFrozen();
		this.sampleAll = sampleAll;
		return this;
	}

	public ProbeOptions setEnabled(boolean enabled) {
		checkNotFrozen();
		this.enabled = enabled;
		return this;
	}

	public ProbeOptions setVerbose(boolean verbose) {
		checkNotFrozen();
		this.verbose = verbose;
		return this;
	}

	public ProbeOptions setAsync(boolean async) {
		checkNotFrozen();
		this.async = async;
		return this;
	}

	public ProbeOptions setIncludeSql(boolean includeSql) {
		checkNotFrozen();
		this.includeSql = includeSql;
		return this;
	}

	/**
	 * @see #setEnabled(boolean)
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @see #setVerbose(boolean)
	 */
	public boolean isVerbose() {
		return verbose;
	}

	/**
	 * @see #setAsync(boolean)
	 */
	public boolean isAsync() {
		return async;
	}

	/**
	 * @see #setIncludeSql(boolean)
	 */
	public boolean isIncludeSql() {
		return includeSql;
	}

	/**
	 * @see #setRecordArgs(boolean)
	 */
	public boolean isRecordArgs() {
		return recordArgs;
	}

	/**
	 * @see #setRecordStackTrace(boolean)
	 */
	public boolean isRecordStackTrace() {
		return recordStackTrace;
	}

	/**
	 * @see #setRecordReturn(boolean)
	 */
	public boolean isRecordReturn() {
		return recordReturn;
	}

	/**
	 * @see #setSampleAll(boolean)
	 */
	public boolean isSampleAll() {
		return sampleAll;
	}

	/**
	 * Returns this so it can end a setter chain, as the preset declarations do; calling it twice
	 * has no further effect.
	 */
	public ProbeOptions freeze() {
		this.frozen = true;
		return this;
	}

	/**
	 * Called first in every setter, so a frozen instance throws before any field is touched.
	 */
	private void checkNotFrozen() {
		if (frozen) {
			throw new UnsupportedOperationException("parameters are frozen");
		}
	}
}
