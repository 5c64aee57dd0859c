/*
 * Socket provider variant that creates .attach_pid<pid> with plain createNewFile in the attach
 * directory, which here is the default temp directory; a file that already exists is returned as
 * is.
 */
package com.torrenex.agent.attach;

import com.torrenex.agent.dump.ValidationException;

import java.io.File;
import java.io.IOException;

class CwdAttachProvider extends SocketAttachProvider {

    CwdAttachProvider(int pid) throws ValidationException, IOException {
        super(pid);
    }

    @Override
    protected File createAttachFile(PidInfo pidInfo) throws IOException {
        File result = new File(attachDir, ".attach_pid" + pidInfo.nsPid);
        result.createNewFile();
        return result;
    }

}
