package com.torrenex.agent.transfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Lists of transferable objects in the agent's wire format: each element is preceded by true and its class
 * name, and false ends the list.
 */
public class PortAllocator {

	private PortAllocator() {
	}

	/**
	 * Adds the elements read to the list; each class needs a no-argument constructor.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Transferable> void readList(SerializationContext context, DataInputStream in, List<T> list) throws IOException {
		while (in.readBoolean()) {
			String className = in.readUTF();
			try {
				Class<? extends Transferable> type = Class.forName(className, false, PortAllocator.class.getClassLoader()).asSubclass(Transferable.class);
				T element = (T)type.getDeclaredConstructor().newInstance();
				element.read(context, in);
				list.add(element);
			} catch (ReflectiveOperationException e) {
				throw new IOException("cannot read " + className, e);
			}
		}
	}

	/**
	 * Elements that the context's other side can't read are left out.
	 */
	public static void writeList(SerializationContext context, DataOutputStream out, List<? extends Transferable> list) throws IOException {
		for (Transferable element : list) {
			if (element.isAvailable(context)) {
				out.writeBoolean(true);
				out.writeUTF(element.getClass().getName());
				element.write(context, out);
			}
		}
		out.writeBoolean(false);
	}

	/**
	 * Reads the values of the entries written by writeMap into the map's values of the same keys; the map
	 * holds every key that the other side writes.
	 */
	public static <K extends Enum<K>, V extends Transferable> void readMap(SerializationContext context, DataInputStream in, Map<K, V> map) throws IOException {
		while (in.readBoolean()) {
			String name = in.readUTF();
			V value = null;
			for (Map.Entry<K, V> entry : map.entrySet()) {
				if (entry.getKey().name().equals(name)) {
					value = entry.getValue();
				}
			}
			if (value == null) {
				throw new IOException("unknown key " + name);
			}
			value.read(context, in);
		}
	}

	/**
	 * Each entry as true, the key's name and the value; false ends the map.
	 */
	public static <K extends Enum<K>, V extends Transferable> void writeMap(SerializationContext context, DataOutputStream out, Map<K, V> map) throws IOException {
		for (Map.Entry<K, V> entry : map.entrySet()) {
			out.writeBoolean(true);
			out.writeUTF(entry.getKey().name());
			entry.getValue().write(context, out);
		}
		out.writeBoolean(false);
	}
}
