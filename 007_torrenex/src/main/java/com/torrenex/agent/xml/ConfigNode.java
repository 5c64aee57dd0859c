package com.torrenex.agent.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * An element of an XML configuration (the session settings): its name, its attributes and its child elements
 * in document order.
 */
public class ConfigNode {

	private String name;

	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	private final Vector<ConfigNode> children = new Vector<ConfigNode>();

	private String text;

	/**
	 * An empty node that read or parseString fills from the root element of a document.
	 */
	public ConfigNode() {
	}

	private ConfigNode(Element element) {
		fill(element);
	}

	public void read(Reader reader) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			Document document = factory.newDocumentBuilder().parse(new InputSource(reader));
			fill(document.getDocumentElement());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("invalid configuration: " + e.getMessage(), e);
		}
	}

	public void parseString(String text) throws IOException {
		if (text == null) {
			throw new IOException("no configuration");
		}
		read(new StringReader(text));
	}

	public void parse(String text) throws IOException {
		parseString(text);
	}

	private void fill(Element element) {
		name = element.getTagName();
		attributes.clear();
		children.clear();
		NamedNodeMap map = element.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			attributes.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
		}
		StringBuilder content = new StringBuilder();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				children.add(new ConfigNode((Element)nodes.item(i)));
			} else if (nodes.item(i).getNodeType() == Node.TEXT_NODE || nodes.item(i).getNodeType() == Node.CDATA_SECTION_NODE) {
				content.append(nodes.item(i).getNodeValue());
			}
		}
		text = content.toString().trim();
	}

	public String getName() {
		return name;
	}

	public String getTagName() {
		return name;
	}

	/**
	 * The element's text content, trimmed; empty when it has none.
	 */
	public String getText() {
		return text;
	}

	public Vector getChildren() {
		return children;
	}

	/**
	 * Null when the attribute is missing.
	 */
	public String getAttribute(String key) {
		return attributes.get(key);
	}

	public String getAttribute(String key, String defaultValue) {
		String value = attributes.get(key);
		return value == null ? defaultValue : value;
	}

	public String getString(String key) {
		return getAttribute(key);
	}

	public String getString(String key, String defaultValue) {
		return getAttribute(key, defaultValue);
	}

	public String getRequiredAttribute(String key) throws IOException {
		String value = attributes.get(key);
		if (value == null) {
			throw new IOException("attribute " + key + " missing in element " + name);
		}
		return value;
	}

	/**
	 * The attribute must be there and be a number.
	 */
	public int getInt(String key) throws IOException {
		String value = getRequiredAttribute(key);
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new IOException("attribute " + key + " of element " + name + " is not a number: " + value);
		}
	}

	/**
	 * A missing or invalid value gives the default.
	 */
	public int getInt(String key, int defaultValue) {
		String value = attributes.get(key);
		if (value != null) {
			try {
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				// the default applies
			}
		}
		return defaultValue;
	}

	public int getIntAttribute(String key) {
		return getInt(key, 0);
	}

	public int getIntAttribute(String key, int defaultValue) {
		return getInt(key, defaultValue);
	}

	/**
	 * A missing value gives the default, any other text true only for "true" in any case.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		String value = attributes.get(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public boolean getBooleanAttribute(String key, boolean defaultValue) {
		return getBoolean(key, defaultValue);
	}
}
