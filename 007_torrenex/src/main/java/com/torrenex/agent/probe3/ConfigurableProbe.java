/*
 * Base for probes that can be started and stopped for an owner, configured from XML and extended
 * by compiled scripts. The static helpers reach JDOM2 elements only through reflection, resolving
 * each Method or Constructor once, caching it in a static field and running under the class lock.
 * readScripts fills a map from script property name to compiled class name, which
 * findCompiledClassName and loadScript consult later; the remaining hooks return neutral defaults
 * for subclasses to override.
 */
package com.torrenex.agent.probe3;

import com.torrenex.agent.trigger.TriggerManager;
import com.torrenex.agent.xml.ConfigNode;
import com.torrenex.agent.util.ConfigKeys;
import com.torrenex.agent.util.Script;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ConfigurableProbe implements Cloneable {

	public abstract void start(Object owner);

	public abstract void stop(Object owner);

	/**
	 * Null until readScripts runs with non-null script names; afterwards it holds one entry per
	 * enabled script.
	 */
	private Map<String, String> scripts;

	private static Method getAttributeMethod;
	private static Method setAttributeMethod;
	private static Method getChildrenMethod;
	private static Method getNameMethod;
	private static Constructor<?> elementConstructor;
	private static Method addContentMethod;

	protected static synchronized String getAttributeValue(Object element, String key, String defaultValue) {
		if (getAttributeMethod == null) {
			try {
				// The method is resolved on the first element's class and reused, so later
				// elements must be instances of its declaring class, or invoke throws
				// IllegalArgumentException.
				getAttributeMethod = element.getClass().getMethod("getAttributeValue", String.class, String.class);
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			}
		}
		// Checked reflection failures are rethrown wrapped in RuntimeException, so callers need no
		// throws clause; the other helpers do the same.
		try {
			return (String) getAttributeMethod.invoke(element, key, defaultValue);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	protected static synchronized void setAttributeValue(Object element, String key, String value) {
		if (setAttributeMethod == null) {
			try {
				setAttributeMethod = element.getClass().getMethod("setAttribute", String.class, String.class);
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			}
		}
		try {
			setAttributeMethod.invoke(element, key, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	protected static synchronized void addContent(Object element, Object child) {
		if (addContentMethod == null) {
			try {
				// The parameter type is resolved by name, so JDOM2 is needed only at run time.
				addContentMethod = element.getClass().getMethod("addContent", Class.forName("org.jdom2.Content"));
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		try {
			addContentMethod.invoke(element, child);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	protected static synchronized List<Object> getChildrenNamed(Object element, String name) {
		if (getChildrenMethod == null) {
			try {
				getChildrenMethod = element.getClass().getMethod("getChildren", (Class[]) null);
				// getName is cached together with getChildren, resolved on the parent's class and
				// then called on each child.
				getNameMethod = element.getClass().getMethod("getName", (Class[]) null);
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			}
		}
		try {
			List<Object> result = new ArrayList<Object>();
			for (Object child : (List<Object>) getChildrenMethod.invoke(element, (Object[]) null)) {
				// Names match case-insensitively, e.g. asking for "script" also returns a child
				// named "Script".
				if (((String) getNameMethod.invoke(child, (Object[]) null)).equalsIgnoreCase(name)) {
					result.add(child);
				}
			}
			return result;
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	protected static synchronized Object createElement(String name) {
		if (elementConstructor == null) {
			try {
				// The one-argument Class.forName uses the class loader that defined this class.
				elementConstructor = Class.forName("org.jdom2.Element").getConstructor(String.class);
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		try {
			return elementConstructor.newInstance(name);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		}
	}

	public void readScripts(ConfigNode root) throws IOException {
		String[] scriptNames = getScriptNames();
		if (scriptNames != null) {
			// Each call replaces the map; a name is kept only if its element exists, has a child
			// named script whose enabled value is true (false when absent), and that child gives a
			// compiledClassName.
			this.scripts = new HashMap<String, String>();
			for (String name : scriptNames) {
				ConfigNode node = ConfigKeys.findElement(root, name, false);
				if (node != null) {
					ConfigNode scriptElement = ConfigKeys.findElement(node, "script", false);
					if ((scriptElement != null) && scriptElement.getBoolean("enabled", false)) {
						String compiledClassName = scriptElement.getString("compiledClassName");
						if (compiledClassName != null) {
							this.scripts.put(name, compiledClassName);
						}
					}
				}
			}
		}
	}

	protected final Script loadScript(String key) {
		String className = findCompiledClassName(key);
		if (className != null) {
			try {
				// Scripts load through the system class loader; any failure is printed to standard
				// error and null is returned, so callers must handle a missing script.
				return TriggerManager.newScript(className, ClassLoader.getSystemClassLoader());
			} catch (Throwable e) {
				System.err.println("Could not load script for probe property " + key);
				e.printStackTrace();
			}
		}

		return null;
	}

	protected final String findCompiledClassName(String key) {
		// Null both before readScripts has filled the map and when the key has no enabled script.
		return this.scripts != null ? this.scripts.get(key) : null;
	}

	public String[] getScriptNames() {
		// The default of null makes readScripts skip reading, so every script lookup returns null.
		return null;
	}

	public Class[] getParameterTypes(String key) {
		return null;
	}

	public String[] getExceptionNames(String key) {
		return null;
	}

	public Class getReturnType(String key) {
		return null;
	}

	public boolean isEnabled(String key) {
		return true;
	}

	public Object clone() {
		try {
			// Object.clone copies fields shallowly, so a clone shares the scripts map with the
			// original.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}
}
