/*
 * Writes and reads a list of complexity entries, each a base record followed by class name, method
 * name and signature. Reading clears the list, fills it from the pointer and passes it at once to
 * ComplexityRegistry.configureMethods, so loading a report also sets which methods get measured.
 */
package com.torrenex.agent.base.complexity;

import com.torrenex.agent.base.io.PayloadSerializable;
import com.torrenex.agent.base.io.PointerUtil;
import com.torrenex.agent.base.record.RecordBase;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ComplexityReport extends PayloadSerializable {

	private List<ComplexityEntry> entries = new ArrayList<ComplexityEntry>();

	@Override
	protected void writePayload(DataOutput output) throws IOException {
		RecordBase.write(output, entries);
	}

	@Override
	public void readFrom(PointerUtil pointerUtil, int version) throws IOException {
		// Clearing first keeps a repeated read from appending to entries left from an earlier
		// read.
		entries.clear();
		RecordBase.read(pointerUtil, entries, ComplexityEntry.class);
		// An IOException thrown while configuring propagates out of readFrom even though the
		// entries are already loaded.
		ComplexityRegistry.configureMethods(entries);
	}

	public List<ComplexityEntry> getEntries() {
		// Returns the live list, so caller changes affect later writes.
		return entries;
	}

	public static class ComplexityEntry extends RecordBase {

		private final String className;
		private final String methodName;
		private final String signature;

		public ComplexityEntry(String script, File[] roots, String className, String methodName, String signature) throws IOException {
			super(script, roots);
			this.className = className;
			this.methodName = methodName;
			this.signature = signature;
		}

		public ComplexityEntry(DataInput input) throws IOException {
			super(input);
			// The read order must match write: the base record, then class name, method name and
			// signature as UTF strings.
			this.className = input.readUTF();
			this.methodName = input.readUTF();
			this.signature = input.readUTF();
		}

		@Override
		public void write(DataOutput output) throws IOException {
			super.write(output);
			output.writeUTF(className);
			output.writeUTF(methodName);
			output.writeUTF(signature);
		}

		/**
		 * Getter for className.
		 * @return className
		 */
		public String getClassName() {
			return className;
		}

		/**
		 * Getter for methodName.
		 * @return methodName
		 */
		public String getMethodName() {
			return methodName;
		}

		/**
		 * Getter for signature.
		 * @return signature
		 */
		public String getSignature() {
			return signature;
		}
	}
}
