package com.torrenex.f.a.logs;

import com.google.common.collect.Lists;
import com.healthmarketscience.rmiio.RemoteInputStream;
import com.healthmarketscience.rmiio.SimpleRemoteInputStream;

import org.apache.commons.io.input.Tailer;
import org.apache.commons.io.input.TailerListenerAdapter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.Unreferenced;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Buffers lines appended to a file until the client fetches them. Tailing stops once RMI reports
 * that no remote client holds a reference.
 */
public class LogTailer extends TailerListenerAdapter implements RemoteLogTailer, Unreferenced {

	private static final int MAX_LINES = 15000;
	private CountDownLatch started;
	private final ArrayList<String> lines;
	private final Tailer tailer;
	private boolean resetPending;

	public LogTailer(String path) {
		// Starts true so the first batch always asks the client to start fresh.
		resetPending = true;
		started = new CountDownLatch(1);
		lines = Lists.newArrayListWithExpectedSize(MAX_LINES / 5);
		File file = new File(path);
		try {
			// If the canonical form cannot be resolved, the path is used as given.
			file = file.getCanonicalFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		tailer = new Tailer(file, this, 2000L, false);
		// The tailer reports the end of the file only after it has read lines from it: an empty or
		// missing file has nothing to read first.
		if (file.length() == 0) {
			endOfFileReached();
		}
		new Thread(tailer, "log-tailer").start();
		// wait until the tailer reports that it has started
		try {
			// The constructor blocks until endOfFileReached is called. init does not release it.
			started.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public LogBatch fetchLines() throws RemoteException {
		// Copying and clearing under one lock means a line added concurrently lands in exactly one
		// batch.
		synchronized (lines) {
			ArrayList<String> newList = new ArrayList<String>(lines);
			boolean reset = resetPending;
			lines.clear();
			resetPending = false;
			return new LogBatch(newList, reset);
		}
	}

	@Override
	public void unreferenced() {
		// RMI calls this when the last remote reference is dropped.
		stopTailing();
	}

	@Override
	public void stopTailing() {
		tailer.stop();
	}

	@Override
	public RemoteInputStream openStream() throws RemoteException, FileNotFoundException {
		FileInputStream input = new FileInputStream(tailer.getFile());
		SimpleRemoteInputStream result = new SimpleRemoteInputStream(new BufferedInputStream(input));
		return result.export();
	}

	@Override
	public File getFile() {
		return tailer.getFile();
	}

	@Override
	public long getSize() throws RemoteException {
		return tailer.getFile().length();
	}

	@Override
	public void init(Tailer tailer) {
	}

	@Override
	public void handle(String line) {
		synchronized (lines) {
			// drop the oldest third when the buffer is full
			if (lines.size() >= MAX_LINES)
				lines.subList(0, MAX_LINES / 3).clear();
			lines.add(line);
		}
	}

	@Override
	public void fileRotated() {
		synchronized (lines) {
			lines.clear();
			// Discards buffered lines and flags a reset, so the next batch tells the client to
			// drop what it already shows.
			resetPending = true;
		}
	}

	@Override
	public void endOfFileReached() {
		started.countDown();
	}

	@Override
	public void handle(Exception ex) {
		ex.printStackTrace();
	}

}
