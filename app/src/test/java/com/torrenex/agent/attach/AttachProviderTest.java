package com.torrenex.agent.attach;

import com.torrenex.agent.dump.CodeException;
import com.torrenex.agent.dump.ProcessingException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The attach commands that a provider sends to a target VM and how it reads the answers; the transport
 * itself is the native attach library's.
 */
class AttachProviderTest {

	@TempDir
	Path dir;

	/** A target VM that answers every command with the given text. */
	private static class Target extends AbstractAttachProvider {
		final List<String> commands = new ArrayList<>();
		String answer = "";

		Target() {
			super((int)ProcessHandle.current().pid());
		}

		@Override
		protected InputStream execute(String... args) {
			commands.add(String.join(" ", args));
			return new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8));
		}

		@Override
		public void connect() {
		}
	}

	@Test
	void heapDumpAndAgentLoad() throws Exception {
		Target vm = new Target();
		// the dumped VM is this one, run by the same user: it writes the file itself
		String heap = dir.resolve("heap.hprof").toString();
		vm.dump(heap, true);
		vm.dump(heap, false);
		assertEquals(List.of("dumpheap " + heap + " -live", "dumpheap " + heap + " -all"), vm.commands);

		vm.answer = "return code: 0\n";
		vm.loadAgent("/a/agent.jar", "port=8849");
		vm.answer = "0\n";
		vm.loadAgentPath("/a/libagent.so", "port=8849");
		assertEquals("load instrument false /a/agent.jar=port=8849", vm.commands.get(2));
		assertEquals("load /a/libagent.so true port=8849", vm.commands.get(3));

		vm.answer = "return code: 100\n";
		assertEquals("agent jar not found", assertThrows(ProcessingException.class, () -> vm.loadAgent("/a/agent.jar", null)).getMessage());
		vm.answer = "102\n";
		assertThrows(CodeException.class, () -> vm.loadAgent("/a/agent.jar", null));
		vm.answer = "could not open library\n";
		assertEquals("could not open library", assertThrows(ProcessingException.class, () -> vm.loadAgentPath("/a/x.so", null)).getMessage());

		vm.answer = "sun.jvm.args=-Xmx1g\n";
		assertEquals("-Xmx1g", vm.getAgentProperties().getProperty("sun.jvm.args"));
		assertThrows(IllegalArgumentException.class, () -> vm.runCommand("a", "b", "c", "d", "e"));
	}

	@Test
	void attachLibraryLoadedBeforeTheFirstNativeCall() {
		List<String> loaded = new ArrayList<>();
		AttachFactory.setLibDirs(dir.toFile(), null, () -> loaded.add("attach library"));
		// without the native attach library the provider can't reach the target
		Throwable t = assertThrows(Throwable.class, () -> AttachFactory.createProvider((int)ProcessHandle.current().pid(), null));
		while (t.getCause() != null) {
			t = t.getCause();
		}
		assertInstanceOf(UnsatisfiedLinkError.class, t);
		assertEquals(List.of("attach library"), loaded);
	}
}
