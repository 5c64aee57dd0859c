/*
 * Obtains two byte arrays, response and agentCode, for attaching to a Windows process. When the
 * bitness matches, they come from the native library in this process; when it differs, they come
 * from a helper executable of the other bitness. The helper speaks over stdin and stdout using
 * 4-byte little-endian lengths. It receives the command, the argument count and each argument,
 * returns the two arrays in that order, and must then exit with 0.
 */
package com.torrenex.agent.attach;

import com.torrenex.agent.base.util.Streams;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class WinAttachProvider {

	/**
	 * Any value other than "32", including a missing property, counts as 64-bit.
	 */
	public static final boolean IS_32_BIT = "32".equals(System.getProperty("sun.arch.data.model"));
	public static final boolean IS_64_BIT = !IS_32_BIT;

	final byte[] response;
	final byte[] agentCode;

	public static WinAttachProvider attach(String cmd, String[] args, boolean is64Bit) throws IOException {
		if (is64Bit == IS_64_BIT) {
			return new WinAttachProvider(cmd, args);
		} else {
			// True selects the alternate lib directory set through AttachFactory.setLibDirs.
			File libDir = AttachFactory.getLibDir(is64Bit);
			if (libDir == null) {
				throw new IOException("UNEXPECTED: could not find native lib dir to attach to process with different bitness");
			}
			// target is 32bit and we are 64bit, or vice versa
			return new WinAttachProvider(cmd, args, new File(libDir, "jpwinattach.exe"));
		}
	}

	private WinAttachProvider(String command, String[] args) {
		response = AttachNative.winGetData(command, args);
		agentCode = AttachNative.winGetCode();
	}

	private WinAttachProvider(String command, String[] args, File attachDll) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(attachDll.getAbsolutePath());
		// The helper's stderr is discarded, so only stdout carries data.
		pb.redirectError(ProcessBuilder.Redirect.DISCARD);
		Process process = pb.start();
		boolean finished = false;
		try {
			OutputStream stdIn = process.getOutputStream();
			writeString(stdIn, command);
			writeInt(stdIn, args.length);
			for (String arg : args) {
				writeString(stdIn, arg);
			}
			stdIn.flush();
			DataInputStream stdOut = new DataInputStream(process.getInputStream());
			try {
				response = readBytes(stdOut);
				agentCode = readBytes(stdOut);
			} catch (IOException e) {
				// If the helper has already exited, its exit code is printed to stdout before
				// rethrowing; a still-running helper raises IllegalThreadStateException, which is
				// ignored.
				try {
					System.out.println(process.exitValue());
				} catch (IllegalThreadStateException ignored) {
					// helper has not exited yet
				}
				throw e;
			}
			try {
				// Waits only after both arrays are read. finished marks a reaped process, so the
				// finally block destroys the helper only after an earlier failure.
				int wait = process.waitFor();
				finished = true;
				if (wait != 0) {
					throw new IOException("jpwinattach returned " + wait);
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		} finally {
			closeQuietly(process.getOutputStream());
			closeQuietly(process.getInputStream());
			closeQuietly(process.getErrorStream());
			if (!finished) {
				process.destroy();
			}
		}
	}

	private static void closeQuietly(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException ignored) {
			// nothing to do
		}
	}

	private static byte[] readBytes(DataInputStream stdOut) throws IOException {
		// The 4-byte length prefix sizes the array, and readFully throws EOFException if the
		// helper sends fewer bytes.
		int length = readInt(stdOut);
		byte[] result = new byte[length];
		stdOut.readFully(result);
		return result;
	}

	private static void writeString(OutputStream stdIn, String cmd) throws IOException {
		byte[] utf8 = Streams.stringToBytes(cmd, false);
		writeInt(stdIn, utf8.length);
		stdIn.write(utf8);
	}

	private static void writeInt(OutputStream stdIn, int value) throws IOException {
		// Example: 5 is written as the bytes 05 00 00 00.
		ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(0, value);
		stdIn.write(buffer.array());
	}

	private static int readInt(DataInputStream stdOut) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
		stdOut.readFully(buffer.array());
		return buffer.getInt(0);
	}

}
