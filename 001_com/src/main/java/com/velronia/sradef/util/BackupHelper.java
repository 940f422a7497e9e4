package com.velronia.sradef.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.ZipUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.jdbc.StoredProcedures;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * This class takes care of backing up files by copying them into a staging area and then compressing them into
 * ZIP files.
 * 
 */
public class BackupHelper {

  /**
   * Exports database to the specified path. If the path does not exist, it is created first.
   * 
   * @param exportTo
   *          The path to export to
   */
  private void exportDatabase(String exportTo) {
    Connection conn = null;
    try {
      conn = ConnectionPool.getInstance().getConnection();
    } catch (SQLException e) {
      LoggingFW.log(40000, this, unnamed.I.C("") + e.getMessage());
      return;
    }
    File f = new File(exportTo);
    if (!f.exists()) {
      if (!f.mkdirs()) {
        LoggingFW.log(40000, this, unnamed.I.C(""));
        return;
      }
    }

    try {
      /* Create tables */
      exportTables(conn);

      /* Create stored procedures */
      StoredProcedures p = new StoredProcedures();
      p.exportTo(conn, f.getAbsolutePath());

    } catch (SQLException e) {
      LoggingFW.log(40000, this, unnamed.I.C("") + e.getMessage(), e);
    } finally {
      ConnectionPool.getInstance().release(conn);
    }
  }

  /**
   * Backs up files to copy them into the staging area and then copies the staging area to ZIP file. The backup
   * temporarily takes up almost twice the space of the files because they are copied first.
   * 
   * @param files
   *          A list of directories or files to backup
   * @param excludes
   *          A list of files to exclude
   * @param toPath
   *          The path to copy to.
   * @param exportDB
   *          Whether the database is exported into the staging area as well
   */
  public void backupFiles(List<File> files, final List<File> excludes, String toPath, boolean exportDB) {
    final String STAGING_BASE_PATH = unnamed.I.C("");
    File targetPath = new File(toPath);
    if (!targetPath.exists()) {
      targetPath.mkdir();
    }

    File stationFile = new File(STAGING_BASE_PATH);
    if (!stationFile.exists()) {
      stationFile.mkdir();
    }

    /*
     * Export database
     */
    if (exportDB) {
      String exportTo = new StringBuilder(STAGING_BASE_PATH).append(FileUtil.FILE_SEPARATOR).append(unnamed.I.C("")).toString();
      exportDatabase(exportTo);
    }

    FileFilter fileFilter = null;
    if (excludes != null && excludes.size() > 0) {
      fileFilter = new FileFilter() {
        @Override
        public boolean accept(File f) {
          for (int j = 0; j < excludes.size(); j++) {
            if (excludes.get(j).isDirectory()) {
              if (f.getParentFile().equals(excludes.get(j))) {
                return false;
              }
            } else {
              if (f.equals(excludes.get(j))) {
                return false;
              }
            }
          }
          return true;
        }
      };
    }

    /*
     * Copy files to the staging area.
     */
    for (int i = 0; i < files.size(); i++) {
      try {
        File destination = new File(new StringBuilder(STAGING_BASE_PATH).append(FileUtil.FILE_SEPARATOR).append(files.get(i)).toString());
        FileUtil.copyDirectory(files.get(i), destination, fileFilter, true);
      } catch (IOException e) {
        LoggingFW.log(40000, this, new StringBuilder(unnamed.I.C("")).append(e.getMessage()).toString(), e);
      }
    }

    /*
     * Copy the staging area to the ZIP file
     */
    zipDirectory(STAGING_BASE_PATH, new StringBuilder(targetPath.getName()).append(FileUtil.FILE_SEPARATOR).append(FileUtil.getTimestamp()).append(unnamed.I.C("")).toString());

    /*
     * Delete staging area
     */
    if (!FileUtil.deleteRecursively(stationFile)) {
      LoggingFW.log(40000, this, unnamed.I.C(""));
    }
  }

  private void zipDirectory(String staging_base_path, String zipFileLoc) {
    try {
      ZipUtil zip = new ZipUtil(zipFileLoc, true);
      zip.setTrackAdded(true);
      zip.setUseRelativePaths(true);
      zip.setRootPath(staging_base_path);
      zip.addDirectory(staging_base_path, new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
          if (name != null) {
            if (name.equals(unnamed.I.C(""))) {
              return false;
            } else if (name.equals("")) {
              return false;
            }
          }

          return true;
        }
      });
      zip.finishZip();
    } catch (VelroniaException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void exportTables(Connection conn) {
    try {
      /*
       * Export each table
       */
      String outputPath = "";
      StoredProcedures p = new StoredProcedures();
      List<String> tableList = p.getTableNames(conn);
      int i = 0;
      while (i < tableList.size()) {
        p.exportTable(conn, outputPath, tableList.get(i++));
      }
    } catch (SQLException e) {
      LoggingFW.log(40000, this, new StringBuilder(unnamed.I.C("")).append(e.getMessage()).toString(), e);
    }
  }
}
