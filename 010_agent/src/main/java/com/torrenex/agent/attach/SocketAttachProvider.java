/*
 * Attaches through the target's .java_pid socket file. The constructor finds or triggers that
 * file, checks its permissions and probes one connection. After that, every command opens a new
 * socket, writes the version and four NUL-terminated arguments, and reads a status line.
 * Subclasses change where the pid and attach files live and which pid the target sees, and
 * DoorAttachProvider reuses the static response parser and attach-file helper. connect only clears
 * the socket path, so later commands fail with "already detached".
 */
package com.torrenex.agent.attach;

import com.torrenex.agent.dump.ProcessingException;
import com.torrenex.agent.dump.ValidationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;

class SocketAttachProvider extends AbstractAttachProvider {

	private static final Charset UTF_8 = Charset.forName("UTF-8");
	/**
	 * Resolved once, when the class loads, from the native temp directory.
	 */
	protected static final String tempDirPath = AttachNative.getDefaultTempDir().getAbsolutePath();
	private static final String PROTOCOL_VERSION = "1";
	/**
	 * Status the target returns when it rejects the protocol version written first.
	 */
	private static final int PROTOCOL_MISMATCH = 101;

	public SocketAttachProvider(int pid) throws ValidationException, IOException {
		this(pid, null);
	}

	/**
	 * resolvePid is called here, before any subclass constructor body runs. The probe connection
	 * is closed at once, and a failed close is an error.
	 */
	protected SocketAttachProvider(int pid, File attachDir) throws ValidationException, IOException {
		super(pid);
		if (attachDir == null) {
			this.attachDir = tempDirPath;
		} else {
			this.attachDir = attachDir.getAbsolutePath();
		}
		PidInfo pidInfo = new PidInfo(pid, resolvePid(pid));
		awaitAttachFile(pidInfo);
		AttachNative.posixCheckPermissions(attachFilePath);
		if (!AttachNative.posixClose(connectSocket())) {
			throw new IOException("could not close socket");
		}
	}

	protected final String attachDir;
	/**
	 * Set by awaitAttachFile and cleared by connect; volatile because execute reads it without
	 * taking the lock.
	 */
	private volatile String attachFilePath;

	/**
	 * The path is recorded before waiting so the timeout message can show it. If the file is
	 * missing, this creates an attach file, sends quit and polls like the door provider (up to 14
	 * polls with the 10000 ms default). The attach file is deleted in every outcome.
	 */
	private void awaitAttachFile(PidInfo pidInfo) throws IOException, ValidationException {
		File javaPidFile = getJavaPidFile(pidInfo);
		attachFilePath = javaPidFile.getPath();
		if (!javaPidFile.exists()) {
			File attachFile = createAttachFile(pidInfo).getCanonicalFile();
			try {
				AttachNative.posixSendQuit(pidInfo.pid);
				long waitTime = 0;
				long sleepStep = 0;
				do {
					sleepStep += 100;
					try {
						Thread.sleep(sleepStep);
					} catch (InterruptedException e) {
					}
					waitTime += sleepStep;
					if (waitTime > timeoutMillis / 2 && !javaPidFile.exists()) {
						AttachNative.posixSendQuit(pidInfo.pid);
					}
				} while (waitTime <= timeoutMillis && !javaPidFile.exists());
				if (!javaPidFile.exists()) {
					throw new ValidationException("could not open socket " + attachFilePath);
				}
			} finally {
				attachFile.delete();
			}
		}
	}

	/**
	 * Returns the host pid unchanged; NamespaceAttachProvider overrides this to return the pid as
	 * seen inside the target's namespace.
	 */
	protected int resolvePid(int hostPid) throws ValidationException {
		return hostPid;
	}

	@NotNull
	protected File getJavaPidFile(PidInfo pidInfo) {
		File result;
		result = new File(attachDir, ".java_pid" + pidInfo.pid);
		return result;
	}

	@Override
	public synchronized void connect() throws IOException {
		if (attachFilePath != null) {
			attachFilePath = null;
		}
	}

