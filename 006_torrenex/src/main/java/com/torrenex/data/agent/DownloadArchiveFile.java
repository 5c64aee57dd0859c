package com.torrenex.data.agent;

import com.healthmarketscience.rmiio.RemoteInputStream;
import com.healthmarketscience.rmiio.SimpleRemoteInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.rmi.server.Unreferenced;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The agent folder packed into a temporary file, each file under "agent/" as it lies in the install folder. The
 * file is deleted when no client holds the archive any more.
 */
public class DownloadArchiveFile implements ArchiveFile, Unreferenced {

	private final String name;
	private final File file;
	private final boolean ssl;

	/**
	 * The temporary file is made in the download directory, else in the system's temporary folder. A missing
	 * agent folder throws an IOException.
	 */
	public DownloadArchiveFile(ArchiveFileType fileType, File agentDirectory, boolean ssl, File downloadDirectory) throws IOException {
		this.name = "torrenex_agent" + fileType.getSuffix();
		this.ssl = ssl;
		List<Path> files;
		try (Stream<Path> paths = Files.walk(agentDirectory.toPath())) {
			files = paths.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		file = File.createTempFile("torrenex_agent", fileType.getSuffix(), downloadDirectory);
		file.deleteOnExit();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (Path path : files) {
				out.putNextEntry(new ZipEntry("agent/" + agentDirectory.toPath().relativize(path).toString().replace(File.separatorChar, '/')));
				Files.copy(path, out);
				out.closeEntry();
			}
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public long getSize() {
		return file.length();
	}

	@Override
	public boolean isSsl() {
		return ssl;
	}

	@Override
	public RemoteInputStream openStream() throws RemoteException, FileNotFoundException {
		return new SimpleRemoteInputStream(new BufferedInputStream(new FileInputStream(file))).export();
	}

	@Override
	public void unreferenced() {
		file.delete();
	}
}
