/*
 * Persists AbstractXmlBean objects as XMLEncoder XML, one table per class, with an auto-increment
 * id and a content column. The table name comes from @TableName, or from the class's simple name
 * in snake case. The table is created on a class's first use, and the name is cached in
 * tableNames. When table creation fails, tableName returns null, and the *In methods then do
 * nothing, return null, or return an empty list. A bean's id always comes from its row: the
 * generated key on insert, the id column on load.
 */
package com.torrenex.xmlstore;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Singleton;
import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.server.JdbcTask;
import com.torrenex.server.db.SqlDialect;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Stores XML beans to database.
 */
@Singleton()
public class XmlBeanStore extends JdbcTask {

	/**
	 * The loader runs ensureTable at most once per class for this store while it succeeds. A
	 * failed load surfaces as an ExecutionException and is not cached, so the next call retries
	 * it.
	 */
	private LoadingCache<Class, String> tableNames = CacheBuilder.newBuilder().build(
		    new CacheLoader<Class, String>() {
		        @Override
				public String load(Class type) throws Exception {
		        	return ensureTable(type);
		        }
	});

	public <T extends AbstractXmlBean> T find(Class<T> type, final long id) {
		return findIn(type, tableName(type), id);
	}
	
	/**
	 * The table name is concatenated into the SQL and only the id is bound. Returns null when no
	 * row exists, because null content makes fromXml return null.
	 */
	public <T extends AbstractXmlBean> T findIn(Class<T> type, final String table, final long id) {
		if (table != null) {
			JdbcQuery<String> query = new JdbcQuery<String>("could not load xml bean " + type.getSimpleName()) {
	
				@Override
				public String run(Connection c) throws Exception {
					String sql = "select content from " + table + " where id=?";
					PreparedStatement pstmt = c.prepareStatement(sql);
					try {
						pstmt.setLong(1, id);
						String content = null;
						ResultSet rs = pstmt.executeQuery();
						try {
							if (rs.next()) {
								content = rs.getString("content");
							}
						} finally {
							rs.close();
						}
						return content;
					} finally {
						pstmt.close();
					}
				}
			};
			return fromXml(type, runQuery(query), id);
		} else {
			return null;
		}
	}

	public <T extends AbstractXmlBean> List<T> findAll(Class<T> type) {
		return findAllIn(type, tableName(type));
	}

	public <T extends AbstractXmlBean> List<T> findAllIn(final Class<T> type, final String table) {
		if (table != null) {
			// Each row is decoded with fromXml and given the id from its id column.
			JdbcQuery<List<T>> query = new JdbcQuery<List<T>>("could not list xml beans " + type.getSimpleName(), Collections.<T>emptyList()) {
				@Override
				public List<T> run(Connection c) throws Exception {
					List<T> lst = new ArrayList<T>();
					String sql = "select content, id from " + table;
					PreparedStatement pstmt = c.prepareStatement(sql);
					ResultSet rs = pstmt.executeQuery();
					while (rs.next()) {
						lst.add(fromXml(type, rs.getString("content"), rs.getLong("id")));
					}
					rs.close();
					pstmt.close();
					return lst;
				}
			};
			return runQuery(query);
		} else {
			return Collections.emptyList();
		}
	}
	
	public <T extends AbstractXmlBean> void save(Class<T> type, T bean) {
		saveIn(type, tableName(type), bean);
	}

	/**
	 * A bean with a null id is inserted and receives the generated key; a bean with an id updates
	 * the row with that id.
	 */
	public <T extends AbstractXmlBean> void saveIn(final Class<T> type, final String table, final T bean) {
		if (table != null) {
			final String content = toXml(bean);
			if (bean.getId() == null) {
				JdbcQuery<Long> q = new JdbcQuery<Long>("could not insert xml bean " + type.getSimpleName()) {
	
					@Override
					public Long run(Connection c) throws Exception {
						Long id = null;
						String sql = "insert into " + table + "(content) values (?)";
						PreparedStatement pstmt = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
						try {
							pstmt.setString(1, content);
							pstmt.execute();
							ResultSet rs = pstmt.getGeneratedKeys();
							try {
								if (rs.next()) {
									id = rs.getLong(1);
								}
							} finally {
								rs.close();
							}
						} finally {
							pstmt.close();
						}
						return id;
					}
				};
				// If the insert returns no generated key, the query yields null and the bean's id
				// is set to null.
				bean.setId(runQuery(q));
			} else {
				JdbcUpdate u = new JdbcUpdate("could not update xml bean " + type.getSimpleName()) {
	
					@Override
					public void run(Connection c) throws Exception {
						String sql = "update " + table + " set content=? where id=?";
						PreparedStatement pstmt = c.prepareStatement(sql);
						pstmt.setString(1, content);
						pstmt.setLong(2, bean.getId());
						pstmt.execute();
						pstmt.close();
					}
				};
				runUpdate(u);
			}
		}
	}