	@Override
	protected InputStream execute(String... args) throws ProcessingException, IOException {
		if (attachFilePath == null) {
			throw new IOException("already detached");
		}
		int socket = connectSocket();

		IOException writeException = null;
		try {
			writeArg(socket, PROTOCOL_VERSION);
			// Exactly four slots always follow the version, and missing or null arguments are sent
			// empty. Example: inspectheap becomes "1\0inspectheap\0\0\0\0".
			for (int i = 0; i < 4; i++) {
				if (i < args.length && args[i] != null) {
					writeArg(socket, args[i]);
				} else {
					writeArg(socket, "");
				}
			}
		} catch (IOException e) {
			// A write failure is only kept so that the target's status answer takes precedence; it
			// surfaces only if reading the status fails too.
			writeException = e;
		}
		return openResponseStream(socket, writeException, args);
	}

	@NotNull
	static SocketInputStream openResponseStream(int socket, IOException writeException, String[] arguments) throws IOException, ProcessingException {
		SocketInputStream response = new SocketInputStream(socket);
		int status;
		try {
			status = readStatusCode(response);
		} catch (IOException e) {
			response.close();
			if (writeException != null) {
				throw writeException;
			} else {
				throw e;
			}
		}
		if (status != 0) {
			// read diagnostic message 
			String failure;
			try {
				failure = readAllText(response);
			} finally {
				response.close();
			}
			if (status == PROTOCOL_MISMATCH) {
				throw new IOException("Protocol mismatch with target VM");
			}
			checkCommandFailure(failure, arguments);
		}
		return response;

	}

	private int connectSocket() throws IOException {
		int socket = AttachNative.posixConnectSocket(attachFilePath);
		if (socket < 0) {
			throw new IOException("could not connect to socket " + socket);
		}
		return socket;
	}

	static class SocketInputStream extends PipeInputStream {

		/**
		 * Becomes -1 once closed.
		 */
		private int fd;

		public SocketInputStream(int fd) {
			this.fd = fd;
		}

		@Override
		protected int readNative(@NotNull byte[] buffer, int offset, int length) throws IOException {
			int read = AttachNative.posixReadSocket(fd, buffer, offset, length);
			if (read < -1) {
				throw new IOException();
			}
			return read;
		}

		@Override
		public synchronized void close() throws IOException {
			// fd is reset before the native close, so a failed close is not retried and repeated
			// calls do nothing.
			if (fd != -1) {
				int oldFd = fd;
				fd = -1;
				if (!AttachNative.posixClose(oldFd)) {
					throw new IOException();
				}
			}
		}

	}

	protected File createAttachFile(PidInfo pidInfo) throws IOException {
		return createAttachFileIn(pidInfo, attachDir);
	}

	@NotNull
	static File createAttachFileIn(PidInfo pidInfo, String attachDir) throws IOException {
		String fn = ".attach_pid" + pidInfo.nsPid;
		File result = new File("/proc/" + pidInfo.pid + "/cwd/" + fn);
		try {
			result.createNewFile();
		} catch (IOException x) {
			String root;
			if (pidInfo.pid != pidInfo.nsPid) {
				root = "/proc/" + pidInfo.pid + "/root/" + attachDir;
			} else {
				root = attachDir;
			}
			result = new File(root, fn);
			result.createNewFile();
		}
		return result;
	}

	private void writeArg(int socket, String arg) throws IOException {
		// An empty argument writes only the terminator. Example: "dumpheap" writes 8 UTF-8 bytes
		// followed by one zero byte.
		if (arg.length() > 0) {
			if (!AttachNative.posixWriteSocket(socket, arg.getBytes(UTF_8), 0, arg.getBytes(UTF_8).length)) {
				throw new IOException();
			}
		}
		if (!AttachNative.posixWriteSocket(socket, new byte[1], 0, 1)) {
			throw new IOException();
		}
	}

	public static class PidInfo {

		/**
		 * The host pid is used for signals and /proc paths; nsPid is used in the .attach_pid and
		 * .java_pid file names.
		 */
		public final int pid;
		public final int nsPid;

		public PidInfo(int pid, int nsPid) {
			this.pid = pid;
			this.nsPid = nsPid;
		}
	}

}
