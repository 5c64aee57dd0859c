package com.torrenex.agent.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrenex.agent.base.callback.InvocationDescriber;
import com.torrenex.agent.base.callback.ComputeLongCallback;
import com.torrenex.agent.base.callee.context.ComplexityContextImpl;
import com.torrenex.agent.base.callee.context.SplitContextImpl;
import com.torrenex.agent.base.complexity.ComplexityBatch;
import com.torrenex.agent.base.complexity.ComplexityRegistry;
import com.torrenex.agent.base.probe.ContextStore;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.session.SessionLoader;
import com.torrenex.agent.base.util.Script;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

/**
 * A session configuration as the native library hands it to the agent (Agent.sendEvent, with the ids it
 * gave the split and complexity methods): its compiled scripts unpacked, its split and complexity methods set up and
 * their scripts instantiated. Its script probes need the native library (their recorder reads its counter).
 */
public class SessionLoadingTest {

	static {
		System.setProperty(Agent.NO_LOAD_PROPERTY, "true");
	}

	private static final String SCRIPT = "SessionLoadingTest$SessionScript";

	public static class SessionScript implements InvocationDescriber, ComputeLongCallback, Script {
		@Override
		public String describeInvocation(ContextStore store, Class klass, Object start, Object description, Object obj, Object a1, Object a2, Object a3) {
			return "order " + a1;
		}

		@Override
		public String describeInvocationArgs(ContextStore store, Class klass, Object start, Object[] args) {
			return null;
		}

		@Override
		public long computeLong(ContextStore store, Class klass, Object start, Object a1, Object a2, Object a3, Object a4, Object a5) {
			return ((int[]) start).length;
		}

		@Override
		public long computeLongArgs(ContextStore store, Class klass, Object start, Object[] args) {
			return -1;
		}
	}

	@Test
	public void sessionSetsUpItsPartsAndScripts() throws Exception {
		byte[] script;
		try (InputStream in = SessionScript.class.getResourceAsStream(SCRIPT + ".class")) {
			script = in.readAllBytes();
		}
		// count, (name, length) each, the class files; gzipped, as Base64 text in the session
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
			out.writeInt(1);
			out.writeUTF(SCRIPT + ".class");
			out.writeInt(script.length);
			out.write(script);
		}
		String method = "<method className='a.Shop' methodName='buy' signature='([I)V'><script compiledClassName='" + SCRIPT + "'/></method>";
		String config = "<config><sessions><session id='4'>"
				+ "<compiledScripts>" + Base64.getMimeEncoder().encodeToString(bytes.toByteArray()) + "</compiledScripts>"
				+ "<splitMethods>" + method + "</splitMethods><complexityMethods>" + method + "</complexityMethods>"
				+ "</session></sessions></config>";
		// the probes' settings of the session go on to the native library
		assertThrows(UnsatisfiedLinkError.class, () -> Agent.sendEvent(4, null, config, new int[] {21}, new int[] {31}, null));
		assertTrue(SessionLoader.configured);

		// the split's script is the session's class, defined apart from the test's own
		InvocationDescriber split = SplitContextImpl.INSTANCE.getScript(SCRIPT, 0);
		assertNotSame(SessionScript.class, split.getClass());
		assertEquals(SessionLoader.qualifyName(SCRIPT), split.getClass().getName());
		assertEquals("order 3", split.describeInvocation(null, null, null, null, null, 3, null, null));

		// the complexity method, as its hook calls it, measured by the session's script
		ComplexityRegistry.setEnabled(true);
		ComplexityRegistry.invokeHook(31, SessionLoadingTest.class, ComplexityContextImpl.INSTANCE, new int[7], null, null, null, null, null);
		ComplexityRegistry.popCall();
		ComplexityRegistry.setEnabled(false);
		long measured = 0;
		for (ComplexityBatch batch : ProbeRegistry.getProbes().complexityBatches) {
			if (batch.getClassName().equals("a.Shop")) {
				measured = batch.getDataPoints().iterator().next().getInput();
			}
		}
		assertEquals(7, measured);
	}
}
