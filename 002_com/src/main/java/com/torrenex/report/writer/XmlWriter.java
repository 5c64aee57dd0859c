/*
 * Maps the ReportWriter calls onto a StAX stream writer. The first unnamed container starts the
 * document and the root element. Named containers become elements with that name, and unnamed
 * containers inside arrays become "element" elements. Named values become attributes of the open
 * object element, and unnamed values in arrays become "element" entries with a "value" attribute.
 * The container stack enforces where each call is allowed, throwing IllegalArgumentException
 * otherwise, and XMLStreamException is rethrown as IOException.
 */
package com.torrenex.report.writer;

import com.ctc.wstx.stax.WstxOutputFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;

import javanet.staxutils.IndentingXMLStreamWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XmlWriter extends AbstractReportWriter {
    private static final String ELEMENT_TAG =  "element";
    private static final String VALUE_ATTRIBUTE = "value";
    private final String rootName;
    private XMLStreamWriter writer;
    /**
     * Set once the root element is opened, so after the root closes and the stack is empty again,
     * no second root can be started.
     */
    private boolean documentStarted = false;

    public XmlWriter(String rootName, OutputStream out, boolean indent) {
        this.rootName = rootName;
        XMLOutputFactory factory = new WstxOutputFactory();
        try {
            writer = factory.createXMLStreamWriter(out, "UTF-8");
            if (indent) {
                // Indentation is added by wrapping the writer, so the indenting writer receives
                // every later call.
                writer = new IndentingXMLStreamWriter(writer);
            }
        } catch (XMLStreamException ex) {
            // A stream writer that cannot be created fails the constructor with an unchecked
            // exception.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public ReportWriter beginObject() throws IOException {
        openContainer(Container.OBJECT);
        return this;
    }

    private void openContainer(Container container) throws IOException {
        // An unnamed container is allowed only as the very first call or directly inside an array.
        // Under writeDocument, the first beginObject produces the "data" root, and a later
        // beginObject inside a "children" array produces an "element".
        if (!stack.isEmpty() && stack.peek() != Container.ARRAY || stack.isEmpty() && documentStarted) {
            throw new IllegalArgumentException("cannot be called in this context");
        }
        try {
            if (stack.isEmpty()) {
                writer.writeStartDocument("UTF-8", "1.0");
                writer.writeStartElement(rootName);
            } else {
                writer.writeStartElement(ELEMENT_TAG);
            }
            stack.push(container);
            documentStarted = true;
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    @Override
    public ReportWriter beginNamedObject(String name) throws IOException {
        openNamedContainer(Container.OBJECT, name);
        return this;
    }

    private void openNamedContainer(Container container, String name) throws IOException {
        // Named containers need an open object as parent, because in this mapping only objects
        // hold named members.
        requireObject();
        try {
            writer.writeStartElement(name);
            stack.push(container);
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    private void requireObject() {
        if (stack.isEmpty() || stack.peek() != Container.OBJECT) {

            throw new IllegalArgumentException("cannot be called in this context");
        }
    }

    @Override
    public ReportWriter beginArray() throws IOException {
        openContainer(Container.ARRAY);
        return this;
    }

    @Override
    public ReportWriter beginNamedArray(String name) throws IOException {
        openNamedContainer(Container.ARRAY, name);
        return this;
    }

    @Override
    protected ReportWriter writeAttribute(String name, String value) throws IOException {
        // StAX attaches an attribute to the start tag still open. An object's named values
        // therefore have to be written before its first child container, as writeDocument and the
        // report classes do.
        requireObject();
        try {
            writer.writeAttribute(name, value);
            return this;
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }


    @Override
    public ReportWriter endArray() throws IOException {
        return closeElement();
    }

    @Override
    public ReportWriter endObject() throws IOException {
        return closeElement();
    }

    private ReportWriter closeElement() throws IOException {
        // A close with nothing open is rejected before any end tag is written.
        if (stack.isEmpty()) {
            throw new IllegalArgumentException("cannot be called in this context");
        }
        // Arrays and objects both map to one element, so either close call ends whichever element
        // is innermost.
        stack.pop();
        try {
            writer.writeEndElement();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
        return this;
    }

    @Override
    public ReportWriter writeString(String string) throws IOException {
        // Unnamed values are allowed only inside arrays; in objects, values must be named so they
        // can become attributes.
        if (stack.isEmpty() || stack.peek() != Container.ARRAY) {
            throw new IllegalArgumentException("cannot be called in this context");
        }
        try {
            writer.writeStartElement(ELEMENT_TAG);
            writer.writeAttribute(VALUE_ATTRIBUTE, string);
            writer.writeEndElement();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
        return this;
    }

    @Override
    public ReportWriter writeDecimal(BigDecimal decimal) throws IOException {
        return writeString(String.valueOf(decimal));
    }

    @Override
    public ReportWriter writeInt(int i) throws IOException {
        return writeString(String.valueOf(i));
    }

    @Override
    public ReportWriter writeLong(long value) throws IOException {
        return writeString(String.valueOf(value));
    }

    @Override
    public ReportWriter writeDouble(double d) throws IOException {
        return writeString(String.valueOf(d));
    }

    @Override
    public ReportWriter writeBoolean(boolean b) throws IOException {
        return writeString(String.valueOf(b));
    }

    @Override
    public ReportWriter writeNull() throws IOException {
        // Null becomes the text "null", so it cannot be told apart from the string "null" in the
        // output.
        return writeString("null");
    }

    @Override
    public void close() throws IOException {
        try {
            writer.close();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void flush() throws IOException {
        try {
            writer.flush();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    @Override
    public boolean isHierarchical() {
        // Returns true so reports write their full nested structure into the XML.
        return true;
    }
}
