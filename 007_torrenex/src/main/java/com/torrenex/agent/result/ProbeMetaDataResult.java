/*
 * Transfers probe metadata. write emits a version int followed by the probes from
 * TransactionProbeCallee via ProbeControl.writeProbes. read parses that version, then a sequence
 * of FrontendProbeMetaData records, into a map keyed by probe name.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.transfer.SerializationContext;
import com.torrenex.agent.callee.TransactionProbeCallee;
import com.torrenex.agent.io.PointerInputStream;
import com.torrenex.agent.probe3.FrontendProbeMetaData;
import com.torrenex.agent.probe3.ProbeControl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ProbeMetaDataResult extends TransferResult
{
	private Map<String, FrontendProbeMetaData> metaDataMap = new HashMap<String, FrontendProbeMetaData>();

	public Map<String, FrontendProbeMetaData> getMetaDataMap()
	{
		return metaDataMap;
	}

	@Override
	public void read(final SerializationContext serializationContext, final DataInputStream dataInputStream) throws IOException
	{
		final int sourceProviderVersion = dataInputStream.readInt();
		// A true flag precedes each record and a false flag ends the list; a later record with the
		// same probe name replaces the earlier one in the map.
		while (dataInputStream.readBoolean())
		{
			final FrontendProbeMetaData metaData = new FrontendProbeMetaData();
			final PointerInputStream pis = new PointerInputStream(dataInputStream);
			metaData.readFields(pis, sourceProviderVersion);
			metaDataMap.put(metaData.getProbeName(), metaData);
		}
	}

	@Override
	public void write(final SerializationContext serializationContext, final DataOutputStream dataOutputStream) throws IOException
	{
		// read treats this first int as the source provider version passed to every
		// FrontendProbeMetaData.readFields, so both sides must agree on it.
		dataOutputStream.writeInt(41);
		ProbeControl.writeProbes(TransactionProbeCallee.getProbeContexts(), dataOutputStream);
	}

	@Override
	public String toString()
	{
		return "ProbeMetaDataResult{" +
				"metaDataMap=" + metaDataMap +
				'}';
	}
}
