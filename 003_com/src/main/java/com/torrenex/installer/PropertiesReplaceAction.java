package com.torrenex.installer;

import com.install4j.api.context.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Rewrites properties files in place: the value of each line whose key it holds is replaced, and every other
 * line and comment is kept. Lines are read as PropertiesUtil reads them.
 */
public class PropertiesReplaceAction {
	private final Properties properties;
	private File[] files = new File[0];
	private boolean escapeForPropertyFile;
	private String encoding;

	public PropertiesReplaceAction(Properties properties) {
		this.properties = properties;
	}

	public void setFiles(File[] files) {
		this.files = files;
	}

	// Writes line breaks in values as backslash-n, the form that PropertiesUtil reads back.
	public void setEscapeForPropertyFile(boolean escapeForPropertyFile) {
		this.escapeForPropertyFile = escapeForPropertyFile;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public boolean execute(Context context) throws IOException {
		Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
		for (File file : files) {
			String[] lines = new String(Files.readAllBytes(file.toPath()), charset).split("\n", -1);
			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < lines.length; i++) {
				if (i > 0) {
					buffer.append('\n');
				}
				buffer.append(replaceValue(lines[i]));
			}
			Files.write(file.toPath(), buffer.toString().getBytes(charset));
		}
		return true;
	}

	private String replaceValue(String line) {
		int index = line.indexOf('=');
		if (line.trim().startsWith("#") || index == -1) {
			return line;
		}
		String value = properties.getProperty(line.substring(0, index).trim());
		if (value == null) {
			return line;
		}
		if (escapeForPropertyFile) {
			value = value.replace("\n", "\\n");
		}
		// A carriage return of a CRLF line end stays in place.
		return line.substring(0, index + 1) + value + (line.endsWith("\r") ? "\r" : "");
	}
}
