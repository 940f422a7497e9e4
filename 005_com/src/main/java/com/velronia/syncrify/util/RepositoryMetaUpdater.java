package com.velronia.syncrify.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * Maintains the meta files that hold the size and file statistics of each repository.
 */
public class RepositoryMetaUpdater {

    private static final String DISK_SIZE_KEY = "diskSize";
    private static final String LAST_ACCESS_KEY = "lastAccess";
    private static final String ENCRYPTED_KEY = "encrypted";
    private static final String TOTAL_SAVINGS_KEY = "totalSavings";
    private static final String	TOTAL_FILES_KEY = "totalFiles";
	private static final String TOTAL_BYTES_DELTA_KEY = "totalBytesDeltaFiles";
	private static final String TOTAL_BYTES_VERSIONED_KEY = "totalBytesVersionedFiles";
	private static final String TOTAL_DELTA_FILES_KEY = "totalDeltaFiles";
	private static final String TOTAL_VERSIONED_FILES_KEY = "totalVersionedFiles";
    
    // Constants
    public final static String META_SUFFIX = ".meta";
    public static final String EMPTY = "";
    private static final String LOG_SOURCE = "MetaFileUpdater";

    
    public RepositoryMetaUpdater() {
    }

    
    /**
     * Updates the meta file of a repository for the user with the given login. 
     * 
     * @param login
     * @param repositoryName
     * @param updateAccessTime
     * @param rebuildSize
     * @return false if the user is not found
     */
    public boolean updateMetaForUser( String login, String repositoryName, boolean updateAccessTime, boolean rebuildSize) {       	
    	DefaultUserHolder userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder( login, null);
    	if ( userHolder == null) 
    		return false; 
    	return updateMetaFile( userHolder, repositoryName, updateAccessTime, rebuildSize);
    }

    
    /**
     * Deletes or checks the repository entry and then loads the stats for the given repository. 
     * 
     * @param userHolder
     * @param repositoryName
     * @param catalogFilePath
     * @param rebuildSize
     * @return 
     */
    public RepositoryStats prepareEntry( DefaultUserHolder userHolder, String repositoryName, String catalogFilePath, boolean rebuildSize) {
    	try {
			if ( userHolder != null) {
	        	File fullRepositoryPath = userHolder.getFullRepositoryPath();
	        	File targetRepository = new File( fullRepositoryPath, repositoryName + EMPTY);
	        	if ( !isInside( fullRepositoryPath, targetRepository)) {
	        		LoggingFW.log( 40000, this, "Invalid repository name: " + repositoryName);
	        	}
	        	else if ( !rebuildSize) {
	        		targetRepository.delete();
	        	}
	        	else {
	        		if ( !CommonUtil.writeText( targetRepository, StringDecoder.xorDecode("") + catalogFilePath + StringDecoder.xorDecode("") + CommonUtil.LINE_SEPARATOR)) {
	        			LoggingFW.log( 40000, this, StringDecoder.xorDecode("") + targetRepository);
	        		}
	        	}
			}
			else {
				LoggingFW.log( 40000, this, StringDecoder.xorDecode("") );
			}
		} catch (Exception e) {
			LoggingFW.log( 40000, this, StringDecoder.xorDecode("") + e.getMessage());
		}
        return loadRepositoryStats( userHolder, repositoryName);
    }
    
    
    /**
     * Updates the meta file per repository 
     * <p/> 
     * <ol> 
     * <li>. Load the old meta file. 
     * <li>. If rebuildSize is set and the old meta file already holds a disk size, 
     * do nothing. 
     * <li>. Otherwise walk the tree and recompute the totals, unless the config 
     * flag is set, in which case the disk size is set to zero. 
     * <li>. Update the field 'last accessed', if requested. 
     * <li>. Save the meta file and, if the totals were recomputed, update the user's disk usage. 
     * </ol>
     * @param userHolder
     * @param repositoryName
     * @param updateAccessTime
     * @param rebuildSize
     * @return always true
     */
    public boolean updateMetaFile( DefaultUserHolder userHolder, String repositoryName, 
    		boolean updateAccessTime, boolean rebuildSize)  {
        File fullRepositoryPath = userHolder.getFullRepositoryPath();
        if ( !fullRepositoryPath.exists()) {
        	fullRepositoryPath.mkdirs();
        }
        File metaFile = new File( fullRepositoryPath, repositoryName + META_SUFFIX);
        
        // Use the location registered for this repository, if any; otherwise its folder under the repository path. 
        if ( !isInside( fullRepositoryPath, metaFile)) {
        	LoggingFW.log( 40000, this, "Invalid repository name: " + repositoryName);
        	return true;
        }
        File targetRepository = RepositoryExceptionStore.getInstance().getDirectory( userHolder.getLogin(), repositoryName);
        if ( targetRepository == null) {
        	targetRepository = new File( fullRepositoryPath, repositoryName);
        	if ( !isInside( fullRepositoryPath, targetRepository)) {
        		LoggingFW.log( 40000, this, "Invalid repository name: " + repositoryName);
        		return true;
        	}
        }
        Properties prop = new Properties();
        
        try {
        	Reader oldFile = null;
        	if ( metaFile.exists()) {
        		oldFile = new FileReader( metaFile);
        		prop.load( oldFile);
        		oldFile.close();
        	}
    		
    		String oldHolderSize = prop.getProperty( DISK_SIZE_KEY, StringDecoder.xorDecode(""));
        	if ( rebuildSize && !oldHolderSize.equalsIgnoreCase( StringDecoder.xorDecode(""))) {
        		return true;
        	}
        	boolean sizeRecomputed = false;
        		
            // file versioning - BEGIN
            if ( AppConfig.getInstance().getBooleanValue( StringDecoder.xorDecode(""))) {
                prop.setProperty( DISK_SIZE_KEY, "0");
            }
            else {
                // Means we need to read the directory and update the content. 
                ScanTotals t = new ScanTotals();
                scanTree( targetRepository, t);

                prop.setProperty( DISK_SIZE_KEY, t.diskSize + "");	
                prop.setProperty( TOTAL_BYTES_DELTA_KEY, t.totalBytesDeltaFiles + "");
                prop.setProperty( TOTAL_BYTES_VERSIONED_KEY, t.totalBytesVersionedFiles + "");
        		prop.setProperty( TOTAL_DELTA_FILES_KEY, t.totalDeltaFiles + "");
        		prop.setProperty( TOTAL_FILES_KEY, t.totalFiles + "");
        		prop.setProperty( TOTAL_VERSIONED_FILES_KEY, t.totalVersionedFiles + "");
        		prop.setProperty( TOTAL_SAVINGS_KEY, t.totalSavings + "");
                sizeRecomputed = true;
            }
            // file versioning - END
        	
        	if ( updateAccessTime) {
        		prop.setProperty( LAST_ACCESS_KEY, System.currentTimeMillis() + "");
        	}
        	FileWriter newFile = new FileWriter( metaFile);
        	prop.store( newFile, StringDecoder.xorDecode("") + repositoryName);
        	newFile.close();
        	
        	if ( sizeRecomputed) {
                long newHolderSize = computeDiskUsage( userHolder);
        		UserManagerFactory.getInstance().createUserManager().setDiskUsage( userHolder.getLogin(), newHolderSize);
        	}
        } catch (IOException ioe) {
			LoggingFW.log( 40000, this, StringDecoder.xorDecode("") + metaFile.getAbsolutePath() + StringDecoder.xorDecode("") + ioe.getMessage());
		}
        return true;
    }

    
    /**
     * Updates the meta files of all repositories of a user. 
     * @param userHolder
     * @param rebuildSize
     */
    private void updateAllRepositories( DefaultUserHolder userHolder, boolean rebuildSize) {
    	boolean updateAccessTime = false;
    	File[] files = userHolder.getFullRepositoryPath().listFiles();
        if ( files != null) {
        	for (int i=0; i < files.length; i++) {
        		if (files[i].isDirectory()) {
                    LoggingFW.log( 10000, LOG_SOURCE, StringDecoder.xorDecode("") + userHolder.getLogin() + StringDecoder.xorDecode("") + files[i].getName());
        			updateMetaFile( userHolder, files[i].getName(), updateAccessTime, rebuildSize);
        		}
        	}
        }
        
        // Also update the repositories registered in the exception store. 
        List exceptions = RepositoryExceptionStore.getInstance().getSubKeys( userHolder.getLogin());
        for (int i=0; i < exceptions.size(); i++) {
            LoggingFW.log( 10000, LOG_SOURCE, StringDecoder.xorDecode("") + userHolder.getLogin() + StringDecoder.xorDecode("") + (String) exceptions.get( i));
            updateMetaFile( userHolder, (String) exceptions.get( i), false, true);
        }
        
        LoggingFW.log( 10000, LOG_SOURCE, StringDecoder.xorDecode("") + userHolder.computeDiskUsage());
    }

    
    /**
     * Sets the encrypted flag for given repository and user. 
     * @param userHolder
     * @param repositoryName
     * @param flag
     */
    public void setEncryptedFlag( DefaultUserHolder userHolder, String repositoryName, int flag) {
        File fullRepositoryPath = userHolder.getFullRepositoryPath();
        if ( !fullRepositoryPath.exists()) {
        	fullRepositoryPath.mkdirs();
        }
        File metaFile = new File( fullRepositoryPath, repositoryName + META_SUFFIX);
        if ( !isInside( fullRepositoryPath, metaFile)) {
        	LoggingFW.log( 40000, this, "Invalid repository name: " + repositoryName);
        	return;
        }
        
        Properties prop = new Properties();
        boolean changed = false; 
        
        try {
        	Reader oldFile = null;
        	if ( metaFile.exists()) {
        		oldFile = new FileReader( metaFile);
        		prop.load( oldFile);
        		oldFile.close();
        		boolean oldVal = prop.getProperty( ENCRYPTED_KEY, "false").equals( StringDecoder.xorDecode(""));
        		
        		// so if old value was true and it is set to flag=0 then toggle it 
        		if ( oldVal && flag == 0) {
        			flag = -1;
        			prop.setProperty( ENCRYPTED_KEY, "false");
        			changed = true; 
        		}
        		// set it to true
        		else if ( !oldVal && flag != 0) {
        			changed = true; 
        			prop.setProperty( ENCRYPTED_KEY, StringDecoder.xorDecode(""));
        		}
        	}
        	else {
        		// the file does not exist
        		prop.setProperty( ENCRYPTED_KEY, ( flag == 0) ? "false" : StringDecoder.xorDecode(""));
        		changed = true;
        	}
        	
        	if ( !changed) {
        		return;
        	}
        	
        	FileWriter newFile = new FileWriter( metaFile);
        	prop.store( newFile, StringDecoder.xorDecode("") + repositoryName);
        	newFile.close();
        } catch (IOException ioe) {
			LoggingFW.log( 40000, this, StringDecoder.xorDecode("") + metaFile.getAbsolutePath() + StringDecoder.xorDecode("") + ioe.getMessage());
		}
    }
    
