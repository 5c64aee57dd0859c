package com.torrenex.agent.config.base;

import com.torrenex.agent.common.collections.HashIntMap;

/**
 * The categories of logging events
 */
public enum LogCategory {
  /**
   * The second argument is the stored database id. Changing it breaks lookup of categories already
   * stored.
   */
  INFO("Info", 1), //$NON-NLS-1$
  WARNING("Warning", 2), //$NON-NLS-1$
  ERROR("Error", 3); //$NON-NLS-1$
  
  private final String verbose;

  private final short databaseId;

  private static final HashIntMap<LogCategory> databaseIdToLogCategory;

  /**
   * Will initialize the map for further usage
   */
  static {
    // Runs after all constants are constructed, so values() is complete here.
    databaseIdToLogCategory = new HashIntMap<LogCategory>();
    for (LogCategory cat : values())
      databaseIdToLogCategory.put(cat.getDatabaseId(), cat);
  }

  /**
   * 
   * @param verbose
   *              the display text of this category
   * @param dbId
   *              the database id used for storing this category in the database
   */
  LogCategory(String verbose, int dbId) {
    this.verbose = verbose;
    // Narrowed to short; ids must stay within the short range.
    databaseId = (short) dbId;
  }

  /**
   * @return the databaseId
   */
  public short getDatabaseId() {
    return databaseId;
  }

  @Override
  public String toString() {
    return verbose;
  }
  
  /**
   * Unknown ids fall back to INFO instead of returning null.
   */
  public static LogCategory fromDatabaseId(int dbId) {
    LogCategory result = databaseIdToLogCategory.get(dbId);
    if (result == null)
      result = INFO;
    return result;
  }
  
  /**
   * Compares the constant name, not the display text, case-sensitively. Returns null when nothing
   * matches.
   */
  public static LogCategory findByName(String name) {
    for (LogCategory cat : values())
      if (cat.name().equals(name))
        return cat;
    return null;
  }
}
