/*
 * Builds a zip backup by gathering everything into one temporary folder and archiving that folder.
 * The destination and temporary folders are created first. When requested, the database tables are
 * exported into a subfolder of the temporary folder. Each listed folder is then copied there
 * through an optional exclusion filter, and the temporary folder is zipped under a timestamped
 * name. A failure in one step is logged or printed and the run goes on to the next step, so the
 * caller gets no signal of a partial backup.
 */
package com.velronia.sradef.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ArchiveUtils;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.db.tools.DatabaseTables;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import unnamed.StringDecoder;

public class BackupArchiver {
    /**
     * Lists the tables on the given connection and calls clearTable on each, passing an empty
     * second argument. An SQLException stops the loop and is only logged, so backupDatabase goes
     * on to the export.
     */
    private void clearTables(Connection conn) {
        try {
            DatabaseTables tables = new DatabaseTables();
            List tableNames = tables.listTables( conn );

            for ( int i = 0; i < tableNames.size(); i++ )
                tables.clearTable(conn, "", (String) tableNames.get( i ) );
        } catch ( SQLException e ) {
            LoggingFW.log( 40000, this,  StringDecoder.decode( "" ) + e.getMessage(), e );
        }
    }

    /**
     * Takes a pooled connection and releases it on every path after it was obtained: in the early
     * return when the folder cannot be made, and otherwise in the finally block. clearTables runs
     * on the same connection before exportTo.
     */
    private void backupDatabase( String lsTempFolder ) {
        Connection conn = null;

        try {
            conn = ConnectionPool.getInstance().getConnection();
        } catch ( SQLException e ) {
            // Without a connection nothing is exported and no folder is made, and the archive is
            // still built from the copied files.
            LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + e.getMessage() );
            return;
        }

        File exportFolder = new File( lsTempFolder );
        // mkdirs also creates missing parents. The step gives up only when the folder is still
        // absent afterwards.
        if ( !exportFolder.exists() && !exportFolder.mkdirs() ) {
            LoggingFW.log( 40000, this,  StringDecoder.decode( "" ) );
            ConnectionPool.getInstance().release( conn );
            return;
        }

        try {
            clearTables( conn );

            DatabaseTables tables = new DatabaseTables();
            tables.exportTo( conn, exportFolder.getAbsolutePath() );
        } catch ( SQLException e ) {
            LoggingFW.log( 40000, this,  StringDecoder.decode( "" ) + e.getMessage(), e );
        } finally {
            ConnectionPool.getInstance().release( conn );
        }
    }

    public void archiveFiles( List<File> foldersToBackup, List<File> foldersOrFilesToExclude, String destinationPath, boolean includeDatabase) {
        String lsTempFolder = StringDecoder.decode( "" );

        File destFolder = new File( destinationPath );
        if (!destFolder.exists()) {
            // mkdir creates only the last path element, and its result is not checked.
            destFolder.mkdir();
        }

        File tempFolder = new File( lsTempFolder );
        if (!tempFolder.exists()) {
            tempFolder.mkdir();
        }

        if (includeDatabase) {
            backupDatabase( lsTempFolder + CommonUtil.SEPARATOR + StringDecoder.decode( "" ));
        }

        // Stays null when there is nothing to exclude, and copyRecursive receives that null.
        FileFilter fileFilter = null;

        if (foldersOrFilesToExclude != null && foldersOrFilesToExclude.size() > 0) {
            fileFilter = new FileFilter() {
                // Rejects a file whose direct parent equals an excluded directory, or which equals
                // an excluded file. Whether an entry is a directory is checked on disk each time
                // the filter runs. Excluding the directory "d" rejects "d/a.txt" but not
                // "d/sub/b.txt", whose parent is "d/sub".
                public boolean accept(File file) {
                    for (int i = 0; i < foldersOrFilesToExclude.size(); i++) {

                        if(((File)foldersOrFilesToExclude.get(i)).isDirectory()) {
                            if(file.getParentFile().equals(foldersOrFilesToExclude.get(i))){
                                return false;
                            }
                        } else {
                            if(file.equals(foldersOrFilesToExclude.get(i))){
                                return false;
                            }
                        }
                    }
                    return true;
                }
            };
        }

        for(int i = 0; i < foldersToBackup.size(); i++) {
            try {
                // Concatenating the File uses its path string, so source "site/uploads" is copied
                // to the temp folder + separator + "site/uploads". A failed folder is logged and
                // the loop moves on.
                CommonUtil.copyRecursive( (File)foldersToBackup.get(i), new File(lsTempFolder + CommonUtil.SEPARATOR + (File)foldersToBackup.get(i)), (fileFilter), true );
            } catch (IOException e) {
                LoggingFW.log( 40000, this,  StringDecoder.decode( "" )+ e.getMessage(), e );
            } 
        }

        // Only the last name element of the destination is used, followed by a separator, a
        // timestamp and a suffix.
        zipFolder( lsTempFolder, destFolder.getName() + CommonUtil.SEPARATOR + CommonUtil.timestampSuffix() + StringDecoder.decode( "" )  );

        // The temporary folder is checked after zipping, and a failed check is only logged.
        if(!CommonUtil.isUsableDirectory(tempFolder)) {
            LoggingFW.log( 40000, this,  StringDecoder.decode( "" ) );
        }
    }

  /**
   * Relative paths based at folderPath store entries relative to the temporary folder. Names equal
   * to the decoded value or to "" are skipped. Exceptions are printed to standard error only, so
   * archiveFiles cannot tell that zipping failed.
   */
  private void zipFolder(String folderPath, String fileName) {
	  try {
		  ArchiveUtils archive = new ArchiveUtils( fileName, true);

		  archive.setTrackAdded( true );
		  archive.setRelativePaths( true );
		  archive.setBasePath( folderPath );
		  archive.addDirectory( folderPath,   new FilenameFilter() {

				public boolean accept(File parent, String name) {
					if (name != null && ( name.equals(StringDecoder.decode( "" ))
							|| name.equals(""))) return false;
					return true;
				}
			});

		  // Completes the archive after all entries are added; without it the file is left
		  // unfinished.
		  archive.finishArchive();
      
	  } catch (VelroniaException e) {
		  e.printStackTrace();
	  } catch (Exception e1) {
		  e1.printStackTrace();
	  }
    }
}
