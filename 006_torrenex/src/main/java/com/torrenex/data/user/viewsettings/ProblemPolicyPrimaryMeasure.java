/*
 * Lists the two ways a problem policy's primary measure can be shown; toString returns the display
 * label rather than the constant name.
 */
package com.torrenex.data.user.viewsettings;

public enum ProblemPolicyPrimaryMeasure {
	ABSOLUTE("Invocation counts"), PERCENTAGE("Percentages");

	private final String label;

	private ProblemPolicyPrimaryMeasure(final String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}

}
