package com.velronia.sradef.installer;

import javax.servlet.http.HttpServletRequest;

/**
 * Both the permission check and the export take the same dateField, dateClause, objectType and
 * adjustTimeZone arguments.
 */
public interface ExportHandler {

  /*
   * Returns whether an export is allowed for the supplied criteria.
   */
  boolean isExportAllowed(HttpServletRequest req, String dateField, String dateClause, int objectType, boolean adjustTimeZone);

  /*
   * Performs the export
   */
  void writeExport(HttpServletRequest req, String dateField, String dateClause, boolean managedBeans, int objectType, boolean adjustTimeZone);

  /*
   * Returns the name of the file that the export produces
   */
  String getFileName();

}
