/*
 * Named payload entry identified by an int id; equality and hashing use the id only. Three shared
 * sentinel entries use the negative ids -1, -2 and -3. writeTo writes the id and then the name
 * through writeString, which cuts strings to a length limit shared by all entries and falls back
 * to a converted form when writeUTF rejects the text.
 */
package com.torrenex.agent.base.probe2;

import com.torrenex.agent.base.util.JavaVersion;

import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.io.UTFDataFormatException;

public final class ProbeEntry implements Serializable {
	public static final int DEFAULT_MAX_LENGTH = 8192;
	/**
	 * One limit shared by all entries. setMaxLength caps it at MAX_UTF_LENGTH.
	 */
	private static int defaultMaxLength = DEFAULT_MAX_LENGTH;
	public static final int MAX_UTF_LENGTH = 65535;
	private static int utfMaxLength = MAX_UTF_LENGTH;
	public static final int CONSOLIDATED_ID = -1;
	private static final int JUMP_ID = -2;
	private static final int NULL_ID = -3;
	public static final ProbeEntry CONSOLIDATED = new ProbeEntry(-1,
			"[Consolidated entries]");
	public static final ProbeEntry JUMP = new ProbeEntry(-2, "[Jump]");
	public static final ProbeEntry NULL_ENTRY = new ProbeEntry(-3, "<null>");
	private int entryId;
	private String entryName;
	private boolean extended;
	/**
	 * Whether a dump of the selected descriptors has written this entry.
	 */
	private transient boolean written;

	public ProbeEntry(int entryId, String entryName) {
		this.entryId = entryId;
		this.entryName = entryName;
	}

	public String getEntryName() {
		return this.entryName;
	}

	public void setEntryName(String entryName) {
		this.entryName = entryName;
	}

	public int getEntryId() {
		return this.entryId;
	}

	public boolean isExtended() {
		return this.extended;
	}

	public void setExtended(boolean extended) {
		this.extended = extended;
	}

	public boolean isWritten() {
		return this.written;
	}

	public void setWritten(boolean written) {
		this.written = written;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}
		ProbeEntry that = (ProbeEntry) o;
		// Only ids are compared, so two entries with different names but the same id are equal.
		return this.entryId != that.entryId ? false : true;
	}

	@Override
	public int hashCode() {
		return this.entryId;
	}

	public void writeTo(DataOutput out) throws IOException {
		out.writeInt(this.entryId);
		writeString(out, this.entryName, false);
	}

	/**
	 * A null string is written as "<null>". The limit is utfMaxLength when extended and
	 * defaultMaxLength otherwise, so a 10000-character string under the default 8192 loses its
	 * last 1808 characters. If writeUTF throws UTFDataFormatException, the whole string is
	 * converted by JavaVersion.toWritableUtf and written instead.
	 */
	public static void writeString(DataOutput out, String string, boolean extended) throws IOException {
		if (string == null) {
			string = "<null>";
		}
		try {
			int len = extended ? utfMaxLength : defaultMaxLength;
			if (string.length() > len) {
				out.writeUTF(string.substring(0, len));
			} else {
				out.writeUTF(string);
			}
		} catch (UTFDataFormatException e) {
			out.writeUTF(JavaVersion.toWritableUtf(string));
		}
	}

	@Override
	public String toString() {
		return this.entryName;
	}

	public static int getMaxLength() {
		return defaultMaxLength;
	}

	public static void setMaxLength(int maxLength) {
		// Larger values are clamped; 100000 becomes 65535. Any smaller value is stored unchanged.
		if (maxLength > MAX_UTF_LENGTH) {
			defaultMaxLength = MAX_UTF_LENGTH;
		} else {
			defaultMaxLength = maxLength;
		}
	}

	public int getNameLength() {
		return this.entryName == null ? 0 : this.entryName.length();
	}

	public static String safeToString(Object object) {
		try {
			// Any Throwable thrown here, including the NullPointerException from a null object,
			// yields the fixed placeholder text.
			return object.toString();
		} catch (Throwable th) {
		}
		return "[exception in toString()]";
	}

	public static Object unwrapName(Object payload) {
		if (payload instanceof ProbeEntry) {
			return ((ProbeEntry) payload).getEntryName();
		}
		return payload;
	}
}
