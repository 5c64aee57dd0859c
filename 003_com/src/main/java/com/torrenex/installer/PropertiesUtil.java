/*
 * Loads simple UTF-8 key=value files into installer variables and writes installer values back
 * into such files. readUtf8PropertiesFile is the shared parser: the import method feeds its result
 * to the Context, and the merge methods use it only to decide which keys the file already has.
 * Merging happens in two steps on the same file. Keys already present go to a
 * PropertiesReplaceAction, and absent keys are appended afterwards only when addMissing is set.
 * Line breaks in values are stored as backslash-n on write and turned back into real breaks on
 * read.
 */
package com.torrenex.installer;

import com.install4j.api.Util;
import com.install4j.api.context.Context;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.beans.actions.text.WriteTextFileAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PropertiesUtil {
	public static String[] utf8PropertiesFileToInstallerVariables(File file, Context context) throws IOException {
		Properties properties = readUtf8PropertiesFile(file);
		List<String> propertyNames = new ArrayList<String>();
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			String propertyName = (String) entry.getKey();
			propertyNames.add(propertyName);
			String propertyValue = (String) entry.getValue();
			// A value equal to true or false in any letter case is stored as a Boolean, so "TRUE"
			// becomes Boolean.TRUE; every other value stays a String.
			if ("true".equals(propertyValue.toLowerCase()) || "false".equals(propertyValue.toLowerCase())) {
				context.setVariable(propertyName, Boolean.valueOf(propertyValue));
			} else {
				context.setVariable(propertyName, propertyValue);
			}
		}
		// Returns the keys of the file, in the Properties iteration order rather than file order.
		return propertyNames.toArray(new String[propertyNames.size()]);
	}

	/**
	 * A hand-written line parser. Lines starting with # after trimming and lines with no '=' are
	 * skipped. The key is trimmed but the value is kept with its spaces. Only backslash-n is
	 * unescaped. For a repeated key the later line wins. For example, "  k = a\nb" gives key "k"
	 * and value " a" plus a line break plus "b".
	 */
	public static Properties readUtf8PropertiesFile(File file) throws IOException {
		Properties properties = new Properties();
		try (FileInputStream fis = new FileInputStream(file)) {
			BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.trim().startsWith("#")) {
					// The line is a comment
					continue;
				}
				int index = line.indexOf('=');
				if (index == -1) {
					// No equals sign found in the line
					continue;
				}
				String key = line.substring(0, index).trim();
				String value = line.substring(index + 1);
				value = decodeLineBreaks(value);
				properties.put(key, value);
			}
		}
		return properties;
	}

	/**
	 * Variables that are null in the Context are left out, and every other value is written as its
	 * toString().
	 */
	public static void mergeUtf8PropertiesFile(File file, boolean addMissing, Context context, String... propertyNames) throws IOException, UserCanceledException {
		Properties properties = new Properties();
		for (String propertyName : propertyNames) {
			Object value = context.getVariable(propertyName);
			if (value != null) {
				properties.put(propertyName, value.toString());
			}
		}
		mergeUtf8PropertiesFile(file, addMissing, context, properties);
	}

	public static void mergeUtf8PropertiesFile(File file, boolean addMissing, Context context, Properties properties) throws IOException, UserCanceledException {
		Properties oldProperties = readUtf8PropertiesFile(file);

		Properties missingProperties = new Properties();
		Properties replacedProperties = new Properties();
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			String propertyName = (String) entry.getKey();
			String propertyValue = (String) entry.getValue();
			// The decision depends only on whether the key exists in the file now, not on its
			// current value.
			if (!oldProperties.containsKey(propertyName)) {
				missingProperties.setProperty(propertyName, propertyValue);
			} else {
				replacedProperties.setProperty(propertyName, propertyValue);
			}
		}
		Util.logInfo(null, "replaced properties: " + replacedProperties);
		Util.logInfo(null, "missing properties: " + missingProperties);

		PropertiesReplaceAction replaceAction = new PropertiesReplaceAction(replacedProperties);
		replaceAction.setFiles(new File[] { file });
		replaceAction.setEscapeForPropertyFile(true);
		replaceAction.setEncoding("UTF-8");
		replaceAction.execute(context);

		// With addMissing false, new keys are only logged and the file keeps just the replaced
		// entries.
		if (missingProperties.size() > 0 && addMissing) {
			WriteTextFileAction appendAction = new WriteTextFileAction();
			appendAction.setFile(file);
			appendAction.setAppend(true);
			appendAction.setText(createPropertiesText(missingProperties));
			appendAction.setEncoding("UTF-8");
			appendAction.execute(context);
		}
	}

	private static String createPropertiesText(Properties missingProperties) {
		StringBuilder buffer = new StringBuilder();
		for (Map.Entry<Object, Object> entry : missingProperties.entrySet()) {
			// The line break goes before each entry, so the first appended entry starts on a fresh
			// line even if the file does not end with one.
			buffer.append("\n");
			String propertyName = (String) entry.getKey();
			String propertyValue = (String) entry.getValue();
			buffer.append(propertyName).append("=").append(encodeLineBreaks(propertyValue));
		}
		return buffer.toString();
	}

	// Turns each escaped backslash-n sequence into a real line break.
	private static String decodeLineBreaks(String string) {
		return string.replaceAll("\\\\n", "\n");
	}

	// Turns each real line break into an escaped backslash-n sequence.
	private static String encodeLineBreaks(String string) {
		// For example, "x" followed by a line break and then "y" is written as x\ny, which
		// decodeLineBreaks restores on the next read.
		return string.replaceAll("\\n", "\\\\n");
	}
}
