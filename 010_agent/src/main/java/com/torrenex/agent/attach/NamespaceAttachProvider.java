package com.torrenex.agent.attach;

import com.torrenex.agent.dump.ValidationException;
import com.torrenex.agent.dump.posix.FileOwnership;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

class NamespaceAttachProvider extends SocketAttachProvider {

	NamespaceAttachProvider(int pid) throws ValidationException, IOException {
		super(pid, null); // attach dir is the default temp dir
	}

	@Override
	@NotNull
	protected File getJavaPidFile(PidInfo pidInfo) {
		File result;
		// look in the attach dir as seen through the target's root
		result = new File("/proc/" + pidInfo.pid + "/root/" + attachDir);
		if (!result.isDirectory()) {
			// without a separate namespace pid, fall back to the local attach dir
			if (pidInfo.pid == pidInfo.nsPid) {
				result = new File(attachDir);
			}
		}
		result = new File(result, ".java_pid" + pidInfo.nsPid);
		return result;
	}

	@Override
	protected int resolvePid(int hostPid) throws ValidationException {
		try {
			return FileOwnership.getNamespacePid(hostPid);
		} catch (IOException e) {
			throw new ValidationException("could not parse namespace");
		}
	}

}
