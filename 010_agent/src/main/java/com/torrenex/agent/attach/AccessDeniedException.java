/*
 * IOException raised when a native call reports that access to the target process was denied.
 */
package com.torrenex.agent.attach;

import java.io.IOException;

public class AccessDeniedException extends IOException {

    public AccessDeniedException(String s) {
        super(s);
    }

}
