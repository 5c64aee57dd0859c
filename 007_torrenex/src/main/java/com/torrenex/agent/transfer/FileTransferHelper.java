package com.torrenex.agent.transfer;

import com.torrenex.agent.actions.StreamUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sends a file with a result: its content, or only its name when both sides share the file system (the
 * context's attribute "tempFileTransfer" is "true", as the temp file test found). An error message goes
 * instead of a missing file.
 */
public class FileTransferHelper {

	public enum TransferMode {
		/** The bytes of the file follow. */
		CONTENT,
		/** The name of the file follows; the receiver may move it. */
		FILENAME,
		/** The name of an uncompressed file, which the receiver stores compressed. */
		FILENAME_UNCOMPRESSED,
		/** No file, an error message follows. */
		ERROR
	}

	public static TransferMode sendFile(SerializationContext context, DataOutputStream out, String errorMessage, File file,
			boolean supportsRename) throws IOException {
		TransferMode mode;
		if (file == null || !file.isFile()) {
			mode = TransferMode.ERROR;
		} else if ("true".equals(context.getAttribute("tempFileTransfer"))) {
			mode = supportsRename ? TransferMode.FILENAME : TransferMode.FILENAME_UNCOMPRESSED;
		} else {
			mode = TransferMode.CONTENT;
		}
		out.writeByte(mode.ordinal());
		switch (mode) {
		case ERROR:
			out.writeUTF(errorMessage == null ? "no file" : errorMessage);
			break;
		case CONTENT:
			out.writeLong(file.length());
			InputStream in = new FileInputStream(file);
			try {
				StreamUtils.copy(in, out);
			} finally {
				in.close();
			}
			break;
		default:
			out.writeUTF(file.getAbsolutePath());
		}
		return mode;
	}

	/**
	 * Reads what sendFile wrote; a content larger than maxSize is skipped and received as an error.
	 */
	public static Received receiveFile(DataInputStream in, long maxSize) throws IOException {
		TransferMode mode = TransferMode.values()[in.readByte()];
		switch (mode) {
		case ERROR:
			return new Received(mode, null, in.readUTF());
		case CONTENT:
			long length = in.readLong();
			if (length > maxSize) {
				in.skipNBytes(length);
				return new Received(mode, null, "file of " + length + " bytes exceeds " + maxSize);
			}
			File file = File.createTempFile("transfer", ".tmp");
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				while (length > 0) {
					int n = in.read(buffer, 0, (int)Math.min(buffer.length, length));
					if (n < 0) {
						throw new IOException("file ends early");
					}
					out.write(buffer, 0, n);
					length -= n;
				}
			} finally {
				out.close();
			}
			return new Received(mode, file, null);
		default:
			return new Received(mode, new File(in.readUTF()), null);
		}
	}

	public static class Received {
		private final TransferMode mode;
		private final File file;
		private final String errorMessage;

		Received(TransferMode mode, File file, String errorMessage) {
			this.mode = mode;
			this.file = file;
			this.errorMessage = errorMessage;
		}

		public TransferMode getMode() {
			return mode;
		}

		public File getFile() {
			return file;
		}

		public String getErrorMessage() {
			return errorMessage;
		}
	}
}
