/*
 * Splits a list of table names into groups of tables linked by foreign keys, and orders each group
 * so that referenced tables come before the tables that reference them. getTableGroups reads each
 * table's imported and exported keys through JDBC metadata into a TableNode. Tables with no links
 * become single-entry groups, and the rest go to determineTableGroups. That method gathers each
 * connected set of nodes, drops members whose names have fallen out of the requested set, and
 * sorts the group with TableComparator. It throws when a group's order cannot be settled.
 */
package nl.ixvodex.util.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadUtils;

import org.apache.log4j.Logger;

public final class DatabaseTableDependenciesAnalyser {
  private static final Logger log = Logger
      .getLogger(DatabaseTableDependenciesAnalyser.class);

  /**
   * Orders two names only by a direct link in the node map. Names with no direct link compare as
   * 0, so this is not a total order, and it is used only by the pairwise swap loop in
   * determineTableGroups.
   */
  private static final class TableComparator implements Comparator<String> {
    private final Map<String, TableNode> databaseTree;

    private TableComparator(Map<String, TableNode> databaseTree) {
      this.databaseTree = databaseTree;
    }

    /**
     * A positive result means s1 must come after s2. For example, if B imports a key from A,
     * compare(B, A) returns 1. Parent checks run first, so a pair linked both ways returns 1 in
     * either argument order.
     */
    public int compare(String s1, String s2) {
      if (s1.equals(s2))
        return 0;
      if (hasParent(s1, s2))
        return 1;
      if (hasParent(s2, s1))
        return -1;
      if (hasChild(s1, s2))
        return -1;
      if (hasChild(s2, s1))
        return 1;
      return 0;
    }

    /**
     * Parent names match ignoring case, while hasChild matches child names exactly.
     */
    private boolean hasParent(String tableName, String parentTableName) {
      TableNode node = databaseTree.get(tableName);
      if (node == null)
        return false;
      String[] parents = node.getParents();
      if (parents == null)
        return false;
      for (String parent : parents) {
        if (parentTableName.equalsIgnoreCase(parent))
          return true; 
      }
      return false;
    }

    private boolean hasChild(String tableName, String childTableName) {
      TableNode node = databaseTree.get(tableName);
      if (node == null)
        return false;
      String[] children = node.getChildren();
      if (children == null)
        return false;
      for (String child : children) {
        if (childTableName.equals(child))
          return true; 
      }
      return false;
    }
  }

  /**
   * Parents are the tables this table's foreign keys point to, and children are the tables whose
   * foreign keys point to it. Both arrays come from constructForeignKeySetComplexTypes and are
   * never null here, which toString relies on.
   */
  private static final class TableNode {
    private final String tableName;
    private final String[] parents;
    private final String[] children;

    private TableNode(String tableName, String parents[], String[] children) {
      this.tableName = tableName;
      this.parents = parents;
      this.children = children;
    }

    public String toString() {
      StringBuilder s = new StringBuilder(tableName);
      if (parents.length > 0) {
        s.append(",parents=");
        for (int i = 0, n = parents.length; i < n; i++) {
          if (i > 0)
            s.append(';');
          s.append(parents[i]);
        }
      }
      if (children.length > 0) {
        s.append(",children=");
        for (int i = 0, n = children.length; i < n; i++) {
          if (i > 0)
            s.append(';');
          s.append(children[i]);
        }
      }
      return s.toString();
    }

    public String[] getParents() {
      return parents;
    }

    public String[] getChildren() {
      return children;
    }
  }

  private DatabaseTableDependenciesAnalyser() {
  }
  /**
   * Uses its own connection, closed together with the result set. Catalog and schema are null, so
   * they do not narrow the search.
   */
  private static String[] getImportedKeySets(ExtendedDataSource srcDataSource,
      String tableName) throws SQLException {
    try (ExtendedConnection connection = srcDataSource.getConnection();
        ResultSet resultSet = connection.getMetaData().getImportedKeys(null,
            null, tableName)) {
      // Column 3 of getImportedKeys is PKTABLE_NAME, the table the key refers to.
      return constructForeignKeySetComplexTypes(resultSet, 3);
    }
  }

