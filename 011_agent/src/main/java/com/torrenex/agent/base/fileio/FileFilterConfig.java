/*
 * Configuration holding one script slot named fileFilter, whose StringFilter object is fetched
 * through getRef. The script-description methods define that slot: it takes a ContextStore named
 * scriptContext and a String named path, and its field class is StringFilter.
 */
package com.torrenex.agent.base.fileio;

import com.torrenex.agent.base.callback.StringFilter;
import com.torrenex.agent.base.probe.ContextStore;
import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;

public class FileFilterConfig extends ClassNames {

	public static final String FILE_FILTER = "fileFilter";

	public StringFilter getFileFilter() {
		return (StringFilter)getRef(FILE_FILTER);
	}

	@Override
	public void detach(Object context) {
	}

	@Override
	public void load(ConfigNode configNode) throws IOException {
		super.load(configNode);
	}

	@Override
	public void attach(Object context) {
	}

	/**
	 * Any two instances of this exact class compare equal, and hashCode returns a constant to
	 * match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return 0;
	}
	
    @Override
    public String[] getScriptNames() {
        return new String[] { FILE_FILTER };
    }

    @Override
    public String[] getParamTypes(String name) {
        // The name argument is ignored because fileFilter is the only script.
        return new String[] { ContextStore.class.getName(), String.class.getName() };
    }

    @Override
    public String[] getParamNames(String name) {
        return new String[] { "scriptContext", "path" };
    }

    @Override
    public Class getFieldType(String name) {
        return boolean.class;
    }

    @Override
    public Class getFieldClass(String name) {
        return StringFilter.class;
    }
}
