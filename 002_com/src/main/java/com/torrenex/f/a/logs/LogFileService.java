/*
 * Lists the files written by a log source's log4j file appender and opens tailers on them for
 * remote clients. listLogFiles records each file it finds in the sources map, and openLog refuses
 * any path not recorded there, so a path must be listed before it can be opened. The access level
 * given at construction must also reach the level of the source that listed the path.
 */
package com.torrenex.f.a.logs;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Longs;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.rmi.api.LogServer;

import java.io.File;
import java.io.FilenameFilter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

public class LogFileService {

	/**
	 * Maps each listed file path to the source that listed it; only addLogFiles fills it, and
	 * listing the same path again replaces its entry.
	 */
	private Map<String, LogSource> sources = Maps.newHashMap();
	private LogServer server;
	private AccessLevel accessLevel;
	
	public LogFileService(LogServer server, AccessLevel accessLevel) {
		this.server = server;
		this.accessLevel = accessLevel;
	}
	
	public RemoteLogTailer openLog(String path) throws RemoteException {
		if (!sources.containsKey(path)){
			throw new SecurityException("Not allowed to read " + path);
		}
		AccessLevel sourcesAccessLevel = sources.get(path).getAccessLevel();
		if (!accessLevel.isAtLeast(sourcesAccessLevel)){
			throw new SecurityException("The access level \"" + sourcesAccessLevel.toString() + "\" is required to view this log file.");
		}
		// The LogTailer constructor waits until its reader reports the end of the file, so this
		// returns only after the existing content has been read.
		return server.exportRemote(new LogTailer(path));
	}

	public List<LogFile> listLogFiles(LogSource logFileSource) throws RemoteException {
		List<LogFile> result = Lists.newArrayList();
		// Appenders are visited in the logger's order, and the loop stops at the first file
		// appender that yields a result; an appender whose file does not exist adds nothing, so
		// the next one is tried.
		Enumeration appenders = getLogger(logFileSource).getAllAppenders();
		while(appenders.hasMoreElements()){
			Appender appender = (Appender) appenders.nextElement();
			if (appender instanceof FileAppender){
				FileAppender fileAppender = (FileAppender) appender;
				addLogFiles(fileAppender.getFile(), result, logFileSource);
				if (!result.isEmpty()){
					break;
				}
			}
		}
		return result;
	}

	private Logger getLogger(LogSource logFileSource) {
		String loggerName = logFileSource.getLoggerName();
		if (loggerName == null){
			return Logger.getRootLogger();
		}else{
			return Logger.getLogger(loggerName);
		}
	}
	
	/**
	 * The current file comes first, then rolled files newest first: for "app.log" with "app.log.1"
	 * and "app.log.2" beside it, the list is app.log, then whichever of the other two was modified
	 * later.
	 */
	private void addLogFiles(String pathname, List<LogFile> result, final LogSource logFileSource) {
		final File somePath = new File(pathname);
		if (!somePath.exists()){
			return;
		}
		result.add(new LogFile(pathname, somePath.length(), new Date(somePath.lastModified()), true));
		// rolled-over files share the current file's name as prefix
		File[] listFiles = somePath.getAbsoluteFile().getParentFile().listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File fileDir, String fileName) {
				return fileName.startsWith(somePath.getName()) && !fileName.equals(somePath.getName());
			}
		});
		if (listFiles != null){
			for (File file : sortByModified(listFiles)) {
				result.add(new LogFile(file.getPath(), file.length(), new Date(file.lastModified()), false));
			}
		}
		for (LogFile logFile : result) {
			sources.put(logFile.getPath(), logFileSource);
		}
	}

	// newest file first
	private List<File> sortByModified(File[] files) {
		ArrayList<File> fileList = Lists.newArrayList(Arrays.asList(files));
		Collections.sort(fileList, new Comparator<File>(){

			@Override
			public int compare(File o1, File o2) {
				return Longs.compare(o2.lastModified(), o1.lastModified());
			}
		});
		return fileList;
	} 

}
