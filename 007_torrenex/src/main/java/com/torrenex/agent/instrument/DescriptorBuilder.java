package com.torrenex.agent.instrument;

import com.torrenex.agent.instrument.rule.CallRule;
import com.torrenex.agent.instrument.rule.TypeRule;

/**
 * The descriptor of a type rule's enter call, which follows what ProbeAdviceAdapter pushes.
 */
public class DescriptorBuilder {

	private static final String STRING = "Ljava/lang/String;";
	private static final String OBJECT = "Ljava/lang/Object;";

	/**
	 * A call rule passes the receiver, three names and the encoded entry, then all arguments as an array
	 * (additionalSlots -1) or one boxed argument (1). Any other rule passes the naming identifier, the static
	 * name, the class and method names and the receiver, then the argument array or one boxed argument that the
	 * name is read from, as an Object.
	 */
	public static String enterDescriptor(TypeRule rule, int additionalSlots) {
		StringBuilder sb = new StringBuilder("(");
		if (rule instanceof CallRule) {
			sb.append(OBJECT).append(STRING).append(STRING).append(STRING).append('J');
			if (additionalSlots == -1) {
				sb.append("[Ljava/lang/Object;");
			} else if (additionalSlots == 1) {
				sb.append(OBJECT);
			}
		} else {
			sb.append('I').append(STRING).append(STRING).append(STRING).append(OBJECT);
			if (additionalSlots != 0) {
				sb.append(OBJECT);
			}
		}
		return sb.append(")V").toString();
	}
}
