package com.torrenex.agent.base.record;

import com.torrenex.agent.base.io.PointerUtil;
import com.torrenex.agent.base.session.SessionLoader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.List;

/**
 * A persisted record of a compiled script: its class name and its class file, taken from the
 * first root that holds it. Reading a record makes the script loadable again.
 */
public class RecordBase {

	private final String script;
	private final byte[] classFile;

	public RecordBase(String script, File[] roots) throws IOException {
		this.script = script;
		byte[] bytes = new byte[0];
		if (roots != null) {
			for (File root : roots) {
				File file = new File(root, script.replace('.', '/') + ".class");
				if (file.isFile()) {
					bytes = Files.readAllBytes(file.toPath());
					break;
				}
			}
		}
		this.classFile = bytes;
	}

	public RecordBase(DataInput input) throws IOException {
		script = input.readUTF();
		classFile = new byte[input.readInt()];
		input.readFully(classFile);
		if (classFile.length > 0) {
			SessionLoader.addCompiledClass(script, classFile);
		}
	}

	public String getScript() {
		return script;
	}

	public void write(DataOutput output) throws IOException {
		output.writeUTF(script);
		output.writeInt(classFile.length);
		output.write(classFile);
	}

	public static void write(DataOutput output, List<? extends RecordBase> records) throws IOException {
		output.writeInt(records.size());
		for (RecordBase record : records) {
			record.write(output);
		}
	}

	/**
	 * Appends the records that write wrote; each class has a constructor taking a DataInput.
	 */
	public static <T extends RecordBase> void read(PointerUtil input, List<T> records, Class<T> recordClass) throws IOException {
		int count = input.readInt();
		try {
			for (int i = 0; i < count; i++) {
				records.add(recordClass.getConstructor(DataInput.class).newInstance(input));
			}
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			}
			throw new IOException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
	}
}
