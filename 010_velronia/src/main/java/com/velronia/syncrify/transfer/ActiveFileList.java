/*
 * Takes a list of file entries for one client and uses it to find local files that are not on that
 * list. readBody reads a count and that many SyncItem records, and writes them to a temporary
 * file. Entries are held in the in-memory pendingEntries list, or, when StaticConfig reports the
 * RDBMS as enabled, as ExACTIVEFILES rows keyed by clientId, seqNum and path. The list is also the
 * fallback when a database call fails. processDirectory lists a user folder, checks each file
 * against the entries through findEntry, and adds the unmatched files as new entries, deleting
 * them or scheduling their deletion when asked. writeBody then sends the count and the entries,
 * and runs recordStats, which executes a statement scoped to clientId and seqNum and returns the
 * pooled connection.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.maintenance.ConnectionPool;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.contract.SyncManager.SMFileType;
import com.velronia.syncrify.db.ExACTIVEFILES;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.DeleteRetentionCleaner;
import com.velronia.syncrify.util.FileVersions;
import com.velronia.syncrify.util.JobRegistry;
import com.velronia.syncrify.util.SyncManagerFactory;
import com.velronia.syncrify.util.SyncTaskStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActiveFileList extends ProtocolResponse {

	/**
	 * Holds every entry when the RDBMS is off, and the entries whose insert failed when it is on.
	 * findEntry binary-searches it, so it must be sorted first, as processDirectory does.
	 */
	private List<SyncItem> pendingEntries = new ArrayList<SyncItem>(1000);
	/**
	 * Taken from the static counter at construction. With clientId it scopes every database row,
	 * statement and lookup to this instance.
	 */
	private int seqNum = 0;
	/**
	 * Temporary file that readBody writes the received records to. It stays null until readBody
	 * runs.
	 */
	private File outputFile = null;
	/**
	 * Pooled connection borrowed lazily by checkQuota and reused across calls until recordStats
	 * hands it back.
	 */
	private Connection connection = null;
	
	/**
	 * Shared by all instances and incremented under MUTEX in the constructor.
	 */
	private static int instanceCount = 0;

	/**
	 * Counts the records read in readBody, not the entries added later.
	 */
	private int entryCount;

	// Lock guarding instanceCount.
	private static final String MUTEX = "";

	@Override
	protected void readBody(InputStream in) throws VelroniaException, IOException {

		// The value read here is used as the record count: 3 means three SyncItem records follow.
		int buildVersion = readVersion(in);
		
		// Instead of keeping the list in memory, write it to the file system.
		outputFile = TempFileManager.getInstance().createTempFileOnExit(StringDecoder.decode(""));
		// Records go to the file through writeRecord and are not added to pendingEntries, so
		// readBody alone leaves the in-memory list empty.
		DataOutputStream dos = new DataOutputStream(
				new BufferedOutputStream(new FileOutputStream(outputFile)));
		
		for (int i = 0; i < buildVersion; i ++){
			SyncItem si = new SyncItem();
			si.readFrom(in);

			entryCount++;
			
			si.writeRecord(dos);
		}
		// Flushing before closing pushes the buffered records into the file before anyone reads
		// it.
		dos.flush();
		dos.close();

	}


	@Override
	protected String getHeaderText() {
		return "";
	}



	/**
	 * The constructor gives ProtocolResponse 0L as its second argument and numbers the instance
	 * from the shared counter.
	 */
	public ActiveFileList(int clientId, long jobStartTime) {
		super(clientId, 0L);
		synchronized (MUTEX) {
			instanceCount++;
		}
		// The first instance gets seqNum 1, the third gets 3, and so on.
		seqNum = instanceCount;
	}

	/**
	 * Returns the cached connection, or borrows one from the shared pool and caches it. On
	 * SQLException it logs and returns null, leaving the field null so the next call tries the
	 * pool again.
	 */
	private Connection checkQuota() {
		if (connection != null) {
			return connection;
		}
		try {
			connection = ConnectionPool.getSharedInstance().getConnection();
			return connection;
		}catch (SQLException se) {
			LoggingFW.log(40000, this, se.getMessage(), se);
		}
		return null;
	}

	/**
	 * With the RDBMS on, each item goes through addEntry, so failed inserts still land in
	 * pendingEntries. Otherwise the whole list is appended in one call.
	 */
	private void addEntries(List<SyncItem> list){
		if (StaticConfig.getInstance().isRdbmsEnabled()){
			for (int i = 0; i < list.size(); i ++){
				addEntry(list.get(i));
			}
		}else {
			pendingEntries.addAll(list);
		}

	}
	
	
	/**
	 * Does nothing when the RDBMS is off. Otherwise it builds a statement from decoded text plus
	 * clientId and seqNum, runs it as an update, and logs the affected row count and the elapsed
	 * time.
	 */
	private void recordStats(){
		if (!StaticConfig.getInstance().isRdbmsEnabled()){
			return;
		}

        StringBuilder sb = new StringBuilder(StringDecoder.decode(""));
        sb.append(clientId);
        sb.append(StringDecoder.decode(""));
        sb.append(seqNum);
        String deleteSQL = sb.toString();
        
        try {
        	long start = System.currentTimeMillis();

        	Statement statement = checkQuota().createStatement();
        	int rc = statement.executeUpdate(deleteSQL);

        	long end = System.currentTimeMillis();

            LoggingFW.log(10000, StringDecoder.decode(""), 
            		new StringBuilder(StringDecoder.decode("")).append(rc).append(StringDecoder.decode("")).append(FileUtil.formatDuration(end-start)).append(StringDecoder.decode("")).toString());
            statement.close();
        }catch (Exception e) {
        	LoggingFW.log(40000, this, e.getMessage(), e);
        }finally {
            // Runs whether or not the update succeeded, so the connection always goes back to the
            // pool after the entries are sent.
            ConnectionPool.getSharedInstance().returnConnection(connection);
        }
		
	}
	
	/**
	 * Stores the item's status as the action, along with its path and seqNum. If anything throws,
	 * it logs the path and client and keeps the item in memory so the entry is not dropped.
	 */
	public void addEntry(SyncItem si){
		if (StaticConfig.getInstance().isRdbmsEnabled()){
			try {
				ExACTIVEFILES af = new ExACTIVEFILES(checkQuota());

				af.setACTION(si.getStatus());
				af.setFILENAME(si.getPath());
				af.setJOBNUMBER(clientId);  // Note: Put clientId instead of jobnumber. 
				af.setSEQNUM(seqNum);
				af.insert();			
			} catch (Exception e) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).append(StringDecoder.decode("")).append(si.getPath()).append(StringDecoder.decode("")).append(clientId).toString(), e);
				pendingEntries.add(si);
			}
		}else {
			pendingEntries.add(si);
		}
	}


	/**
	 * Only the sign of the result matters to callers: negative means not listed. The database path
	 * returns 1 or -1 by primary key. The list path returns Collections.binarySearch's index, or a
	 * negative insertion point, which needs pendingEntries sorted by SyncItem's natural order.
	 */
	private int findEntry(SyncItem siLookup){
		if (StaticConfig.getInstance().isRdbmsEnabled()){
			try {
				ExACTIVEFILES af = new ExACTIVEFILES(checkQuota());
				if (!af.fetchByPk(new Integer(clientId), new Integer(seqNum), siLookup.getPath())){
					return -1;
				}
				return 1;
			} catch (SQLException se) {
				LoggingFW.log(40000, this, se.getMessage(), se);
				// A failed lookup falls back to the in-memory list, which holds only items whose
				// insert failed or that were added without the RDBMS.
				return Collections.binarySearch(pendingEntries, siLookup);
			}
		}else {
			return Collections.binarySearch(pendingEntries, siLookup);
		}
	}
		
	
	/**
	 * Streams the entries to os, from pendingEntries or from the rows selected for clientId and
	 * seqNum. A false result from writeTo stops the stream and logs the time elapsed since
	 * startTime.
	 */
	private void writeEntries(OutputStream os, boolean checkSecurity){
		SyncTaskStatus activeJob = JobRegistry.getInstance().getActiveJob(clientId);
		int count = 0;
		activeJob.setDetails(StringDecoder.decode(""));
		
		
		// In this branch count is never incremented, so the closing log reports 0.
		if (!StaticConfig.getInstance().isRdbmsEnabled()){
			int limit = pendingEntries.size();
			for (int i  = 0; i < limit; i ++){
				if (!pendingEntries.get(i).writeTo(os, checkSecurity)){
					LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(System.currentTimeMillis()-this.startTime).append(StringDecoder.decode("")).toString());
					break;
				}
			}
		}else {
	        StringBuilder sbSQL = new StringBuilder(StringDecoder.decode(""));
	        sbSQL.append(clientId);
	        sbSQL.append(StringDecoder.decode(""));
	        sbSQL.append(seqNum);
	        sbSQL.append(StringDecoder.decode(""));
	        String sql = sbSQL.toString();
	        

	        Statement statement = null;
	        ResultSet rs = null;
	        try {
	            LoggingFW.log(10000, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(clientId).toString());
	            statement = checkQuota().createStatement();
	            // Column 1 is read as the file name and column 2 as the action.
	            rs = statement.executeQuery(sql);

	            // One SyncItem is reused for every row, because writeTo finishes with it before
	            // the next row overwrites its fields.
	            SyncItem si = new SyncItem();
	            while (rs.next()) {
	                String filename = rs.getString(1);  //FILENAME
	                int action = rs.getInt(2);         //ACTION
	                si.setStatus(action);
	                si.setPath(filename);

	                if (!si.writeTo(os, checkSecurity)) {
	      				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(System.currentTimeMillis() - this.startTime).append(StringDecoder.decode("")).toString());
	                	break;
	                }
	                count++;
	                
	                // Updates the job details and logs every 2000 written rows, for example at
	                // 2000 and 4000.
	                if ((count % 2000) == 0){
	 					activeJob.setDetails(new StringBuilder(StringDecoder.decode("")).append(count).append(StringDecoder.decode("")).toString());	                	
	                	LoggingFW.log(10000, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(count).append(StringDecoder.decode("")).append(clientId).toString());
	                }
	            }
	            rs.close();
	            statement.close();
	            
	        } catch (SQLException e) {
	        	LoggingFW.log(40000, this, e.getMessage(), e);
	        }
		}
        LoggingFW.log(10000, StringDecoder.decode(""), new StringBuilder().append(count).append(StringDecoder.decode("")).append(clientId).toString());
	}

    /**
     * Returns the total number of entries written so far.
     */
    public int getEntryCount(){
    	return entryCount;
    }
    
	/* Overridden Methods */

    @Override
	public int getRevision() {
		return 10;
	}

    /**
     * The count goes out first so the receiver knows how many entries follow. The security check
     * is skipped only when the job name equals FileUtil.UNCHECKED_JOB_TYPE.
     */
    @Override
	protected void writeBody(OutputStream os) throws IOException {
		writeInt(os, getBuildVersion());
		
		String jobType = JobRegistry.getInstance().getJobName(clientId);
		writeEntries(os, !FileUtil.UNCHECKED_JOB_TYPE.equals(jobType));
		
		// Runs after every entry has been written, since the entries are read from the same rows
		// this call scopes.
		recordStats();
	}

	/**
	 * Goes through each file of the directory and collects the files that are not in the active list.
	 */
	public void processDirectory(String userId, String folderName, String dirName, SyncTaskStatus activeTask, boolean remove) throws IOException {

		SyncManager sm = SyncManagerFactory.createSyncManager();

		// A dry-run task reads the dynamic file type. Otherwise, or with no task, it reads the
		// regular type.
		SMFileType fileType = SMFileType.regular;
		if (activeTask != null) {
			fileType = activeTask.isDryRun()? SMFileType.dynamic : SMFileType.regular;
		}

        File parentDir = sm.getAbsoluteFile(userId, folderName, dirName, "", fileType);
        
        // The user holder supplies this user's delete-retention days, used further down.
        DefaultUserHolder udh = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userId, null);
        
        
		// If the folder cannot be resolved, the call logs the user, folder and directory and
		// returns without scanning.
		if (parentDir == null){
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(userId).append(StringDecoder.decode("")).append(folderName).append(StringDecoder.decode("")).append(dirName).toString());
			return;
		}

        LoggingFW.log(10000, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(pendingEntries.size()).toString());
        
        // Sort the list before we can perform a binary search
        Collections.sort(pendingEntries);
        
        logDebugInfo();


		activeTask.setDetails(new StringBuilder(StringDecoder.decode("")).append(remove? StringDecoder.decode("") : StringDecoder.decode("")).toString());
		// The directory listing is spooled to a temporary file and read back with readUTF until
		// EOFException, so the listing is not held in memory.
		File workingFile = TempFileManager.getInstance().createTempFileOnExit(StringDecoder.decode(""));
        DataOutputStream dos = new DataOutputStream(
        						new BufferedOutputStream(new FileOutputStream(workingFile)));
        int fileCount = FileUtil.writeFileList(parentDir, FileVersions.getMatchingFilter(""), dos, false);
        dos.close();
        

        DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(workingFile)));
        LoggingFW.log(10000, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(fileCount).toString());
        SyncItem si = new SyncItem();
        int total = 0;
        // The length includes the trailing separator. For "/data/u1" (8 characters) it is 9, so
        // "/data/u1/a.txt" becomes "a.txt", and shorter lines such as the parent itself are
        // skipped.
        int parentDirLength = parentDir.getAbsolutePath().length() + 1;

        // New items are collected here and added only after the scan.
        List list = new ArrayList(10);

        long start = System.currentTimeMillis();
        DeleteRetentionCleaner drc = new DeleteRetentionCleaner(clientId);
        // Bit 9 of the task type decides the backup argument passed to deleteWithStats.
        boolean backup = isFlagSet(activeTask.getType(), 9);
        while (true) {
            try {
                String line = dis.readUTF();
                if (line != null) {
                    if (line.length() < parentDirLength) {
                        continue;
                    }
                    
                    // Progress and timestamp are updated every 300 counted lines, for example at
                    // 300 and 600 of fileCount.
                    if(++total % 300 == 0) {
                		activeTask.setDetails(new StringBuilder(StringDecoder.decode("")).append(total).append(StringDecoder.decode("")).append(fileCount).append(StringDecoder.decode("")).toString());
                		activeTask.setTimestamp(System.currentTimeMillis());
                    }

                    String local_path = line.substring(parentDirLength);
                    
                    si.setPath(local_path);
        			int status_remote = findEntry(si);

        			if (status_remote >= 0) { // If there is no action required, skip this entry.
        				continue;
        			}

        			File f = new File(line);
        			// Unlisted paths that are not regular files are never added. Among them, an
        			// empty directory is deleted and anything else is skipped.
        			if (!f.isFile()) {
                        if (f.isDirectory()) {
                            // Remove the directory if it is empty.
                            File[] subFolders = f.listFiles();
                            if (subFolders != null && subFolders.length == 0){
                                f.delete();
                            }
                        }
                        continue;
        			}
        			
        			SyncItem newItem = new SyncItem();
    				newItem.setPath(local_path);

    				// Unlisted files get status 4 when removing and status 5 otherwise.
    				if (remove) {
        				newItem.setStatus(4);
        				if (LoggingFW.isDebugEnabled("")){
      	                	LoggingFW.log(10000, "", new StringBuilder(StringDecoder.decode("")).append(local_path).append(StringDecoder.decode("")).append(status_remote).append(StringDecoder.decode("")).toString());
        				}

    				}else {
        				newItem.setStatus(5);
        				if (LoggingFW.isDebugEnabled("")){
        					LoggingFW.log(10000, "", new StringBuilder(StringDecoder.decode("")).append(local_path).toString());
        				}
    				}

        			list.add(newItem);

        			if (remove){
    	    			// Uses the smaller of the configured days (default 100) and the user's
    	    			// days: config 100 and user 30 gives 30.
    	    			int retentionDays = AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 100);
    	    			if (udh.getDaysForDeleteRetention() < retentionDays) {
    	    				retentionDays = udh.getDaysForDeleteRetention();
    	    			}
    					// Zero or fewer days deletes now, recording the file length as progress
    					// and removing versions when the task depth is above 0. A positive value
    					// only records the deletion with that retention.
    					if (retentionDays <= 0){
    						recordProgress(f.length(), 0);
    						
    						if (activeTask.getDepth() > 0){
    							FileVersions.deleteVersions(f);
    						}

    						drc.deleteWithStats(f, 0, backup);
        				}else {
    						drc.recordDeletion(f, retentionDays);
        				}
        			}
                }
            } catch (EOFException ee) {
                break;
            }
        }
        
        // Closed once, after every file has gone through it.
        drc.close();

        long end = System.currentTimeMillis();

        LoggingFW.log(10000, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(end-start).append(StringDecoder.decode("")).toString());
        
        // Adding after the scan keeps findEntry from matching files found in this same pass. The
        // working file is then closed and deleted.
        addEntries(list);
        dis.close();            	

        workingFile.delete();
	}


	@Override
	protected void setDetail(String detail) {
		
	}

	/**
	 * With the RDBMS on, it runs a count query and reads column 1 of the first row. Any exception
	 * is logged and falls back to the size of pendingEntries, which is also the answer when the
	 * RDBMS is off.
	 */
	private int getBuildVersion(){
		if (StaticConfig.getInstance().isRdbmsEnabled()){
	        StringBuilder sbSQL = new StringBuilder(StringDecoder.decode(""));
	        sbSQL.append(clientId);
	        sbSQL.append(StringDecoder.decode(""));
	        sbSQL.append(seqNum);
	        sbSQL.append(StringDecoder.decode(""));
	        String sql = sbSQL.toString();

	        Statement statement = null;
	        ResultSet rs = null;
	        try {
			        statement = checkQuota().createStatement();
		            rs = statement.executeQuery(sql);
		            rs.next();
		            int rc = rs.getInt(1);
		            rs.close();
		            statement.close();
		            return rc;
	        }catch (Exception e) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString(), e);
			}
	        return pendingEntries.size();

	    }else {
		    return pendingEntries.size();
		}
	}


	@Override
	public void writeEntry(OutputStream os, int remoteCommand, String data) {
		/* Not used. This is sent from client to server */
	}


	@Override
	public void service(HttpServletRequest servletRequest,
			HttpServletResponse servletResponse, 
			InputStream toServer,
			OutputStream toClient) throws IOException {}

	/**
	 * Only when debug logging is on: logs clientId and the entry count. The count runs a database
	 * query when the RDBMS is enabled.
	 */
	private void logDebugInfo() {

		if (LoggingFW.isDebugEnabled("")){
        	LoggingFW.log(10000, "", StringDecoder.decode(""));
        	LoggingFW.log(10000, "", new StringBuilder(StringDecoder.decode("")).append(clientId).toString());
        	LoggingFW.log(10000, "", new StringBuilder(StringDecoder.decode("")).append(getBuildVersion()).toString());
        	LoggingFW.log(10000, "", StringDecoder.decode(""));
        }
	}
	
	public File getOutputFile(){
		return outputFile;
	}
}
