package com.torrenex.agent.base.probe2;

import com.torrenex.agent.base.change.ChangeKind;
import com.torrenex.agent.base.session.SessionLoader;
import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings of one probe: read from the probe's element of the agent config (load) and from and into a
 * settings map (readFrom, writeTo), with the probe's scripts. Each script is declared by name with its
 * parameters, result type and the interface that its compiled class implements; the config element names
 * the compiled script class under the script's name.
 */
public class ClassNames {

	private final Map<String, String> scriptClasses = new HashMap<String, String>();
	private final Map<String, Object> scripts = new HashMap<String, Object>();

	/**
	 * The package of a qualified class name, "" for the default package.
	 */
	public static String packageOf(String className) {
		int dot = className.lastIndexOf('.');
		return dot < 0 ? "" : className.substring(0, dot);
	}

	public static String toInternalName(String className) {
		return className.replace('.', '/');
	}

	public void load(ConfigNode config) throws IOException {
		scriptClasses.clear();
		scripts.clear();
		for (String name : getScriptNames()) {
			String scriptClass = config.getAttribute(name);
			if (scriptClass != null && !scriptClass.isEmpty()) {
				scriptClasses.put(name, scriptClass);
			}
		}
	}

	public void readFrom(Object settings) {
	}

	public void writeTo(Object settings) {
	}

	/**
	 * The compiled script of that name, null if none is set or it can't be compiled.
	 */
	public synchronized Object getRef(String name) {
		Object script = scripts.get(name);
		String scriptClass = scriptClasses.get(name);
		if (script == null && scriptClass != null && isSet(name)) {
			try {
				script = SessionLoader.instantiate(scriptClass, ClassLoader.getSystemClassLoader());
				scripts.put(name, script);
			} catch (Throwable t) {
				ProbeRegistry.handleThrowable(t);
			}
		}
		return script;
	}

	/**
	 * The compiled class names that the config element names for that script; none if it names none.
	 */
	protected String[] getArrayValues(String name) {
		String scriptClass = scriptClasses.get(name);
		return scriptClass == null ? new String[0] : new String[] {scriptClass};
	}

	public String[] getScriptNames() {
		return new String[0];
	}

	public String[] getParamTypes(String name) {
		return new String[0];
	}

	public String[] getParamNames(String name) {
		return new String[0];
	}

	public Class getFieldType(String name) {
		return Object.class;
	}

	public Class getFieldClass(String name) {
		return null;
	}

	public boolean isSet(String name) {
		return scriptClasses.containsKey(name);
	}

	/**
	 * Called while the probe's script context is in use, and after.
	 */
	public void attach(Object context) {
	}

	public void detach(Object context) {
	}

	public EnumSet<ChangeKind> changesFrom(ClassNames other) {
		return equals(other) ? EnumSet.noneOf(ChangeKind.class) : EnumSet.of(ChangeKind.CORE);
	}

	/**
	 * Reads a value from a settings map; the default if it is absent.
	 */
	protected static String getString(Object settings, String key, String defaultValue) {
		Object value = ((Map<?, ?>) settings).get(key);
		return value == null ? defaultValue : value.toString();
	}

	protected static boolean getBoolean(Object settings, String key, boolean defaultValue) {
		return Boolean.parseBoolean(getString(settings, key, String.valueOf(defaultValue)));
	}

	/**
	 * Writes a value into a settings map; a default value is left out.
	 */
	@SuppressWarnings("unchecked")
	protected static void putString(Object settings, String key, String value, String defaultValue) {
		Map<String, String> map = (Map<String, String>) settings;
		if (value == null || value.equals(defaultValue)) {
			map.remove(key);
		} else {
			map.put(key, value);
		}
	}

	protected static void putBoolean(Object settings, String key, boolean value, boolean defaultValue) {
		putString(settings, key, String.valueOf(value), String.valueOf(defaultValue));
	}
}
