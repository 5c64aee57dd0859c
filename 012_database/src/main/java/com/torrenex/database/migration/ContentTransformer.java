/*
 * Rewrites the content column of every row of a table by passing each value through a function.
 * That function is either an XSL transformation with a named stylesheet, or a normalization that
 * parses the XML, normalizes its text with TextModeFormatter and serializes it again. Both public
 * methods delegate to updateContent, which reads the rows through the given statement. It then
 * writes each result back by id on the same connection.
 */
package com.torrenex.database.migration;

import com.welneria.framework.xml.TextMode;
import com.welneria.framework.xml.TextModeFormatter;
import com.torrenex.core.xml.XmlSerializer;
import com.torrenex.core.xslt.XslTransformer;

import java.io.IOException;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Function;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class ContentTransformer {
    public static void transformWithXsl(String tableName, String xslFileName, Statement stmt) throws SQLException {
        updateContent(tableName, stmt, s -> XslTransformer.transform(s, xslFileName));
    }
    
    public static void transformWithNormalizer(String tableName, Statement stmt) throws SQLException {
        updateContent(tableName, stmt, s -> {
            SAXBuilder saxBuilder = new SAXBuilder();
            // stored content must not pull in external entities or DTDs
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            try {
                // Detaching the root element frees it from its document so it can be formatted and
                // serialized on its own.
                Element contentElement = saxBuilder.build(new StringReader(s)).detachRootElement();
                TextModeFormatter formatter = new TextModeFormatter(TextMode.NORMALIZE);
                formatter.format(contentElement);
                return XmlSerializer.serialize(contentElement);
            } catch (JDOMException | IOException e) {
                // A Function cannot throw checked exceptions, so parse errors are wrapped; the
                // exception leaves updateContent and stops the loop, and rows already written keep
                // their new content.
                throw new RuntimeException(e);
            }
        });
    }

    private static void updateContent(String tableName, Statement stmt, Function<String, String> modifier) throws SQLException {
        // Prepared once and reused for every row, setting content for the row whose id was just
        // read.
        PreparedStatement pstmt = stmt.getConnection().prepareStatement("update " + tableName + " set content=? where id=?");
        ResultSet r = null;
        try {
            r = stmt.executeQuery("select content, id from " + tableName);
            while (r.next()) {
                // Content is read as a string and handed to the modifier as is, null included when
                // the column is null.
                String newContent = modifier.apply(r.getString("content"));
                long id = r.getLong("id");
                pstmt.setString(1, newContent);
                pstmt.setLong(2, id);
                pstmt.execute();
            }
        } finally {
            // The nested finally closes the update statement even when closing the result set
            // throws.
            try {
                if (r != null) {
                    r.close();
                }
            } finally {
                pstmt.close();
            }
        }
    }
}