  private static String[] getExportedKeySets(ExtendedDataSource srcDataSource,
      String tableName) throws SQLException {
    try (ExtendedConnection connection = srcDataSource.getConnection();
        ResultSet resultSet = connection.getMetaData().getExportedKeys(null,
            null, tableName)) {
      // Column 7 of getExportedKeys is FKTABLE_NAME, the table holding the referring key.
      return constructForeignKeySetComplexTypes(resultSet, 7);
    }
  }

  private static String[] constructForeignKeySetComplexTypes(ResultSet keys,
      int foreignKeyColumn) throws SQLException {
    // A composite key gives one row per column, so the set keeps each table name once. The
    // returned order follows the hash set.
    Set<String> res = new HashSet<>();
    while (keys.next())
      res.add(keys.getString(foreignKeyColumn));
    return res.toArray(new String[res.size()]);
  }

  private static TableNode createTableNode(ExtendedDataSource srcDataSource,
      String tableName) throws SQLException {
    return new TableNode(tableName,
        getImportedKeySets(srcDataSource, tableName),
        getExportedKeySets(srcDataSource, tableName));
  }

  /**
   * Depth-first walk over parent and child links that gathers every node reachable from tableNode.
   * A neighbour with no entry in the map, such as a table not in the requested list, yields null
   * and ends that branch.
   */
  private static void collectTableGroupMembers(
      Map<String, TableNode> databaseTree, Set<String> tableGroup,
      TableNode tableNode) {
    if (tableNode == null)
      return;
    if (tableGroup.contains(tableNode.tableName)) // prevent cycles
      return;
    tableGroup.add(tableNode.tableName);
    for (int i = 0, n = tableNode.parents.length; i < n; i++) {
      String tableName = tableNode.parents[i];
      collectTableGroupMembers(databaseTree, tableGroup,
          databaseTree.get(tableName)); // recursion
    }
    for (int i = 0, n = tableNode.children.length; i < n; i++) {
      String tableName = tableNode.children[i];
      collectTableGroupMembers(databaseTree, tableGroup,
          databaseTree.get(tableName)); // recursion
    }
  }

  /**
   * Repeats passes until one pass removes nothing. A member whose upper-cased name is missing from
   * the set is removed, and its neighbours' names are taken out of the set. Any of those
   * neighbours still in the group is then removed on the next pass. The set is shared, so these
   * removals also affect groups handled later.
   */
  private static void removeOrphanedTableGroupMembers(
      Map<String, TableNode> databaseTree, Set<String> tableGroup,
      Set<String> upperCaseAllTableNameSet) {
    boolean ready = false;
    Set<String> orphanedTableGroupMembers = new HashSet<>();
    while (!ready) {
      ready = true;
      for (Iterator<String> it = tableGroup.iterator(); it.hasNext();) {
        String tableName = it.next();
        if (!upperCaseAllTableNameSet.contains(tableName.toUpperCase())) {
          ready = false;
          it.remove();
          orphanedTableGroupMembers.add(tableName);
          TableNode tableNode = databaseTree.get(tableName);
          if (tableNode == null)
            continue;
          for (int i = 0, n = tableNode.parents.length; i < n; i++) {
            String orphanedTable = tableNode.parents[i];
            orphanedTableGroupMembers.add(orphanedTable);
            upperCaseAllTableNameSet.remove(orphanedTable.toUpperCase());
          }
          for (int i = 0, n = tableNode.children.length; i < n; i++) {
            String orphanedTable = tableNode.children[i];
            orphanedTableGroupMembers.add(orphanedTable);
            upperCaseAllTableNameSet.remove(orphanedTable.toUpperCase());
          }
        }
      }
    }
    if (!orphanedTableGroupMembers.isEmpty())
      log.info(
          "Skipping tables " + TextUtils.join(orphanedTableGroupMembers, ','));
  }

