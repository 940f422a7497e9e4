/*
 * Extends MappingList with a counting helper and a one-column query. countFor reloads the list's
 * rows through loadWhere, which replaces them and resets the cursor. queryColumnValues runs its
 * own statement and leaves the loaded rows untouched.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.PageIncludeProcessor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class QueryResultList extends MappingList {

  public QueryResultList(Connection dbConnection) {
    super(dbConnection);
  }

  public int countFor(String whereClause) throws SQLException {
    return loadWhere(whereClause);
  }

  public List<String> queryColumnValues(String whereClause){
    String query = PageIncludeProcessor.normalizeValue(whereClause);
    // The normalized clause is wrapped between two fixed fragments, and the first column of each
    // result row is collected as a string in result order.
    query = unnamed.StringDecoder.decode("")+query+unnamed.StringDecoder.decode("");
    Statement stmt;
    ResultSet rs = null;
    try {
      stmt = connection.createStatement();
      rs = stmt.executeQuery(query);
      List<String> categoryNames = new ArrayList<String>();
      while ( rs.next() ){
        categoryNames.add(rs.getString(1));
      }
      rs.close();
      stmt.close();
      return categoryNames;
    } catch (SQLException e) {
      // On SQLException the error is logged and null is returned, so callers must tell null apart
      // from an empty list.
      LoggingFW.log(40000, this, e.getMessage(), e);
      return null;
    }

  }
}