	/**
	 * Computes the disk usage of the entire repository for given user. 
	 * @return
	 */
	public long computeDiskUsage( DefaultUserHolder userHolder)  {
		File fullRepositoryPath = userHolder.getFullRepositoryPath();
		if ( fullRepositoryPath == null || !fullRepositoryPath.exists()) {
			return 0;
		}
		
		long totalDiskUsage = 0;
		
		File[] repositories = fullRepositoryPath.listFiles();
        if ( repositories == null) { return 0; }
		
		for (int i=0; i < repositories.length; i++) {			
        	if (repositories[i].isDirectory()) {
        		RepositoryStats entry = loadRepositoryStats( userHolder, repositories[i].getName());
        		if ( entry != null && entry.isLoaded()) {
        			totalDiskUsage += entry.getDiskSize();
        		}
        	}
        }
		return totalDiskUsage;
	}

	
    /**
     * Computes the total stats for all repositories for this user. 
     * <p/> It does the following: 
     * 1) For each repository load the associated meta file
     * 2) Add its stats to the totals
     * 3) Return the totals. 
     * @param userHolder
     * @return
     */
    public RepositoryStats computeUserUsage( DefaultUserHolder userHolder) {
    	RepositoryStats totals = new RepositoryStats();
		File fullRepositoryPath = userHolder.getFullRepositoryPath();
		if ( fullRepositoryPath == null || !fullRepositoryPath.exists()) {
			return totals;
		}
		
		File[] repositories = fullRepositoryPath.listFiles();
        if ( repositories == null) { return totals; }
		
		for (int i=0; i < repositories.length; i++) {			
        	if (repositories[i].isDirectory()) {
        		RepositoryStats entry = loadRepositoryStats( userHolder, repositories[i].getName());
        		if ( entry != null && entry.isLoaded()) {
        			totals.accumulate( entry);
        		}
        	}
        }
		
		return totals;
    }
    

