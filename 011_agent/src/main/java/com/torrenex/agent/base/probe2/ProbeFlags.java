/*
 * Gives each probe ID one int bit flag and keeps both directions of that mapping in one shared
 * instance, guarded by its lock. Built-in probes get fixed bits from defaultBitFor when an
 * instance is built, while other probes take high bits through allocateBit and return them with
 * releaseBit. Every change sets a dirty flag, and write either sends the whole mapping or,
 * incrementally, sends it only after a change and then clears the flag. The wire format is a list
 * of true/id/bit entries ending in false, which the DataInput constructor reads back.
 */
package com.torrenex.agent.base.probe2;

import com.torrenex.agent.base.util.collections.primitive.IntIntHashMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.annotation.concurrent.GuardedBy;

/**
 * A class to keep the mapping between a probe ID and a bit for this probe.
 * 
 */
public class ProbeFlags 
{
	public static final int BIT_1       = 0x00000001;
	public static final int BIT_2       = 0x00000002;
	public static final int BIT_4       = 0x00000004;
	public static final int BIT_8       = 0x00000008;
	public static final int BIT_16      = 0x00000010;
	public static final int BIT_32      = 0x00000020;
	public static final int BIT_64      = 0x00000040;
	public static final int BIT_128     = 0x00000080;
	public static final int BIT_256     = 0x00000100;
	public static final int BIT_512     = 0x00000200;
	public static final int BIT_1024    = 0x00000400;
	public static final int BIT_2048    = 0x00000800;
	public static final int BIT_4096    = 0x00001000;
	public static final int BIT_8192    = 0x00002000;
	public static final int BIT_16384   = 0x00004000;
	public static final int BIT_32768   = 0x00008000;
	private static final int BIT_65536   = 0x00010000;
	public static final int BIT_131072  = 0x00020000;
	public static final int BIT_262144  = 0x00040000;
	private static final int BIT_524288  = 0x00080000;
	private static final int BIT_1048576 = 0x00100000;

	/**
	 * IDs whose fixed bits from defaultBitFor go into every instance built by the no-argument
	 * constructor.
	 */
	private static int[] BUILTIN_PROBE_IDS = new int[] {
		-1                // JDBC
		,-2               // JMS
		,-3               // JNDI
		,-5               // class loader
		,-10              // file
		,-11              // socket
		,-12              // process
		,-14              // persistence
		,-19              // exception
		,-32              // RMI
		,-33              // web services
		,-35              // MongoDB
		,-36              // Cassandra
		,-21              // HTTP client
		,-47              // gRPC
		,-48              // Kafka producer
		,-50              // AI
	};

	@GuardedBy("RECORDING_INSTANCE")
	private static final ProbeFlags INSTANCE = new ProbeFlags();
	/**
	 * Set by every change to the shared mapping and cleared only by an incremental write that
	 * sends it; it is only touched while holding the INSTANCE lock.
	 */
	private static boolean dirty = false;

	public static void markDirty()
	{
		synchronized(INSTANCE)
		{
			dirty = true;
		}
	}

	public static void write(DataOutput out, boolean complete) throws IOException
	{
		synchronized(INSTANCE)
		{
			// A complete write sends the map without the leading flag, so the reader must know
			// which of the two forms it is reading.
			if (complete)
			{
				INSTANCE.writeMap(out);
			}
			else
			{
				// Incremental form: a boolean comes first and the map follows only when it is
				// true; since the flag is cleared here, a second write with no change in between
				// sends just false.
				out.writeBoolean(dirty);
				if (dirty)
				{
					dirty = false;
					INSTANCE.writeMap(out);
				}
			}
		}
	}
	
	/**
	 * Back to the built-in probes' fixed bits; the next incremental write sends the mapping.
	 */
	public static void reset()
	{
		synchronized (INSTANCE)
		{
			// The maps of a freshly built instance give the built-in bits; the bit cache is
			// dropped so that getBits reads the new map.
			ProbeFlags defaults = new ProbeFlags();
			INSTANCE.idToBit = defaults.idToBit;
			INSTANCE.bitToId = defaults.bitToId;
			INSTANCE.bitCache = null;
			dirty = true;
		}
	}

