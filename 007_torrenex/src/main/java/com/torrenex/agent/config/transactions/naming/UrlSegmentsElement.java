package com.torrenex.agent.config.transactions.naming;

import com.torrenex.agent.transfer.SerializationContext;
import com.torrenex.agent.base.util.UrlEncoder;
import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.transactions.EnvironmentException;
import com.torrenex.agent.config.transactions.NamingElement;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * extracts url segments from the request url. Segments are counted from 1
 */
public class UrlSegmentsElement extends NamingElement {
	
	public static final String PROPERTY_FROM_SEGMENT = "fromSegment";
	public static final String PROPERTY_TO_SEGMENT = "toSegment";

	/**
	 * What stands for a segment that is an id (a number or a hex key) in a normalised URL.
	 */
	public static final String ID_PLACEHOLDER = "{id}";
	
	public interface TransactionEnvironment {
		String getUrl();
	}
	
	private int fromSegment = 1;
	private int toSegment = 1;

	public UrlSegmentsElement() {
	}
	
	public UrlSegmentsElement(int fromSegment, int toSegment) {
		this.fromSegment = fromSegment;
		this.toSegment = toSegment;
	}
	
	/**
	 * Read order matches write; the two must change together.
	 */
	@Override
	public void read(SerializationContext context, DataInputStream is) throws IOException {
		fromSegment = is.readInt();
		toSegment = is.readInt();
	}
	
	@Override
	public void write(SerializationContext context, DataOutputStream os) throws IOException {
		os.writeInt(fromSegment);
		os.writeInt(toSegment);
	}
	
	@BeanAccessor
	public int getFromSegment() {
		return fromSegment;
	}
	
	@BeanAccessor
	public void setFromSegment(int fromSegment) {
		int oldFromSegment = this.fromSegment;
		this.fromSegment = fromSegment;
		firePropertyChange(PROPERTY_FROM_SEGMENT, oldFromSegment, fromSegment);
	}
	
	@BeanAccessor
	public int getToSegment() {
		return toSegment;
	}
	
	public void setToSegment(int toSegment) {
		int oldToSegment = this.toSegment;
		this.toSegment = toSegment;
		firePropertyChange(PROPERTY_TO_SEGMENT, oldToSegment, toSegment);
	}
	
	@Override
	public String getDisplayName() {
		if (fromSegment == toSegment) {
			return "URL segment " + fromSegment;
		}
		return "URL segments " + fromSegment + " to " + toSegment;
	}
	
	@Override
	public boolean canBeStatic() {
		return false;
	}

	@Override
	public boolean isIdentical(NamingElement element) {
		if (!super.isIdentical(element)) {
			return false;
		}
		UrlSegmentsElement e = (UrlSegmentsElement) element;
		return fromSegment == e.fromSegment && toSegment == e.toSegment;
	}
	
	public void appendName(StringBuilder sb, TransactionEnvironment env) throws EnvironmentException {
		addSegments(sb, env.getUrl(), fromSegment, toSegment);
	}

	/**
	 * Empty segments from leading, trailing or doubled slashes are skipped and not counted.
	 * Selected segments are joined with single slashes and get no leading slash. Example:
	 * "/a//b/c" with from 2 and to 3 gives "b/c", "/items/4711" gives "items/{id}". Nothing is appended when
	 * fromSegment exceeds toSegment or the URL has no character other than '/'.
	 */
	private static StringBuilder addSegments(StringBuilder sb, String url, int fromSegment, int toSegment) {
		boolean atLeastOne = false;
		int segment = 1;
		// start index of the current segment, -1 while between segments
		int start = -1;
		int end = url.length();
		for (int index = 0; index < end; index++) {
			if (url.charAt(index) == '/') {
				if (start > -1) {
					// Both bounds are inclusive, so from 2 to 2 selects exactly segment 2.
					if (segment >= fromSegment && segment <= toSegment) {
						if (atLeastOne) {
							sb.append('/');
						}
						appendSegment(sb, url.substring(start, index));
						atLeastOne = true;
					}
					segment++;
					start = -1;
				}
			} else if (start == -1) {
				start = index;
			}
		}
		// The last segment has no closing slash, so it is flushed here.
		if (start > -1 && segment >= fromSegment && segment <= toSegment) {
			if (atLeastOne) {
				sb.append('/');
			}
			appendSegment(sb, url.substring(start, end));
		}
		return sb;
	}

	/**
	 * A segment that is an id stands as the placeholder, so that the requests of all ids have one name.
	 */
	private static void appendSegment(StringBuilder sb, String segment) {
		sb.append(UrlEncoder.isId(segment) ? ID_PLACEHOLDER : segment);
	}
	
}
