/*
 * Database migration helpers that rewrite the content column of every row in a table. Each public
 * method supplies a converter, and the private method applies it row by row through an update
 * statement on the same connection.
 */
package com.torrenex.database.migration;

import com.torrenex.core.xml.XmlSerializer;
import com.torrenex.core.xslt.XslTransformer;
import com.welneria.framework.xml.TextMode;
import com.welneria.framework.xml.TextModeFormatter;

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

/**
 * Helper class for updating database records from older database versions.
 * 
 *
 */
public class ContentUpdater {

  /**
   * convert all contents of the table
   * @param tableName
   * @param nodePath
   * @param statement
   * @throws SQLException
   */
  public static void updateTableContent(String tableName, String nodePath, Statement statement) throws SQLException {
    // The nodePath is passed to the XSL transform for each row's content.
    rewriteColumn(tableName, statement, content -> XslTransformer.transform(content, nodePath));
  }

  /**
   * normalize all xml contents
   * @param tableName
   * @param statement
   * @throws SQLException
   */
  public static void updateXmlContent(String tableName, Statement statement) throws SQLException {
    // Each row is parsed into a document, its root is detached, its text is normalized with
    // TextModeFormatter and the tree is serialized back to a string.
    rewriteColumn(tableName, statement, content -> {
      SAXBuilder builder = new SAXBuilder();
      try {
        Element document = builder.build(new StringReader(content)).detachRootElement();
        TextModeFormatter torrenexNormalizer = new TextModeFormatter(TextMode.NORMALIZE);
        torrenexNormalizer.format(document);
        return XmlSerializer.serialize(document);
      } catch (JDOMException | IOException e) {
        // Function cannot throw checked exceptions, so a parse failure is wrapped and ends the
        // rewrite at that row. Rows already updated stay changed.
        throw new RuntimeException(e);
      }
    });
  }

  /**
   * The table must have columns named content and id. The converter runs before the update is
   * sent, so a converter exception leaves the current row untouched.
   */
  private static void rewriteColumn(String tableName, Statement statement, Function<String, String> converter) throws SQLException {
    // The update is prepared on the connection the statement belongs to, because the statement
    // itself is still iterating the select.
    PreparedStatement prepareStatement = statement.getConnection().prepareStatement("update "+tableName+" set content=? where id=?");
    try {
      ResultSet executeQuery = statement.executeQuery("select content, id from "+tableName);
      try {
        while (executeQuery.next()) {
          String content = converter.apply(executeQuery.getString("content"));
          long tableId = executeQuery.getLong("id");
          prepareStatement.setString(1, content);
          prepareStatement.setLong(2, tableId);
          // Each row is written with its own execute call rather than being batched.
          prepareStatement.execute();
        }
      } finally {
        // Nested finally blocks close the result set first and the prepared update last, even when
        // the converter throws.
        executeQuery.close();
      }
    } finally {
      prepareStatement.close();
    }
  }
}