	public static int allocateBit(int probeId)
	{
		// ID 0 is refused because a zero lookup in bitToId marks a free bit, so 0 could not be
		// stored as an owner.
		if (probeId != 0)
		{
			// The search starts above the built-in bits at 1<<20 and shifts left; after 1<<31, a
			// negative int, the shift yields 0, so at most 12 bits are tried and 0 comes back once
			// all of them are taken.
			int bit = BIT_1048576;
			synchronized (INSTANCE)
			{
				while (bit != 0)
				{
					if (INSTANCE.bitToId.get(bit) == 0) // free bit
					{
						INSTANCE.bitToId.put(bit, probeId);
						INSTANCE.idToBit.put(probeId, bit);
						dirty = true;
						return bit;
					}
					bit = bit << 1;
				}
				return 0;
			}
		}
		return 0;
	}
	
	public static void releaseBit(int probeId)
	{
		if (probeId != 0)
		{
			synchronized (INSTANCE)
			{
				dirty = true;
				// The removed bit is used only to clear the reverse entry; a zero result counts as
				// no bit held, and dirty has been set even then.
				int bit = INSTANCE.idToBit.remove(probeId);
				if (bit != 0)
				{
					INSTANCE.bitToId.remove(bit);
				}
			}
		}
	}
	
	/**
	 * The two maps are kept in step: idToBit answers bitForProbe, and bitToId answers probeForBit
	 * and also marks which bits are taken.
	 */
	private IntIntHashMap idToBit = new IntIntHashMap();
	private IntIntHashMap bitToId = new IntIntHashMap();
	/**
	 * Filled lazily by getBits from idToBit's values and cleared by reset.
	 */
	private int[] bitCache;
	
	public ProbeFlags()
	{
		// IDs whose default is 0 are skipped, so such a probe has no entry until allocateBit gives
		// it one.
		for (int id : BUILTIN_PROBE_IDS)
		{
			int bit = defaultBitFor(id);
			if (bit != 0)
			{
				idToBit.put(id, bit);
				bitToId.put(bit, id);
			}
		}
	}
	
	public ProbeFlags(DataInput in, int version) throws IOException
	{
		// Reads the writeMap format: a true flag before each id/bit pair and a false flag at the
		// end.
		while (in.readBoolean())
		{
			int id = in.readInt();
			int bit = in.readInt();
			idToBit.put(id, bit);
			bitToId.put(bit, id);
		}
	}
	
	private void writeMap(DataOutput out) throws IOException
	{
		// Entries are paired by index i; each is written as true, id, bit, and a final false ends
		// the list, e.g. a single entry -1 to 1 gives true, -1, 1, false.
		int[] ids = idToBit.keys();
		int[] bits = idToBit.values();
		for (int i = 0; i < ids.length; i++)
		{
			out.writeBoolean(true);
			out.writeInt(ids[i]);
			out.writeInt(bits[i]);
		}
		out.writeBoolean(false);
	}

	public int bitForProbe(int id)
	{
		return idToBit.get(id);
	}
	
	public int probeForBit(int bit)
	{
		return bitToId.get(bit);
	}
	
	public int[] getBits()
	{
		if (bitCache == null)
		{
			bitCache = idToBit.values();
		}
		return bitCache;
	}

	/**
	 * Fixed bit per built-in ID, e.g. -47 gives 0x20000; -4 and every unlisted ID give 0, meaning
	 * no fixed bit.
	 */
	public static int defaultBitFor(int probeId)
	{
		switch (probeId)
		{
			case -1: // JDBC
				return BIT_1;
			case -2: // JMS
				return BIT_2;
			case -3: // JNDI
				return BIT_4;
			case -4: // HTTP server
				return 0;
			case -5: // class loader
				return BIT_16;
			case -10: // file
				return BIT_32;
			case -11: // socket
				return BIT_64;
			case -12: // process
				return BIT_128;
			case -14: // persistence
				return BIT_256;
			case -19: // exception
				return BIT_512;
			case -32: // RMI
				return BIT_1024;
			case -33: // web services
				return BIT_2048;
			case -35: // MongoDB
				return BIT_4096;
			case -36: // Cassandra
				return BIT_8192;
			case -21: // HTTP client
				return BIT_32768;
			case -47: // gRPC
				return BIT_131072;
			case -48: // Kafka producer
				return BIT_262144;
			case -50: // AI
				return BIT_16384;
			default:
				return 0;
		}
	}
}
