/*
 * Builds a zip backup by staging files in a temporary directory: archiveFiles creates the parent
 * and staging directories, optionally exports the database into a staging subdirectory, copies
 * each requested path through an optional exclusion filter, zips the staging directory and then
 * cleans it. Checked failures at each stage are logged at level 40000 or printed rather than
 * thrown, so the later stages still run.
 */
package com.velronia.sradef.backup;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.ZipArchive;
import com.velronia.pool.ConnectionPool;
import com.velronia.sradef.database.procedures.ProcedureRunner;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Creates zip backups of files and of the database.
 */

public class BackupManager  {

	/**
	 * Zip up the given directory name.
	 */
	private void zipDirectory(String sourceDirectory, String destinationName ) {
		try {
			ZipArchive archive = new ZipArchive(destinationName, true);
			archive.setDeleteAdded(true);
			archive.setRelativePaths(true);
			archive.setBasePath(sourceDirectory);
			// Rejects entries named by one decoded constant or by the empty string; every other
			// name, including a null name, is accepted.
			FilenameFilter fFilter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if( name !=  null && (name.equals(unnamed.StringDecoder.decode("")) || name.equals(""))){
						return false;
					}
					return true;
				}
			};
			archive.addDirectory( sourceDirectory, fFilter);
			archive.finishArchive();

		} catch ( ErrorCodeException ex){
			// Failures only print a stack trace, so the caller cannot tell that no archive was
			// written.
			ex.printStackTrace();
		} catch ( Exception ex ){
			ex.printStackTrace();
		}
	}
    private void backupDatabase(String tempDirectory){
        final java.sql.Connection conn;
        try {
            conn = ConnectionPool.getInstance().borrowConnection();
        } catch (SQLException ex) {
            LoggingFW.log(40000, this, unnamed.StringDecoder.decode("") + ex.getMessage());
            return;
        }

        File dir = new File(tempDirectory);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                LoggingFW.log(40000, this, unnamed.StringDecoder.decode(""));
                return;
            }
        }
        try {
            // Tables are exported before the single-argument procedure runs with the directory's
            // absolute path, and the connection is discarded in finally on both the success path
            // and the SQLException path.
            exportTables(conn);
            ProcedureRunner pr = new ProcedureRunner();
            pr.runSingleArgProcedure(conn, dir.getAbsolutePath());
        } catch (SQLException ex) {
            LoggingFW.log(40000, this, unnamed.StringDecoder.decode("") + ex.getMessage(), ex);
            return;
        }finally{
            ConnectionPool.getInstance().discardConnection(conn);
        }
    }

    /**
     *
     * @param paths files and directories to copy into the backup
     * @param excludePaths files, or directories whose direct children, are left out of the copy
     * @param parentFile directory whose name prefixes the archive name
     * @param excludePathsAutomatically true to back up the database into the temporary directory first
     */
    public void archiveFiles(List<File> paths, List<File> excludePaths, String parentFile, boolean excludePathsAutomatically){
        String tempDirectory = unnamed.StringDecoder.decode("");
        final File parentFileF = new File(parentFile);

        if (!parentFileF.exists()) {
            parentFileF.mkdir();
        }
        final File tempDirF = new File(tempDirectory);
        if (!tempDirF.exists()) {
            tempDirF.mkdir();
        }
        //first backup our database
        if(excludePathsAutomatically){
            backupDatabase(tempDirectory + FileUtils.separator + unnamed.StringDecoder.decode(""));
        }
        FileFilter fFilter=null;
        if(excludePaths != null && excludePaths.size() > 0){
            // Built only for a non-empty exclusion list; otherwise copyRecursive gets null. A
            // directory entry rejects only its direct children: excluding /data/logs rejects
            // /data/logs/a.txt and /data/logs/old but accepts /data/logs/old/b.txt. File.equals
            // compares paths as written, so a relative and an absolute form of one file do not
            // match.
            fFilter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    for (int i = 0; i < excludePaths.size(); i++) {
                        if(excludePaths.get(i).isDirectory()){
                            if(pathname.getParentFile().equals(excludePaths.get(i))) {
                                return false;
                            }
                        }else{
                            if(pathname.equals(excludePaths.get(i))) {
                                return false;
                            }
                        }
                    }
                    return true;
                }
            };
        }
        for (int i = 0; i < paths.size(); i++) {
            try {
                // Each source path is appended to the staging path, so staging t and source
                // conf/app.xml give t/conf/app.xml. A failed copy is logged and the loop
                // continues.
                FileUtils.copyRecursive(paths.get(i),new File( tempDirectory + FileUtils.separator + paths.get(i)),fFilter,true);
            }catch(IOException ioExcp){
                LoggingFW.log(40000, this, unnamed.StringDecoder.decode("") + ioExcp.getMessage(),ioExcp);
            }
        }
        // The archive is named from the last segment of the parent directory's name, not its full
        // path, followed by a timestamp and a decoded suffix.
        zipDirectory(tempDirectory, parentFileF.getName() + FileUtils.separator +
                FileUtils.timestamp() + unnamed.StringDecoder.decode(""));

        if (!FileUtils.cleanDirectory(tempDirF)) {
            LoggingFW.log(40000, this, unnamed.StringDecoder.decode(""));
        }
	}



    /**
     * Runs one procedure per name returned by queryNames. The first SQLException skips the
     * remaining names and is logged, not rethrown, so backupDatabase still runs its final
     * procedure.
     */
    private void exportTables(Connection conn){
        try {
            ProcedureRunner pr = new ProcedureRunner();
            List<String> names = pr.queryNames(conn);
            for (int i = 0; i < names.size(); i++) {
                pr.runProcedure(conn, "", names.get(i));
            }
        } catch (SQLException ex) {
            LoggingFW.log(40000, this, unnamed.StringDecoder.decode("") + ex.getMessage(), ex);
        }
    }

}
