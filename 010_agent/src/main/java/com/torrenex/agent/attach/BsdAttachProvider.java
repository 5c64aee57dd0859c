/*
 * Socket provider variant that creates the .attach_pid file in the attach directory through a
 * native call instead of the /proc cwd path; a false result raises IOException.
 */
package com.torrenex.agent.attach;

import com.torrenex.agent.dump.ValidationException;

import java.io.File;
import java.io.IOException;

class BsdAttachProvider extends SocketAttachProvider {

	BsdAttachProvider(int pid, File attachDir) throws ValidationException, IOException {
		super(pid, attachDir);
	}

	@Override
	protected File createAttachFile(PidInfo pidInfo) throws IOException {
		File result = new File(attachDir, ".attach_pid" + pidInfo.nsPid);
		if (!AttachNative.bsdCreateAttachFile(result)) {
			throw new IOException("could not create " + result);
		}
		return result;
	}

}
