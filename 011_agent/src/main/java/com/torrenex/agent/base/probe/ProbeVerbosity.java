/*
 * Holds ten independent boolean recording flags, all false at first, and eleven shared presets.
 * DEFAULT turns on no flag, and each other preset turns on exactly one, for example WITH_COOKIES
 * sets only includeCookies. The presets are frozen static instances, so a caller wanting several
 * flags must build its own instance and chain setters on it. Nothing here reads the flags; the
 * object only carries them to whatever receives it, such as Probes.configure and
 * Probes.setDebugOptions.
 */
package com.torrenex.agent.base.probe;

/**
 * A collection of boolean recording parameters. Setters return
 * a reference to this object to allow method call chaining.
 * Instances may be frozen with {@link #freeze()}.
 */
public class ProbeVerbosity {

	/**
	 * Example: to get SQL and stack traces together, use new
	 * ProbeVerbosity().setIncludeSqlFlag(true).setIncludeStack(true); calling setIncludeStack on
	 * WITH_SQL instead throws UnsupportedOperationException because that preset is frozen.
	 */
	public static final ProbeVerbosity DEFAULT = new ProbeVerbosity().freeze();

	public static final ProbeVerbosity VERBOSE = new ProbeVerbosity().setVerbose(true).freeze();

	public static final ProbeVerbosity WITH_STACK = new ProbeVerbosity().setIncludeStack(true).freeze();

	public static final ProbeVerbosity WITH_LOCALS = new ProbeVerbosity().setIncludeLocals(true).freeze();

	public static final ProbeVerbosity WITH_ARGS = new ProbeVerbosity().setIncludeArgs(true).freeze();

	public static final ProbeVerbosity WITH_RETURN = new ProbeVerbosity().setIncludeReturn(true).freeze();

	public static final ProbeVerbosity WITH_THREADS = new ProbeVerbosity().setIncludeThreads(true).freeze();

	/**
	 * Backed by includeSqlFlag, so its getter is isIncludeSqlFlag, unlike ProbeOptions whose
	 * matching getter is isIncludeSql.
	 */
	public static final ProbeVerbosity WITH_SQL = new ProbeVerbosity().setIncludeSqlFlag(true).freeze();

	public static final ProbeVerbosity WITH_HTTP_BODY = new ProbeVerbosity().setIncludeHttpBody(true).freeze();

	public static final ProbeVerbosity WITH_COOKIES = new ProbeVerbosity().setIncludeCookies(true).freeze();

	public static final ProbeVerbosity WITH_HEADERS = new ProbeVerbosity().setIncludeHeaders(true).freeze();

	/**
	 * Each flag is independent: verbose does not imply any include flag, and VERBOSE leaves all
	 * ten include settings false.
	 */
	private boolean verbose = false;

	private boolean includeHeaders = false;

	private boolean includeStack = false;

	private boolean includeLocals = false;

	private boolean includeArgs = false;

	private boolean includeReturn = false;

	private boolean includeThreads = false;

	private boolean includeSqlFlag = false;

	private boolean includeHttpBody = false;

	private boolean includeCookies = false;

	/**
	 * Shared by all setters through checkNotFrozen; once true it stays true for the life of the
	 * instance.
	 */
	private boolean frozen = false;

	public ProbeVerbosity() {
	}

	public ProbeVerbosity setVerbose(boolean verbose) {
		checkNotFrozen();
		this.verbose = verbose;
		return this;
	}

	public ProbeVerbosity setIncludeHeaders(boolean includeHeaders) {
		checkNotFrozen();
		this.includeHeaders = includeHeaders;
		return this;
	}

	public ProbeVerbosity setIncludeStack(boolean includeStack) {
		checkNotFrozen();
		this.includeStack = includeStack;
		return this;
	}

	public ProbeVerbosity setIncludeLocals(boolean includeLocals) {
		checkNotFrozen();
		this.includeLocals = includeLocals;
		return this;
	}

	/**
	 * Several setters name their parameter differently from the field; each still writes only the
	 * field matching its method name.
	 */
	public ProbeVerbosity setIncludeArgs(boolean argumentin) {
		checkNotFrozen();
		this.includeArgs = argumentin;
		return this;
	}

	public ProbeVerbosity setIncludeReturn(boolean returnvalue) {
		checkNotFrozen();
		this.includeReturn = returnvalue;
		return this;
	}

	public ProbeVerbosity setIncludeThreads(boolean threaddumps) {
		checkNotFrozen();
		this.includeThreads = threaddumps;
		return this;
	}

	public ProbeVerbosity setIncludeHttpBody(boolean body) {
		checkNotFrozen();
		this.includeHttpBody = body;
		return this;
	}

	/**
	 * Sets includeSqlFlag, the flag behind the WITH_SQL preset.
	 */
	public ProbeVerbosity setIncludeSqlFlag(boolean containsSql) {
		checkNotFrozen();
		this.includeSqlFlag = containsSql;
		return this;
	}

	public ProbeVerbosity setIncludeCookies(boolean cookies) {
		checkNotFrozen();
		this.includeCookies = cookies;
		return this;
	}

	/**
	 * @see #setVerbose(boolean)
	 */
	public boolean isVerbose() {
		return verbose;
	}

	/**
	 * @see #setIncludeHeaders(boolean)
	 */
	public boolean isIncludeHeaders() {
		return includeHeaders;
	}

	/**
	 * @see #setIncludeStack(boolean)
	 */
	public boolean isIncludeStack() {
		return includeStack;
	}

	/**
	 * @see #setIncludeLocals(boolean)
	 */
	public boolean isIncludeLocals() {
		return includeLocals;
	}

	/**
	 * @see #setIncludeArgs(boolean)
	 */
	public boolean isIncludeArgs() {
		return includeArgs;
	}

	/**
	 * @see #setIncludeSqlFlag(boolean)
	 */
	public boolean isIncludeSqlFlag() {
		return includeSqlFlag;
	}

	/**
	 * @see #setIncludeHttpBody(boolean)
	 */
	public boolean isIncludeHttpBody() {
		return includeHttpBody;
	}

	/**
	 * @see #setIncludeReturn(boolean)
	 */
	public boolean isIncludeReturn() {
		return includeReturn;
	}

	/**
	 * @see #setIncludeThreads(boolean)
	 */
	public boolean isIncludeThreads() {
		return includeThreads;
	}

	/**
	 * @see #setIncludeCookies(boolean)
	 */
	public boolean isIncludeCookies() {
		return includeCookies;
	}

	/**
	 * Freezes the options object, subsequent modifications of this object
	 * by whatever means will fail.
	 *
	 * @return Returns this object
	 */
	public ProbeVerbosity freeze() {
		// No method resets frozen, so changed settings always require a new instance.
		this.frozen = true;
		return this;
	}

	/**
	 * Runs before the assignment in every setter, so a failed call leaves the instance exactly as
	 * it was.
	 */
	private void checkNotFrozen() {
		if (frozen) {
			throw new UnsupportedOperationException("parameters are frozen");
		}
	}
}
