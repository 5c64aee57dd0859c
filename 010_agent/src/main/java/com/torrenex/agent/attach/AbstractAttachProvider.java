/*
 * Turns requests for heap dumps, agent loading, thread dumps, heap inspection and VM property or
 * flag queries into attach commands of one to four string arguments. Each subclass delivers a
 * command through execute and returns the target's reply stream. Most methods send one command
 * through runCommand and then drain the reply, parse it as Properties, or hand the open stream to
 * the caller, who must close it. Agent loading reads a numeric result line and maps nonzero codes
 * to exceptions. The static helpers parse the reply format, which is a status line followed by
 * output or an error text.
 */
package com.torrenex.agent.attach;

import com.torrenex.agent.base.util.Streams;
import com.torrenex.agent.dump.CodeException;
import com.torrenex.agent.dump.HeapDumper;
import com.torrenex.agent.dump.ProcessingException;
import com.torrenex.agent.dump.ValidationException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractAttachProvider extends HeapDumper {

	/**
	 * The socket and door providers poll for the target's files for up to this many milliseconds.
	 * Being static and non-final, any change affects every provider at once.
	 */
	protected static long timeoutMillis = 10000;

	/**
	 * Result codes the target reports for a failed instrument load; loadAgent maps each one to its
	 * own message.
	 */
	private static final int CODE_OUT_OF_MEMORY = -4;
	private static final int CODE_AGENT_JAR_NOT_FOUND = 100;
	private static final int CODE_ADD_JAR_FAILED = 101;
	private static final int CODE_AGENT_INIT_FAILED = 102;

	protected AbstractAttachProvider(int pid) {
		super(pid);
	}

	/**
	 * Subclasses send the arguments as one command and return the reply stream; runCommand has
	 * already checked that there are one to four of them.
	 */
	protected abstract InputStream execute(String... args) throws ProcessingException, IOException;

	/**
	 * Wraps ProcessingException in an IOException for callers that only declare IOException.
	 */
	private InputStream runCommandChecked(String... args) throws IOException {
		try {
			return runCommand(args);
		} catch (ProcessingException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The 1..4 limit matches the four argument slots the socket provider writes, so a fifth
	 * argument would be lost there. Zero or more than four arguments raise an unchecked
	 * IllegalArgumentException.
	 */
	protected final InputStream runCommand(String... args) throws ProcessingException, IOException {
		int length = args.length;
		if (length < 1 || length > 4) {
			throw new IllegalArgumentException("wrong argument length: " + length);
		}
		return execute(args);
	}

	public InputStream needsTempDump(String onOutOfMemoryError) throws IOException {
		// Sends "jcmd" with the given text as its single argument, e.g. "VM.flags"; the caller
		// must close the returned stream.
		return runCommandChecked("jcmd", onOutOfMemoryError);
	}

	@Override
	public String getLocalAddress() throws IOException, ValidationException {
		// The start command's output is read and discarded so its stream is closed. The address
		// then comes from the agent properties and is null if the key is absent.
		drainStream(needsTempDump("ManagementAgent.start_local"));
		return getAgentProperties().getProperty("com.sun.management.jmxremote.localConnectorAddress");
	}

	@Override
	protected void dumpTo(@NotNull String path, boolean live) throws IOException {
		// "-live" limits the dump to live objects and "-all" includes every object; the output is
		// drained before returning.
		drainStream(runCommandChecked("dumpheap", path, live ? "-live" : "-all"));
	}

	@Override
	public void loadAgent(@NotNull String agentPath, String options) throws ProcessingException, CodeException, IOException {
		// Example: "/a/agent.jar" with options "x=1" gives "/a/agent.jar=x=1"; null options leave
		// the path unchanged.
		String agentOption = agentPath + (options != null ? "=" + options : "");
		try {
			sendLoad("instrument", false, agentOption);
		} catch (CodeException e) {
			// Every branch throws, so any nonzero load result ends in an exception. An init
			// failure stays a CodeException, while every other code becomes a ProcessingException.
			switch (e.getCode()) {
				case CODE_AGENT_JAR_NOT_FOUND:
					throw new ProcessingException("agent jar not found");
				case CODE_AGENT_INIT_FAILED:
					throw new CodeException("agent failed to initialize");
				case CODE_ADD_JAR_FAILED:
					throw new ProcessingException("unable to add jar to class path");
				case CODE_OUT_OF_MEMORY:
					throw new ProcessingException("out of memory");
				default:
					throw new ProcessingException("could not load agent " + e.getCode());
			}
		}
	}

	@Override
	public void loadAgentPath(@NotNull String agentLibraryAbsolutePath, String options) throws ProcessingException, CodeException, IOException {
		// The library is loaded by absolute path, and a nonzero code reaches the caller as the
		// unmapped CodeException from sendLoad.
		sendLoad(agentLibraryAbsolutePath, true, options);
	}

	/**
	 * Sends "load" with the library, "true" or "false" and the options, then reads only the first
	 * reply line. That line is either "return code: 100" (the 13-character prefix is stripped,
	 * giving 100) or a bare number, and zero means success. A missing line gives "no response", a
	 * non-number becomes a ProcessingException carrying the raw line, and any other code becomes a
	 * CodeException with that code. The reader, and with it the response stream, is closed in
	 * every case.
	 */
	private void sendLoad(@NotNull String agentLibrary, boolean isAbsolutePath, String options) throws ProcessingException, CodeException, IOException {
		String prefix = "return code: ";
		InputStream is = runCommand("load", agentLibrary, String.valueOf(isAbsolutePath), options);
		BufferedReader all = new BufferedReader(new InputStreamReader(is));
		try {
			String line = all.readLine();
			int code;
			try {
				if (line == null) {
					throw new ProcessingException("no response");
				}
				if (line.startsWith(prefix)) {
					code = Integer.parseInt(line.substring(prefix.length()));
				} else {
					code = Integer.parseInt(line);
				}
			} catch (NumberFormatException nfe) {
				throw new ProcessingException(line);
			}
			if (code != 0) {
				throw new CodeException("OnAttach failed", code);
			}
		} finally {
			try {
				all.close();
			} catch (IOException io) {
				// ignore
			}
		}
	}

	@Override
	@NotNull
	public Properties getAgentProperties() throws IOException {
		// The reply body is parsed in Properties format; close errors are ignored so they cannot
		// replace the result or an earlier exception.
		InputStream input = runCommandChecked("agentProperties");
		try {
			Properties props = new Properties();
			props.load(input);
			return props;
		} finally {
			try {
				input.close();
			} catch (Exception e) {
			}
		}
	}

	public InputStream inspectHeap() throws IOException {
		// The caller reads and closes the returned output.
		return runCommandChecked("inspectheap");
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// "-l" also requests lock information; the stream is returned unread.
		return runCommandChecked("threaddump", "-l");
	}

	@Override
	public void close() {
		// Runs connect, which in the socket and door providers drops the connection; any failure
		// is swallowed, so close never throws.
		try {
			connect();
		} catch (Exception e) {
		}
	}

	/**
	 * Always throws. A failed "load" becomes a ProcessingException, with the error text appended
	 * only if it is non-empty; any other command becomes an IOException.
	 */
	protected static void checkCommandFailure(String error, String[] arguments) throws ProcessingException, IOException {
		if (arguments[0].equals("load")) {
			throw new ProcessingException("failed to load agent library" + (error.isEmpty() ? "" : ": " + error));
		} else {
			throw new IOException("command failed: " + error);
		}
	}

	/**
	 * Reads one byte at a time up to the first newline or end of stream, so nothing past the
	 * status line is consumed. Example: "0\nOK" yields 0 and leaves "OK" for the caller. An empty
	 * or non-numeric line throws IOException.
	 */
	protected static int readStatusCode(InputStream response) throws IOException {
		StringBuilder buf = new StringBuilder();
		for (;;) {
			int ch = response.read();
			if (ch == -1 || (char) ch == '\n') {
				break;
			}
			buf.append((char) ch);
		}
		if (buf.length() == 0) {
			throw new IOException("status not found");
		}
		try {
			return Integer.parseInt(buf.toString());
		} catch (NumberFormatException e) {
			throw new IOException("status not found: " + buf);
		}
	}

	/**
	 * Lines are joined with single newlines, so a trailing line break is dropped; bytes are
	 * decoded with the platform default charset.
	 */
	protected static String readAllText(InputStream response) throws IOException {
		StringBuilder buf = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(response));
		String line;
		while ((line = reader.readLine()) != null) {
			if (buf.length() > 0) {
				buf.append('\n');
			}
			buf.append(line);
		}
		return buf.toString();
	}

	public Properties getSystemProperties() throws IOException {
		// Parses the "VM.system_properties" output in Properties format and closes the stream
		// whatever happens.
		InputStream is = needsTempDump("VM.system_properties");
		try {
			Properties props = new Properties();
			props.load(is);
			return props;
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

	public String getVmFlags() throws IOException {
		// The "VM.flags" output is copied whole and decoded as UTF-8.
		InputStream is = needsTempDump("VM.flags");
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Streams.copy(is, new DataOutputStream(baos));
			return baos.toString("UTF-8");
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

	protected static abstract class PipeInputStream extends InputStream {

		/**
		 * One-byte scratch buffer for read(); the synchronized methods keep concurrent readers
		 * from sharing it.
		 */
		private final byte[] buffer = new byte[1];

		/**
		 * Returns the number of bytes read or -1 at end; a result of 0 is also possible.
		 */
		protected abstract int readNative(@NotNull byte b[], int off, int len) throws IOException;

		@Override
		public synchronized int read() throws IOException {
			// Any result other than 1, including 0, is reported as end of stream.
			if (readNative(buffer, 0, 1) == 1) {
				return buffer[0] & 0xFF;
			} else {
				return -1;
			}
		}

		@Override
		public synchronized int read(@NotNull byte b[], int off, int len) throws IOException {
			// Same bounds contract as InputStream.read; a zero length returns 0 without calling
			// the native side.
			if (off < 0 || len < 0 || len > b.length - off) {
				throw new IndexOutOfBoundsException();
			}
			if (len == 0) {
				return 0;
			}
			return readNative(b, off, len);
		}
	}



	public static void drainStream(InputStream input) throws IOException {
		// Output is echoed to stderr when either the factory debug flag or this system property is
		// set.
		boolean debug = (AttachFactory.DEBUG || Boolean.getBoolean("jprofiler.debugHprofDump"));
		byte[] buffer = new byte[256];
		int read;
		try {
			do {
				// Reading stops on the first read returning 0 or -1, and the stream is closed even
				// if a read fails.
				read = input.read(buffer);
				if (debug && read > 0) {
					System.err.print(new String(buffer, 0, read, "UTF-8"));
				}
			} while (read > 0);
		} finally {
			input.close();
		}
	}

}