    /**
     * Updates the meta files of all repositories of a user on a new thread.  
     * @param userHolder
     * @param rebuildSize
     */
	public void updateUserAsync( final DefaultUserHolder userHolder, final boolean rebuildSize) {
	    Runnable r = new Runnable() {
    		public void run() { 
    			updateAllRepositories( userHolder, rebuildSize); 
    		}
    	};
	    new Thread( r).start();
	}

	
	public void updateAllUsersAsync() {
	    Runnable r = new Runnable() {
    		public void run() { 
    			updateAllUsers(); 
    		}
    	};
	    new Thread( r).start();
	}

	
	/**
	 * Loads the repository size from the property file.
	 * @param userHolder
	 * @param repositoryName
	 * @return null if the user holder is null or the meta file does not exist inside the repository path
	 */
	public RepositoryStats loadRepositoryStats( DefaultUserHolder userHolder, String repositoryName) {

		if ( userHolder == null) { return null; }
		
		RepositoryStats entry = new RepositoryStats();
        File baseDir = userHolder.getFullRepositoryPath();
        File metaFile = new File( baseDir, repositoryName + META_SUFFIX);
        File actualFile = new File( baseDir, repositoryName + EMPTY);
        if ( !isInside( baseDir, metaFile)) { return null; }
        if ( !metaFile.exists()) { return null; }
        Properties prop = new Properties();
		try {
	    	Reader oldFile = new FileReader( metaFile);
	    	prop.load( oldFile);
			oldFile.close();
			
			entry.setFileExisting( actualFile.exists());
			entry.setDiskSize( Long.parseLong( prop.getProperty( DISK_SIZE_KEY, "0")));
			entry.setLastAccess( Long.parseLong( prop.getProperty( LAST_ACCESS_KEY, "0")));
			boolean encrypted = prop.getProperty( ENCRYPTED_KEY, "false").equals( StringDecoder.xorDecode("")) 
					               ? true : false;
			entry.setEncrypted( encrypted);
			
			entry.setTotalBytesDeltaFiles( Long.parseLong( prop.getProperty( TOTAL_BYTES_DELTA_KEY, "0")));
			entry.setTotalBytesVersionedFiles( Long.parseLong( prop.getProperty( TOTAL_BYTES_VERSIONED_KEY, "0")));
			entry.setTotalDeltaFiles( Long.parseLong( prop.getProperty( TOTAL_DELTA_FILES_KEY, "0")));
			entry.setTotalFiles( Long.parseLong( prop.getProperty( TOTAL_FILES_KEY, "0")));
			entry.setTotalVersionedFiles( Long.parseLong( prop.getProperty( TOTAL_VERSIONED_FILES_KEY, "0")));
			entry.setTotalSavings( Long.parseLong( prop.getProperty( TOTAL_SAVINGS_KEY, "0")));

			entry.setLoaded( true);
		} catch (IOException ioe) {
			LoggingFW.log( 40000, this, ioe.getMessage());
		} catch (NumberFormatException ne) {
			entry.setDiskSize( 0);
			entry.setEncrypted( false);
			entry.setLastAccess( 0);
			entry.setLoaded( false);
			LoggingFW.log( 30000, this, StringDecoder.xorDecode("") + ne.getMessage());
		}
		return entry;
	}

	
	// --------- Static Classes --------
	