	public <T extends AbstractXmlBean> void delete(Class<T> type, long id) {
		deleteIn(type, tableName(type), id);
	}

	public <T extends AbstractXmlBean> void deleteIn(Class<T> type, final String table, final long id) {
		if (table != null) {
			JdbcUpdate u = new JdbcUpdate("could not remove xml bean " + type.getSimpleName()) {
	
				@Override
				public void run(Connection c) throws Exception {
					String sql = "delete from " + table + " where id=?";
					PreparedStatement pstmt = c.prepareStatement(sql);
					pstmt.setLong(1, id);
					pstmt.execute();
					pstmt.close();
				}
			};
			runUpdate(u);
		}
	}

	public <T extends AbstractXmlBean> void deleteAll(Class<T> type) {
		deleteAllIn(type, tableName(type));
	}

	public <T extends AbstractXmlBean> void deleteAllIn(Class<T> type, final String table) {
		if (table != null) {
			JdbcUpdate u = new JdbcUpdate("could not remove xml beans " + type.getSimpleName()) {
	
				@Override
				public void run(Connection c) throws Exception {
					String sql = "delete from " + table;
					Statement stmt = c.createStatement();
					stmt.execute(sql);
					stmt.close();
				}
			};
			runUpdate(u);
		}
	}

	public <T extends AbstractXmlBean> void saveAll(Class<T> type, Collection<T> lst) {
		saveAllIn(type, tableName(type), lst);
	}

	/**
	 * Deletes every row first, then inserts each item as new. Ids are cleared beforehand, so every
	 * item receives a fresh generated id and its earlier id is not kept.
	 */
	public <T extends AbstractXmlBean> void saveAllIn(Class<T> type, final String table, Collection<T> lst) {
		deleteAllIn(type, table);
		for (T item : lst) {
			item.setId(null);
			saveIn(type, table, item);
		}
	}

	/**
	 * On failure the error is logged and null returned, which turns every *In operation using this
	 * name into a no-op.
	 */
	private String tableName(Class t) {
		try {
			return tableNames.get(t);
		} catch (ExecutionException e) {
			log.error("could not create table", e);
			return null;
		}
	}

	/**
	 * Overrides the derived table name; runtime retention is needed for getAnnotation to see it.
	 */
	@java.lang.annotation.Target(ElementType.TYPE)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface TableName {
		
		String tableName();
		
	}

	private String ensureTable(Class t) {
		final String table = tableNameOf(t);
		JdbcUpdate u = new JdbcUpdate() {
			
			@Override
			public void run(Connection c) throws Exception {
				Statement stmt = c.createStatement();
				try {
					SqlDialect dialect = SqlDialect.getInstance();
					// The dialect receives the full column definition: a BIGINT auto-increment
					// primary key id and a MEDIUMTEXT content column.
					dialect.createTable(stmt, table + "(id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, content MEDIUMTEXT)");
				} finally {
					stmt.close();
				}
			}
			
		};
		runUpdate(u);
		return table;
	}
	
	private static String tableNameOf(Class<?> t) {
		TableName tn = t.getAnnotation(TableName.class);
		if (tn != null) {
			return tn.tableName();
		} else {
			// camel case class name to lower case with underscores
			StringBuilder sb = new StringBuilder();
			// An underscore goes before every uppercase letter except at the start. For example,
			// AlertConfig becomes alert_config and URLBean becomes u_r_l_bean.
			for (char c : t.getSimpleName().toCharArray()) {
				if (sb.length() > 0 && Character.isUpperCase(c)) {
					sb.append("_");
				}
				sb.append(Character.toLowerCase(c));
			}
			return sb.toString();
		}
	}

	public String toXml(Serializable o) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    XMLEncoder e = new XMLEncoder(bos);
	    e.writeObject(o);
	    e.close();
		try {
			// The non-greedy pattern replaces only the first <java ...> start tag, dropping its
			// attributes so the stored root is a bare <java>. The XML declaration does not match,
			// because it does not start with "<java".
			return bos.toString("UTF-8").replaceFirst("<java.*?>", "<java>");
		} catch (UnsupportedEncodingException e1) {
			throw new RuntimeException(e1);
		}
	}

	/**
	 * Null or empty XML gives null. Otherwise the decoded object is cast to type, which throws
	 * ClassCastException on a mismatch, and given the row id.
	 */
	public <T extends AbstractXmlBean> T fromXml(Class<T> type, String xml, long id) {
		if (xml != null && !xml.isEmpty()) {
			try {
				T res = type.cast(new XMLDecoder(new ByteArrayInputStream(xml.getBytes("UTF-8"))).readObject());
				res.setId(id);
				return res;
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		} else {
			return null;
		}
	}

	/**
	 * Prints the XML encoding of a plain string.
	 */
	public static void main(String[] args) {
		XmlBeanStore b = new XmlBeanStore();
		System.out.println(b.toXml("test"));
	}
}
