/*
 * Binds the native attach functions and wraps them in Java helpers that turn Files and Strings
 * into byte arrays and failure codes into IOExceptions. The functions are grouped by platform:
 * Windows process and pipe calls, POSIX signal, permission and socket calls, BSD attach-file
 * creation, and Solaris doors. The static initializer runs the factory callback and registers the
 * natives before any of them can be used.
 */
package com.torrenex.agent.attach;

import com.torrenex.agent.base.NativeAgentMethods;
import com.torrenex.agent.base.util.JavaVersion;
import com.torrenex.agent.base.util.Streams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AttachNative {

	static {
		try {
			// The callback runs before registration. Any Throwable from either step is only
			// printed, so the class still loads and native calls made afterwards can fail.
			AttachFactory.runCallback();
			NativeAgentMethods.register(AttachNative.class, 15);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/* start monitored */
	public static native ByteBuffer attachMonitored0(byte[] libPath, byte[] address, int pid, ByteBuffer handle);

	public static ByteBuffer attachMonitored(File libPath, String address, int pid, ByteBuffer handle) {
		return attachMonitored0(JavaVersion.readBytes(libPath, true), Streams.stringToBytes(address, true), pid, handle);
	}

	public static native void detachMonitored0(ByteBuffer agentHandle);

	private static native byte[] getDefaultTempDir0();

	public static File getDefaultTempDir() {
		// Converts the native temp-dir bytes to a File; SocketAttachProvider uses its absolute
		// path as the default attach directory.
		return new File(JavaVersion.toPath(getDefaultTempDir0()));
	}

	/* end monitored */
	/* start windows */
	public static native void winCloseHandle(long handle);

	public static native boolean winConnectPipe(long handle);

	public static native byte[] winGetCode();

	private static native long winOpenProcess0(int pid) throws IOException;

	private static native long winCreatePipe0(byte[] name);

	private static native int winReadPipe0(long handle, byte[] buffer, int offset, int length);

	private static native byte[] winGetData0(byte[] exePath, byte[][] args);

	private static native int winEnqueue0(long handle, byte[] param, byte[] data);

	private static native boolean winIs64Bit0(int pid, long hProcess) throws IOException;

	private static native boolean winIsDllLoaded0(int pid, byte[] dllName) throws IOException;

	private static native int winProcessIdToSessionId0(int pid) throws IOException;

	public static int winGetSessionId(int pid) throws IOException {
		try {
			// The Windows wrappers pass native IOExceptions through toAccessDenied, so callers can
			// catch a refused access separately.
			return winProcessIdToSessionId0(pid);
		} catch (IOException e) {
			throw toAccessDenied(e);
		}
	}

	public static long winOpenProcess(int pid) throws IOException {
		try {
			return winOpenProcess0(pid);
		} catch (IOException e) {
			throw toAccessDenied(e);
		}
	}

	private static IOException toAccessDenied(IOException e) {
		// Only the message is checked. A null message, or one without "access denied", returns the
		// original exception; the replacement keeps the message but not the cause or stack trace.
		if (e.getMessage() != null && e.getMessage().contains("access denied")) {
			return new AccessDeniedException(e.getMessage());
		} else {
			return e;
		}
	}

	public static boolean winIs64BitHandle(long handle, int pid) throws IOException {
		try {
			return winIs64Bit0(pid, handle);
		} catch (IOException e) {
			throw toAccessDenied(e);
		}
	}

	public static boolean winIs64BitProcess(int pid) throws IOException {
		try {
			// Passes 0 in place of an open process handle.
			return winIs64Bit0(pid, 0);
		} catch (IOException e) {
			throw toAccessDenied(e);
		}
	}


	public static boolean winIsDllLoaded(int pid, String dllName) throws IOException {
		try {
			return winIsDllLoaded0(pid, Streams.stringToBytes(dllName, false));
		} catch (IOException e) {
			throw toAccessDenied(e);
		}
	}

	public static int winReadPipe(long handle, byte[] buffer, int offset, int length) throws IOException {
		int read = winReadPipe0(handle, buffer, offset, length);
		// -1 (end of data) and all non-negative counts are returned as they are; only values below
		// -1 are errors.
		if (read < -1) {
			throw new IOException("could not read pipe");
		}
		return read;
	}

	public static byte[] winGetData(String exePath, String[] args) {
		return winGetData0(Streams.stringToBytes(exePath, false), Streams.stringsToBytes(args, false));
	}

	public static void winEnqueue(long handle, byte[] param, byte[] data) throws IOException {
		int code = winEnqueue0(handle, param, data);
		// Any nonzero native result is an error, and its code goes into the message.
		if (code != 0) {
			throw new IOException("could not enqueue command (code " + code + ")");
		}
	}

	public static long winCreatePipe(String param) {
		return winCreatePipe0(Streams.stringToBytes(param, false));
	}

	/* end windows */
	/* start posix */

	private static native boolean posixSendQuitTo0(int pid);

	private static native int posixCheckPermissions0(byte[] file);

	private static native int posixConnectSocket0(byte[] file);

	public static native boolean posixClose(int s);

	public static native int posixReadSocket(int s, byte[] buffer, int offset, int length);

	public static native boolean posixWriteSocket(int s, byte[] buffer, int offset, int length);

	public static void posixSendQuit(int pid) throws IOException {
		// A false result from the native send becomes an IOException naming the pid.
		if (!posixSendQuitTo0(pid)) {
			throw new IOException("could not send quit to " + pid);
		}
	}

	public static void posixCheckPermissions(String file1) throws IOException {
		File file = new File(file1);
		// A missing file gives FileNotFoundException before the native check runs; a nonzero
		// native result gives an IOException carrying that code.
		if (!file.exists()) {
			throw new FileNotFoundException("not found: " + file1);
		}
		int result = posixCheckPermissions0(Streams.stringToBytes(file1, false));
		if (result != 0) {
			throw new IOException("permission error " + result);
		}
	}

	public static int posixConnectSocket(String path) {
		// Returns the native socket descriptor; callers treat negative values as failure.
		return posixConnectSocket0(Streams.stringToBytes(path, false));
	}

	/* end posix */
	/* start bsd */

	private static native boolean bsdCreateAttachFile0(byte[] path);

	public static boolean bsdCreateAttachFile(File file) {
		// False means the file was not created; BsdAttachProvider turns that into an IOException.
		return bsdCreateAttachFile0(JavaVersion.readBytes(file, false));
	}

	/* end bsd */
	/* start solaris */

	private static native int solarisOpenDoor0(byte[] name);

	public static native int solarisEnqueue0(int door, byte[] item);

	public static int solarisOpenDoor(String attachDirPath) throws IOException {
		int result = solarisOpenDoor0(Streams.stringToBytes(attachDirPath, false));
		// Negative results other than -2 throw. -2 is returned, and DoorAttachProvider treats any
		// negative value as "not open yet" and retries.
		if (result < 0 && result != -2) {
			throw new IOException("could not open door " + attachDirPath + ", " + result);
		}
		return result;
	}

	/* end solaris */

}
