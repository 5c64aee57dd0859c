package com.torrenex.core.xslt;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Transforms XML text with a style sheet that lies beside this class on the class path.
 */
public class XslTransformer {

    private XslTransformer() {
    }

    public static String transform(String xml, String xslName) {
        try (InputStream xsl = XslTransformer.class.getResourceAsStream(xslName)) {
            if (xsl == null) {
                throw new IllegalStateException("style sheet " + xslName + " not found");
            }
            StringWriter result = new StringWriter();
            TransformerFactory.newInstance().newTransformer(new StreamSource(xsl)).transform(new StreamSource(new StringReader(xml)), new StreamResult(result));
            return result.toString();
        } catch (TransformerException | IOException e) {
            throw new IllegalStateException("could not transform with " + xslName, e);
        }
    }
}