    /** Wrapper class */
    private static class ScanTotals {
		long diskSize;
		long totalFiles;
		
		long totalBytesDeltaFiles;
		long totalBytesVersionedFiles;
		long totalDeltaFiles;
		long totalVersionedFiles;
		long totalSavings;
	};

	
	// --------- Private Methods -----------
	
	/**
	 * Returns true if the given file lies below the given base folder.
	 */
	private static boolean isInside( File baseDir, File file) {
		try {
			String base = baseDir.getCanonicalPath();
			String path = file.getCanonicalPath();
			if ( !base.endsWith( File.separator)) {
				base = base + File.separator;
			}
			return path.startsWith( base);
		} catch ( IOException ioe) {
			return false;
		}
	}
	
	/** 
	 * Walks through the tree and computes the disk size. 
	 */
	void scanTree( File baseDir, ScanTotals totals) {
		if ( !baseDir.isDirectory()) { return; }
		
        File[] children = baseDir.listFiles();
        if ( children == null) { return; }
        
        Arrays.sort( children, new Comparator() {
			public int compare(Object arg0, Object arg1) {
				return ((File) arg0).getName().compareTo( ((File) arg1).getName());
			}
        });
        
        // Walk the tree
        for (int i=0; i < children.length; i++) {
        	File child = children[i];
        	if ( child.isDirectory()) {
        		scanTree( child, totals);
        	}
        }

        // Let's compute the disk size now
        accumulateFileStats( baseDir, children, totals);
	}
	
   
    
