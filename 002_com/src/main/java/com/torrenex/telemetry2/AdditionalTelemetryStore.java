/*
 * Keeps the additional_telemetry table and an in-memory copy of its rows, indexed both by the
 * (type, name) pair and by a string key built from the row id. postConstruct must run first: it
 * creates the table and loads every row into both maps. getOrCreate answers from the cache, or
 * else inserts a row and caches it under the generated id. The finders read only the cache.
 */
package com.torrenex.telemetry2;

import com.google.inject.Singleton;
import com.torrenex.server.JdbcTask;
import com.torrenex.server.db.SqlDialect;
import com.shared.inject.lifecycle.PostConstructable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Singleton
public class AdditionalTelemetryStore extends JdbcTask implements PostConstructable {

	/**
	 * Keyed by type and name only, so rows that differ just in description share one entry here.
	 */
	private Map<AdditionalTelemetry, String> keyByTelemetry = new HashMap<AdditionalTelemetry, String>();
	private Map<String, AdditionalTelemetry> telemetryByKey = new HashMap<String, AdditionalTelemetry>();
	
	
	// a tab separates the name from its detail, which is shown in parentheses
	public static String toDisplayName(String name) {
	  int tabIndex = name.indexOf('\t');
	  if (tabIndex == -1) return name;
	  // Only the first tab splits the name: "Heap\tEden" becomes "Heap (Eden)", and any later tabs
	  // stay inside the parentheses.
	  return name.substring(0,tabIndex)+" ("+name.substring(tabIndex+1)+")";
	}

	
	public void postConstruct() {
	  runUpdate(new JdbcUpdate("error creating additional telemetry table") {
      public void run(Connection conn) throws Exception {
        Statement st = conn.createStatement();
        
        SqlDialect.getInstance().createTable(st, "additional_telemetry (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, "+
            "type INT NOT NULL, name VARCHAR(3000) NOT NULL, description VARCHAR(3000) NOT NULL)");
        
        ResultSet rs = st.executeQuery("select * from additional_telemetry");
        while (rs.next()) {
          AdditionalTelemetry telemetry = new AdditionalTelemetry(rs.getInt("type"), 
              rs.getString("name"), rs.getString("description"), rs.getInt("id"));          
          String key = toKey(telemetry.getId());
          // If two rows share type and name, the one read last wins in this map, while
          // telemetryByKey holds both under their own keys.
          keyByTelemetry.put(telemetry, key);
          telemetryByKey.put(key, telemetry);
        }
        rs.close();
        st.close();
      }            
    });
			      
	}
	
	
	/**
	 * Synchronized, so for callers in this process the cache check and the insert act as one step,
	 * and racing calls don't insert the same pair twice.
	 */
	public synchronized String getOrCreate(final int type, final String name, final String description) {
		String fk = keyByTelemetry.get(new AdditionalTelemetry(type, name));
		if (fk != null) {
			return fk;
		}

		fk = runQuery(new JdbcQuery<String>("could not create AdditionalTelemetry") {
			public String insert(Connection conn) throws Exception {
				String fk = null;
				PreparedStatement st = conn.prepareStatement("insert into additional_telemetry (type, name, description) values (?,?,?)", Statement.RETURN_GENERATED_KEYS);
				try {
					st.setInt(1, type);
					st.setString(2, name);
					st.setString(3, description);
					st.execute();
					ResultSet rs = st.getGeneratedKeys();
					try {
						// If no generated key comes back, nothing is cached and the method returns
						// null.
						if (rs.next()) {
							int key = rs.getInt(1);
							AdditionalTelemetry additionalTelemetry = new AdditionalTelemetry(type, name, description, key);
							fk = toKey(key);
							keyByTelemetry.put(additionalTelemetry, fk);
							telemetryByKey.put(fk, additionalTelemetry);
						}
					} finally {
						rs.close();
					}
				} finally {
					st.close();
				}
				return fk;
			}

			public Object run(Connection conn) throws Exception {
				return insert(conn);
			}
		});
		return fk;
	}
	
	/**
	 * Scans every cached record; the result has no defined order because it follows the HashMap.
	 */
	public synchronized List<AdditionalTelemetry> findByType(int type) {
		List<AdditionalTelemetry> at = new ArrayList<AdditionalTelemetry>();
		for (AdditionalTelemetry additionalTelemetry : keyByTelemetry.keySet()) {
			if (additionalTelemetry.getType() == type) {
				at.add(additionalTelemetry);
			}
		}
		return at;
	}

	/**
	 * Returns null for a key that was never loaded or created.
	 */
	public synchronized AdditionalTelemetry findByKey(final String id) {
		return telemetryByKey.get(id);
	}
	
	public static int parseId(String key) {
		// Drops the one-character prefix without checking it, then reads the rest in base 36:
		// "a2s" gives 2*36+28 = 100.
		String id = key.substring("a".length());
		return Integer.parseInt(id, 36);
	}
	
	// keys are the id in base 36, prefixed with "a"
	public static String toKey(int id) {
	  return "a"+Integer.toString(id, 36);
	}
	
}
