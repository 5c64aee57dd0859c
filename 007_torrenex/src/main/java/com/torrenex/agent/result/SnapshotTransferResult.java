/*
 * Base for results that carry a snapshot file. write hands the file or the error message to
 * FileTransferHelper and deletes the local file when its contents went over the stream. read
 * receives a file and records "did not receive file" when none arrived. moveFile later relocates
 * the received file, renaming it when it can and copying otherwise, and then points file at the
 * new location.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.transfer.FileTransferHelper;
import com.torrenex.agent.transfer.SerializationContext;
import com.torrenex.agent.util.IoUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public abstract class SnapshotTransferResult extends TransferResult implements FileReceivable
{
	protected File file;
	protected String errorMessage;
	private boolean compressed;

	public String getErrorMessage()
	{
		return errorMessage;
	}

	@Override
	public void write(final SerializationContext serializationContext, final DataOutputStream dataOutputStream) throws IOException
	{
		final FileTransferHelper.TransferMode mode = FileTransferHelper.sendFile(serializationContext, dataOutputStream, errorMessage, file, supportsRename());
		// Only CONTENT mode deletes; in the other modes the local file is left in place.
		if (mode == FileTransferHelper.TransferMode.CONTENT)
			file.delete();
	}

	@Override
	public void read(final SerializationContext serializationContext, final DataInputStream dataInputStream) throws IOException
	{
		final FileTransferHelper.Received received = FileTransferHelper.receiveFile(dataInputStream, maxSize);
		errorMessage = received.getErrorMessage();
		file = received.getFile();
		if (file == null)
			errorMessage = "did not receive file";
		// The flag is true only for FILENAME_UNCOMPRESSED mode; in that case moveFile never
		// renames and always copies through IoUtil.copyFile with this flag.
		compressed = received.getMode() == FileTransferHelper.TransferMode.FILENAME_UNCOMPRESSED;
	}

	@Override
	public void moveFile(final File toFile) throws IOException
	{
		if (file != null)
		{
			// renameTo can fail, for instance across file systems, so a failed rename falls back
			// to copy plus delete of the source.
			final boolean renamed = !compressed && file.renameTo(toFile);
			if (!renamed)
			{
				IoUtil.copyFile(file, toFile, compressed);
				file.delete();
			}
			file = toFile;
		}
	}

	/**
	 * Subclasses may return false; the value is passed to FileTransferHelper.sendFile.
	 */
	protected boolean supportsRename()
	{
		return true;
	}

	@Override
	public String toString()
	{
		return "SnapshotTransferResult{" +
				"file=" + file +
				", errorMessage='" + errorMessage + '\'' +
				"} " + super.toString();
	}
}