    /*
     * Computes the total size of this folder. 
     * <p/> A child file could be deltas or actual files. For each 
     * deltas file, make sure the actual file exists. If it does not, 
     * delete its parts. 
     */
    private void accumulateFileStats( File baseDir, File[] files, ScanTotals totals) {
        Set processed = new HashSet();
        
        for (int i=0; i < files.length; i++) {
        	File file = files[i];
        	if ( file.isFile()) {
        		totals.diskSize += file.length();
        		
        		totals.totalFiles ++;
        		
                // file versioning - BEGIN
        		if ( FileVersion.isValidName( file.getName())) {
        			
        			// Count the actual file only once, and only if it exists. 
        			String fileName = FileVersion.stripSuffix( file.getName());
        			
        			if ( !processed.contains( fileName)) {
            			File actFile = new File( baseDir, fileName);
            			
            			// If the file exists then we count it as a versioned file and add its size into totals. 
            			if ( actFile.exists()) {
            				totals.totalBytesVersionedFiles += actFile.length();
	            			totals.totalVersionedFiles ++;
	            			
	            			try {
		            			FileVersion parent = new FileVersion( file.getName());
		            			if ( parent.timestamp > 0 && parent.timestamp > file.length()) {
		            				long totalSaved = parent.timestamp - file.length();
		            				totals.totalSavings += totalSaved;
		            			}
	            			} catch ( InvalidInputException iie) {
	            			    LoggingFW.log( 30000, this, StringDecoder.xorDecode("") + iie.getMessage());
	            			}
            			}
            			
            			// If the file does not exist then this is a bogus entry and should be deleted. 
            			else {
            				LoggingFW.log( 10000, LOG_SOURCE, StringDecoder.xorDecode("") + file + StringDecoder.xorDecode("") + actFile.getName());
            				FileMerger.deleteParts( actFile);
            			}

            			processed.add( fileName);
        			}
					
					totals.totalBytesDeltaFiles += file.length();
					totals.totalDeltaFiles ++;
        		}
                // file versioning - END
        	}
        }
    }

	
	/**
	 * Updates the meta files of all repositories of every user.  
	 */
	private void updateAllUsers() {
    	UserManager userManager = UserManagerFactory.getInstance().createUserManager();
    	List<UserBean> userBeans = userManager.getAllUsers();
    	if ( userBeans == null) { return; }
		
		for ( int i=0; i < userBeans.size(); i++) {
	    	DefaultUserHolder userHolder = userManager.fetchUserHolder( userBeans.get( i).getLogin(), null);
	    	if ( userHolder != null) {
	    		updateAllRepositories( userHolder, true);
	    	}
		}
	}

}
