/*
 * Talks to the target through a Solaris door. The constructor opens tempdir/.java_pid<pid>; if
 * that fails, it creates an attach file, signals the target and polls until the door opens. Each
 * command is enqueued on the door, and the returned descriptor is read with the socket provider's
 * response parser. connect closes the door, after which every command fails.
 */
package com.torrenex.agent.attach;

import com.torrenex.agent.base.util.Streams;
import com.torrenex.agent.dump.ProcessingException;
import com.torrenex.agent.dump.ValidationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

class DoorAttachProvider extends AbstractAttachProvider {

	private int doorFd;

	public DoorAttachProvider(int pid) throws IOException, ValidationException {
		super(pid);
		doorFd = openDoor(pid);
		if (doorFd < 0) {
			File attachFile = SocketAttachProvider.createAttachFileIn(new SocketAttachProvider.PidInfo(pid, pid), SocketAttachProvider.tempDirPath);
			try {
				AttachNative.posixSendQuit(pid);
				long sleepStep = 0;
				long waitTime = 0;
				do {
					sleepStep += 100;
					try {
						Thread.sleep(sleepStep);
					} catch (InterruptedException e) {
					}
					doorFd = openDoor(pid);
					waitTime += sleepStep;
					// With the 10000 ms default, sleeps grow 100, 200, 300 ms and so on. waitTime
					// reaches 5500 on the 10th poll, from which quit is resent, and 10500 on the
					// 14th poll, which ends the loop.
					if (waitTime > timeoutMillis / 2 && doorFd < 0) {
						AttachNative.posixSendQuit(pid);
					}
				} while (waitTime <= timeoutMillis && doorFd < 0);
				if (doorFd < 0) {
					throw new ValidationException("unable to open door for " + attachFile);
				}
			} finally {
				attachFile.delete();
			}
		}
	}

	private static int openDoor(int pid) throws IOException {
		File file = new File(SocketAttachProvider.tempDirPath, ".java_pid" + pid);
		String path = file.getAbsolutePath();
		int result;
		result = AttachNative.solarisOpenDoor(path);
		if (result >= 0) {
			try {
				AttachNative.posixCheckPermissions(path);
			} catch (IOException e) {
				// The descriptor is closed before rethrowing, so a failed permission check leaves
				// nothing open.
				AttachNative.posixClose(result);
				throw e;
			}
		}
		return result;
	}

	@Override
	public synchronized void connect() throws IOException {
		if (doorFd != -1) {
			AttachNative.posixClose(doorFd);
			doorFd = -1;
		}
	}

	@Override
	protected InputStream execute(String... args) throws ProcessingException, IOException {
		int socket;
		synchronized (this) {
			// The descriptor is read under the lock, but the command itself is sent outside it.
			if (doorFd == -1) {
				throw new IOException("Detached from target VM");
			}
			socket = doorFd;
		}
		return SocketAttachProvider.openResponseStream(enqueueCommand(socket, args), null, args);
	}

	private int enqueueCommand(int door, String... args) throws IOException {
		StringBuilder commandBuf = new StringBuilder();
		// Example: dumpheap /x -live is encoded as "1\0dumpheap\0/x\0-live\0". Unlike the socket
		// provider, missing arguments are not padded.
		commandBuf.append("1").append('\0');
		for (String arg : args) {
			commandBuf.append(arg).append('\0');
		}
		int result = AttachNative.solarisEnqueue0(door, Streams.encode(commandBuf.toString()));
		if (result < 0) {
			throw new IOException("could not enqueue command " + result);
		}
		return result;
	}

}
