package com.torrenex.agent.probe;

/**
 * 
 * The ProbeFlags hold a set of boolean probe flags.
 * By default all flags are disabled for each particular flag a value needs to be set.
 *
 */
public class ProbeFlags {

	/** Default probe flags. */
	public static final ProbeFlags defaults = new ProbeFlags().freeze();
	
	/** Probe flags with first flag on. */
	public static final ProbeFlags withFirst = new ProbeFlags().setFirst(true).freeze();

	/** Probe flags with second flag on. */
	public static final ProbeFlags withSecond = new ProbeFlags().setSecond(true).freeze();

	/** Probe flags with third flag on. */
	public static final ProbeFlags withThird = new ProbeFlags().setThird(true).freeze();

	/** Probe flags with fourth flag on. */
	public static final ProbeFlags withFourth = new ProbeFlags().setFourth(true).freeze();

	/** Probe flags with fifth flag on. */
	public static final ProbeFlags withFifth = new ProbeFlags().setFifth(true).freeze();

	/** Probe flags with sixth flag on. */
	public static final ProbeFlags withSixth = new ProbeFlags().setSixth(true).freeze();

	/** Probe flags with seventh flag on. */
	public static final ProbeFlags withSeventh = new ProbeFlags().setSeventh(true).freeze();

	/**
	 * Every flag defaults to false. Each with* constant has exactly one flag on.
	 */
	private boolean first = false;

	private boolean second = false;

	private boolean third = false;

	private boolean fourth = false;

	private boolean fifth = false;

	private boolean sixth = false;

	private boolean seventh = false;

	/**
	 * Once set, this is never cleared. The public constants are shared by all callers, and
	 * freezing keeps one caller from changing the flags another relies on.
	 */
	private boolean frozen = false;

	/**
	 * Assign value of first flag.
	 * 
	 * @param flag the flag value
	 * @return this object 
	 */
	public ProbeFlags setFirst(boolean flag) {
		// The check runs before the assignment, so a rejected call leaves the flag as it was. The
		// setter returns this so calls can be chained before freeze().
		checkNotFrozen();
		first = flag;
		return this;
	}
	
	/**
	 * Assign value of second flag.
	 * 
	 * @param flag the flag value
	 * @return this object 
	 */
	public ProbeFlags setSecond(boolean flag) {
		checkNotFrozen();
		second = flag;
		return this;
	}
	
	/**
	 * Assign value of third flag.
	 * 
	 * @param flag the flag value
	 * @return this object 
	 */
	public ProbeFlags setThird(boolean flag) {
		checkNotFrozen();
		third = flag;
		return this;
	}
	
	/**
	 * Assign value of fourth flag.
	 * 
	 * @param flag the flag value
	 * @return this object 
	 */
	public ProbeFlags setFourth(boolean flag) {
		checkNotFrozen();
		fourth = flag;
		return this;
	}
	
	/**
	 * Assign value of fifth flag.
	 * 
	 * @param flag the flag value
	 * @return this object 
	 */
	public ProbeFlags setFifth(boolean flag) {
		checkNotFrozen();
		fifth = flag;
		return this;
	}
	
	/**
	 * Assign value of seventh flag.
	 * 
	 * @param flag the flag value
	 * @return this object 
	 */
	public ProbeFlags setSeventh(boolean flag) {
		checkNotFrozen();
		seventh = flag;
		return this;
	}

	/**
	 * Assign value of sixth flag.
	 * 
	 * @param flag the flag value
	 * @return this object 
	 */
	public ProbeFlags setSixth(boolean flag) {
		checkNotFrozen();
		sixth = flag;
		return this;
	}
	
	/**
	 * Get a flag value.
	 * 
	 * @return the flag value
	 */
	public boolean isFirst() {
		return first;
	}
	
	/**
	 * Get a flag value.
	 * 
	 * @return the flag value
	 */
	public boolean isSecond() {
		return second;
	}
	
	/**
	 * Get a flag value.
	 * 
	 * @return the flag value
	 */
	public boolean isThird() {
		return third;
	}
	
	/**
	 * Get a flag value.
	 * 
	 * @return the flag value
	 */
	public boolean isFourth() {
		return fourth;
	}
	
	/**
	 * Get a flag value.
	 * 
	 * @return the flag value
	 */
	public boolean isSixth() {
		return sixth;
	}

	/**
	 * Get a flag value.
	 * 
	 * @return the flag value
	 */
	public boolean isSeventh() {
		return seventh;
	}

	/**
	 * Get a flag value.
	 * 
	 * @return the flag value
	 */
	public boolean isFifth() {
		return fifth;
	}
	
	/**
	 * Freezes this flags object, i.e. the values are not modifiable anymore.
	 * 
	 * @return this object
	 */
	public ProbeFlags freeze() {
		// After this call, every setter throws UnsupportedOperationException. Copy the values into
		// a new ProbeFlags to vary them.
		frozen = true;
		return this;
	}

	private void checkNotFrozen() {
		if (frozen) {
			throw new UnsupportedOperationException("parameters are frozen"); //$NON-NLS-1$
		}
	}

}
