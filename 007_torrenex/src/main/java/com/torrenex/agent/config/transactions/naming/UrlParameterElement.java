/*
 * Builds part of a transaction name from one query-string parameter. appendName splits the
 * environment's query string on '&' and, for each pair named parameterName, appends textBefore,
 * either the whole pair or only its value with any text from '#' on cut off, and then textAfter.
 * write and read keep the four settings in one fixed order, the setters fire property change
 * events, and isIdentical compares all four settings.
 */
package com.torrenex.agent.config.transactions.naming;

import com.torrenex.agent.transfer.SerializationContext;
import com.torrenex.agent.config.transactions.EnvironmentException;
import com.torrenex.agent.config.transactions.NamingElement;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * extracts the given parameter from the query string
 */
public class UrlParameterElement extends NamingElement {
	
	/**
	 * Property names that the matching setters pass to firePropertyChange, so listeners can tell
	 * which setting changed.
	 */
	public static final String PROPERTY_PARAMETER_NAME = "parameterName";
	public static final String PROPERTY_VALUE_ONLY = "valueOnly";
	public static final String PROPERTY_TEXT_BEFORE = "textBefore";
	public static final String PROPERTY_TEXT_AFTER = "textAfter";
	
	private String parameterName = "";
	private boolean valueOnly = false;
	/**
	 * By default the appended text is wrapped in square brackets, unless the four-argument
	 * constructor or the setters change it.
	 */
	private String textBefore = "[";
	private String textAfter = "]";
	
	public interface TransactionEnvironment {
		String getQueryString();
	}
	
	public UrlParameterElement(String parameterName) {
		this.parameterName = parameterName;
	}
	
	public UrlParameterElement(String parameterName, boolean valueOnly, String textBefore, String textAfter) {
		this(parameterName);
		this.valueOnly = valueOnly;
		this.textBefore = textBefore;
		this.textAfter = textAfter;
	}

	public UrlParameterElement() {
	}
	
	@Override
	public boolean isIdentical(NamingElement element) {
		if (!super.isIdentical(element)) {
			return false;
		}
		UrlParameterElement e = (UrlParameterElement) element;
		// equals is called on this element's strings, so parameterName, textBefore and textAfter
		// must not be null here.
		return parameterName.equals(e.parameterName) && valueOnly == e.valueOnly && textBefore.equals(e.textBefore) && textAfter.equals(e.textAfter);
	}
	
	@Override
	public void read(SerializationContext context, DataInputStream is) throws IOException {
		// Must read in exactly the order write produces: UTF name, boolean, then the two UTF
		// texts.
		parameterName = is.readUTF();
		valueOnly = is.readBoolean();
		textBefore = is.readUTF();
		textAfter = is.readUTF();
	}
	
	@Override
	public void write(SerializationContext context, DataOutputStream os) throws IOException {
		os.writeUTF(parameterName);
		os.writeBoolean(valueOnly);
		os.writeUTF(textBefore);
		os.writeUTF(textAfter);
	}
	
	public String getParameterName() {
		return parameterName;
	}
	
	public void setParameterName(String parameterName) {
		String oldParameterName = this.parameterName;
		this.parameterName = parameterName;
		firePropertyChange(PROPERTY_PARAMETER_NAME, oldParameterName, parameterName);
	}
	
	public boolean isValueOnly() {
		return valueOnly;
	}
	
	public void setValueOnly(boolean valueOnly) {
		boolean oldValueOnly = this.valueOnly;
		this.valueOnly = valueOnly;
		firePropertyChange(PROPERTY_VALUE_ONLY, oldValueOnly, valueOnly);
	}
	
	public String getTextBefore() {
		return textBefore;
	}
	
	public void setTextBefore(String textBefore) {
		String oldTextBefore = this.textBefore;
		this.textBefore = textBefore;
		firePropertyChange(PROPERTY_TEXT_BEFORE, oldTextBefore, textBefore);
	}
	
	public String getTextAfter() {
		return textAfter;
	}
	
	public void setTextAfter(String textAfter) {
		String oldTextAfter = this.textAfter;
		this.textAfter = textAfter;
		firePropertyChange(PROPERTY_TEXT_AFTER, oldTextAfter, textAfter);
	}
	
	@Override
	public String getDisplayName() {
		StringBuilder sb = new StringBuilder();
		sb.append("Parameter ");
		if (valueOnly) {
			sb.append("value ");
		}
		sb.append("\"").append(parameterName).append("\"");
		// Empty texts are left out of the display name, for example "Parameter value \"id\",
		// before: \"[\", after: \"]\"".
		if (!textBefore.isEmpty()) {
			sb.append(", before: \"").append(textBefore).append("\"");
		}
		if (!textAfter.isEmpty()) {
			sb.append(", after: \"").append(textAfter).append("\"");
		}
		return sb.toString();
	}
	
	@Override
	public boolean canBeStatic() {
		// Returns false: the appended text is taken from the environment's query string on each
		// call.
		return false;
	}

	public void appendName(StringBuilder sb, TransactionEnvironment env) throws EnvironmentException {
		String query = env.getQueryString();
		// A parameter that occurs several times is appended once per occurrence, each with its own
		// textBefore and textAfter.
		String[] queryStrings = query.split("&");
		for (String param : queryStrings) {
			// Matching on name plus '=' means "id" matches "id=7" but not "idx=7" or a bare "id"
			// with no value.
			if (param.startsWith(parameterName + "=")) {
				sb.append(textBefore);
				// Example: "id=42#top" gives "[42]" when valueOnly, otherwise "[id=42]".
				int idx = param.indexOf('#');
				if (idx > -1) {
					if (valueOnly) {
						sb.append(param.substring(param.indexOf('=') + 1, idx));
					} else {
						sb.append(param.substring(0, idx));
					}
				} else {
					if (valueOnly) {
						// The value starts after the first '=', so "id=a=b" gives "a=b".
						sb.append(param.substring(param.indexOf('=') + 1));
					} else {
						sb.append(param);
					}
				}
				sb.append(textAfter);
			}
		}
	}

}