  private static void determineTableGroups(
      Map<String, TableNode> databaseTree, List<String[]> tablesGroups,
      Set<String> upperCaseAllTableNameSet, Set<String> dependentTableNameSet) {
    TableComparator tableNodeComparator = new TableComparator(databaseTree);
    long lastCheckNanoTime = Long.MIN_VALUE;
    while (!dependentTableNameSet.isEmpty()) {
      // Each interruption check receives the value returned by the previous one, starting from
      // Long.MIN_VALUE.
      lastCheckNanoTime = ThreadUtils.checkInterrupted(lastCheckNanoTime);
      // The seed is always in its own group, so removeAll takes at least one table out of the set
      // and the loop ends.
      String tableName = dependentTableNameSet.iterator().next();
      Set<String> tableGroup = new HashSet<>();
      collectTableGroupMembers(databaseTree, tableGroup,
          databaseTree.get(tableName));
      dependentTableNameSet.removeAll(tableGroup);
      // Orphans were already removed from dependentTableNameSet, so they are never chosen as seeds
      // later.
      removeOrphanedTableGroupMembers(databaseTree, tableGroup,
          upperCaseAllTableNameSet);
      if (tableGroup.isEmpty())
        continue;
      String[] array = tableGroup.toArray(new String[tableGroup.size()]);
      // The list holds the array itself, and the sort below works in place.
      tablesGroups.add(array);
      boolean swapped = true;
      // The ordering passes are bounded by the square of the group size, which lets any acyclic
      // chain settle. A group that is still out of order after these passes reaches the check
      // below and fails as a cycle.
      for (long l = 0, maxPasses = (long) array.length * array.length; l < maxPasses
          && swapped; l++) {
        swapped = false;
        lastCheckNanoTime = ThreadUtils.checkInterrupted(lastCheckNanoTime);
        // Each pass compares every pair with i < k, not just neighbours.
        for (int i = 0, n = array.length; i < n - 1; i++)
          for (int k = i + 1; k < n; k++)
            if (tableNodeComparator.compare(array[i], array[k]) > 0) {
              // With [B, A] where B references A, compare(B, A) is 1, so the pair becomes [A, B].
              String tmp = array[i];
              array[i] = array[k];
              array[k] = tmp;
              swapped = true;
            }
      }
      // Check cycles
      for (int i = 0, n = array.length; i < n - 1; i++)
        for (int k = i + 1; k < n; k++)
          if (tableNodeComparator.compare(array[i], array[k]) == 1)
            throw new RuntimeException("Unable to determine proper order. "
                + "Illegal cycle " + array[i] + " " + array[k]);
    }
  }

  /**
   * Returns the unlinked tables as one-entry groups in input order, followed by the linked groups.
   * Each linked group comes in the input order of its first remaining member. Unorderable links
   * raise a RuntimeException.
   */
  public static String[][] getTableGroups(ExtendedDataSource dstDataSource,
      String[] tableNames) throws SQLException {
    long startTime = System.nanoTime();
    log.info("Determining table dependencies...");
    Map<String, TableNode> databaseTree = new HashMap<>();
    List<String[]> tablesGroups = new ArrayList<>();
    Set<String> dependentTableNameSet = new LinkedHashSet<>();
    Set<String> upperCaseAllTableNameSet = new LinkedHashSet<>();
    for (String tableName : tableNames) {
      upperCaseAllTableNameSet.add(tableName.toUpperCase());
      TableNode tableNode = createTableNode(dstDataSource, tableName);
      // A table whose only neighbours lie outside the list still goes through grouping, where its
      // group holds just itself.
      if (tableNode.parents.length <= 0 && tableNode.children.length <= 0)
        tablesGroups.add(new String[] { tableName });
      else {
        databaseTree.put(tableName, tableNode);
        dependentTableNameSet.add(tableName);
      }
    }
    determineTableGroups(databaseTree, tablesGroups, upperCaseAllTableNameSet,
        dependentTableNameSet);
    log.info("Established table dependencies in "
        + DateUtils.formatDurationNanos(startTime));
    // res serves only the log lines, where group numbers count only groups of more than one table.
    // The caller receives a second array built from the list.
    String[][] res = tablesGroups.toArray(new String[tablesGroups.size()][]);
    int j = 0;
    int relationalGroupCount = 0;
    for (String[] e : res) {
      if (e.length > 1) {
        log.info("TableGroup " + ++j + ": " + TextUtils.join(e, ','));
        relationalGroupCount++;
      }
    }
    log.info("Found " + ObjectArrayUtils.countElements(res) + " tables and "
        + relationalGroupCount + " relational groups");
    return tablesGroups.toArray(new String[tablesGroups.size()][]);
  }
}
