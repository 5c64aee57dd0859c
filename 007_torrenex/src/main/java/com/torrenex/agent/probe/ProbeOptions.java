package com.torrenex.agent.probe;

/**
 *	Probe options. An example :
 *		new ProbeOptions().setExtra(true).freeze()
 *
 **/
public class ProbeOptions {
	
	/** Default probe settings. */
	public static final ProbeOptions defaults = new ProbeOptions().freeze();

	/** Probe settings with the extra option on. */
	public static final ProbeOptions withExtra = new ProbeOptions().setExtra(true).freeze();

	/** Probe settings with the primary option off. */
	public static final ProbeOptions withoutPrimary = new ProbeOptions().setPrimary(false).freeze();

	/**
	 * Defaults are primary, secondary and tertiary on, and extra off.
	 */
	private boolean primary = true;

	private boolean secondary = true;

	private boolean tertiary = true;

	private boolean extra = false;

	private boolean frozen = false;
	
	/**
	 * Each setter checks frozen before assigning, so a rejected call leaves the value unchanged.
	 * Setters return this for chaining.
	 */
	public ProbeOptions setPrimary(boolean flag) {
		checkNotFrozen();
		primary = flag;
		return this;
	}
	
	public ProbeOptions setSecondary(boolean flag) {
		checkNotFrozen();
		secondary = flag;
		return this;
	}
	
	public ProbeOptions setTertiary(boolean flag) {
		checkNotFrozen();
		tertiary = flag;
		return this;
	}
	
	public ProbeOptions setExtra(boolean flag) {
		checkNotFrozen();
		extra = flag;
		return this;
	}

	public boolean isPrimary() {
		return primary;
	}
	
	public boolean isSecondary() {
		return secondary;
	}
	
	public boolean isTertiary() {
		return tertiary;
	}
	
	public boolean isExtra() {
		return extra;
	}
	
	/**
	 * Freezes this parameter object, i.e. the values are not modifiable anymore.
	 */
	public ProbeOptions freeze() {
		// Freezing cannot be undone. The shared constants above are frozen, so their setters throw
		// UnsupportedOperationException. Build a new instance to change values.
		frozen = true;
		return this;
	}

	private void checkNotFrozen() {
		if (frozen) {
			throw new UnsupportedOperationException("parameters are frozen"); //$NON-NLS-1$
		}
	}

}
