package com.torrenex.core.xml;

import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Writes an XML element as text.
 */
public class XmlSerializer {

    private XmlSerializer() {
    }

    public static String serialize(Element element) {
        return new XMLOutputter(Format.getRawFormat()).outputString(element);
    }
}
