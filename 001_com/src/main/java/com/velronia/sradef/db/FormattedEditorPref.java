/*
 * Reads and writes a single FormattedEditor preference on top of the rows loaded by AdminPrefList.
 * Both methods walk forward from the current cursor with next, so callers should load the rows and
 * position the cursor before calling. A row count of 0 is treated as having no stored preference.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;

public class FormattedEditorPref extends AdminPrefList {

  public FormattedEditorPref(Connection dbConnection) {
    super(dbConnection);
  }

  public boolean isDefaultFormat(){
    // An empty result counts as the default format.
    if ( getRowCount() == 0 ){
      return true;
    }
    // The do-while checks the current row before advancing, and leaves the cursor on the match or
    // on the last row.
    do{
      if ( getCurrent().getPNAME().equals("FormattedEditor") ){
        // Only the first matching row from the cursor onward decides the answer, compared without
        // regard to case.
        return getCurrent().getPVALUE().equalsIgnoreCase(unnamed.StringDecoder.decode(""));
      }
    }while(next());

    return true; // No stored preference
  }

  public void saveFormattedEditor(boolean formatted, Connection dbConnection, Integer said){
    // With no rows, a new row is inserted and appended. If the insert throws, the failure is only
    // logged and the row is never added to rows.
    if ( getRowCount() == 0 ){ // No entries
      ExADMINPREF row = new ExADMINPREF(dbConnection);
      row.setPNAME("FormattedEditor");
      row.setPVALUE(formatted?"":unnamed.StringDecoder.decode(""));
      row.setSAID(said);
      try {
        row.insert();
        rows.add(row);
        row.setReadOnly();
      } catch (SQLException e) {
        LoggingFW.log(40000, this, e.getMessage());
      }
      return;
    }

    do{
      if ( getCurrent().getPNAME().equals("FormattedEditor") ){ // This is ours
        String newValue = (formatted ? "" : unnamed.StringDecoder.decode(""));
        // The value is rewritten and posted only when it differs, ignoring case; an equal value
        // returns without touching the database.
        if ( !getCurrent().getPVALUE().equalsIgnoreCase(newValue) ){
          // Pointing the row at the caller's connection sends the update through it rather than
          // through the connection the list loaded with.
          getCurrent().setDbConnection(dbConnection);
          getCurrent().setPVALUE(newValue);
          try {
            getCurrent().post();
          } catch (SQLException e1) {
            LoggingFW.log(40000, this, e1.getMessage(), e1);
          }
          // The row is marked read-only even when post failed.
          getCurrent().setReadOnly();
        }
        return;
      }
    }while(next());

    // If we get here, then that means the value has not been placed.
    // Insert a new one;
    ExADMINPREF row = new ExADMINPREF(dbConnection);
    // The scan reached the end without a match, so a new row is inserted exactly as in the empty
    // case.
    row.setPNAME("FormattedEditor");
    row.setPVALUE(formatted?"":unnamed.StringDecoder.decode(""));
    row.setSAID(said);
    try {
      row.insert();
      rows.add(row);
      row.setReadOnly();
    } catch (SQLException e) {
      LoggingFW.log(40000, this, e.getMessage());
    }

  }

}
