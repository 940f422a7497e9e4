package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 *	Manages rotating file backups of files kept in a base directory. Backups
 *	are stored as zip archives named after the day of the week.
 */


public abstract class BackupRotator {

	/**
	 *	Backs up elements that need to be preserved - like configuration files.
	 *    The files are saved in a daily zip archive. If the archive was written
	 *    within the last day, it is not overwritten.
	 */
	
    public void backup() {
        try {
	        File				baseDir = getBaseDir();
	        File				backupDir = null; 
        	
        	backupDir = getBackupDir();

            File zipBackup = new File( backupDir, TGlob.calculateWeekday() + unnamed.h.k("") );
        	if( !isStale( zipBackup )) {	// skip if the archive was written within the last day
        		return;
        	}
        	
        	// Do the backup...
        	try {
	        	ZipUtil.zipDirectoryFiltered( baseDir.getAbsolutePath(), zipBackup.getAbsolutePath(), getBackupFilter() );
	        } catch( Exception e ) {
	            LoggingFW.log( 40000, this, unnamed.h.k("") + e.getMessage() );
	        }
        } catch( Throwable t ) {
            LoggingFW.log( 40000, this, unnamed.h.k("") + t.getClass().getName() + unnamed.h.k("") + t.getMessage() );
        }
    	
    }

    
    /**
     *	Returns the backup directory. It's a sub-directory of the base directory.
     *	@return the backup directory as a File. The directory is created if it doesn't exist.
     */
    
    protected File getBackupDir() {
        File	dirBackup = new File( getBaseDir(), unnamed.h.k("") );

        if( !dirBackup.exists()) 
       	  dirBackup.mkdirs();	//create backup dir if it doesn't exist
       	
       	return dirBackup;
    }
    
    
    /**
     *	Returns true if the supplied archive does not exist or
     *	was last modified more than a day ago.
     * 	@return true if the archive needs to be written again.
     */
    
    private boolean isStale( File zipBackup ) {
        if( !zipBackup.exists()) { //do a backup
        	return true;
        }
        
        if( zipBackup.lastModified() < (System.currentTimeMillis() - (86400000L)) ) // stale backup, back up again
        	return true;
        
        return false;
    }
    
    
    /**
     *	Creates a backup name for the supplied file by inserting the
     *	current date and time before the file's extension.
     *	@param name is the name of the file for which we want to create a backup
     *	@return a file name formatted according to the rule described above
     */
    
    protected String buildBackupName( String name ) {
    	String	baseName = TGlob.stripFileNameWithoutExtension( name );
    	String	extension = TGlob.getFileExtension( name, false );
    	String	date = TGlob.formatDateYYYY_MM_DD(System.currentTimeMillis(), true).replace(':', '_');
    	
    	return baseName + "" + date + extension;
    }
    
    
    
    /**
     *	Returns a newly created File instance pointing to the base directory from
     *	which we copy and restore files.
     *	@return the base directory as a new File instance.
     */
    
    protected abstract File getBaseDir();
    
        
    /**
     *	Restores an entry in the base directory from the backup
     *	archives, newest first. An existing file is first renamed
     *	with the current date and time inserted before its extension.
     *	@param xmlFileName is the name of the XML file to restore to the base directory, without
     *		any path
     *	@param verify set to true for XML file validation
     * 	@return true if the file was restored to the base directory
     */
    
    public boolean restoreFromBackup( String xmlFileName, boolean verify ) {
        String			pattern = unnamed.h.k("");	// Name pattern of the archives to restore from.
        		
        FilenameFilter	filter = new PatternFileFilter( pattern );
        File			dirBackup = getBackupDir();
        File[]			zips = dirBackup.listFiles( filter );

        Arrays.sort( zips, new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {			
				return Long.compare(o2.lastModified(), o1.lastModified() );
			}
		});
        
        // Rename the original file...
        File original = new File( getBaseDir(), xmlFileName );
        if( original.exists()) {
        	File ren = new File( getBaseDir(), buildBackupName( xmlFileName ));
        	if( !original.renameTo( ren )) {
        		LoggingFW.log( 40000, this, unnamed.h.k("") + xmlFileName + unnamed.h.k("") );
        		return false;
        	}
        }

        // Restore from the zips...
        for( int i = 0; i < zips.length; i++ ) {
        	if( restoreEntry( zips[ i ], xmlFileName, verify )) {
        		return true;
        	}
        }
        
        return false;
    }
    

    
    /**
     *	Returns a backup file filter. The filter is used when we
     *	back up files. For example, in a one case, we would only
     *	want to back up files that end in *.cfg. In another
     *	case, we might want to back up files that end in *.xml. 
     */
    
    protected abstract FilenameFilter getBackupFilter(); 


    /**
     *	Called to extract a file from the zip and verify it if
     *	we are told to.
     *	@return true if the file was restored
     */
    
    protected boolean restoreEntry( File zipToExtractFrom, String xmlFileName, boolean verify ) {
    	try {
	    	int count = ZipUtil.extractZip( zipToExtractFrom.getAbsolutePath(), getBaseDir().getAbsolutePath(), xmlFileName );
	    	if( count != 1 ) {
	    		return false;
	    	}
	
	    	if( verify ) {
	    		
				// Verify that this a good restore by reading the file and checking to make sure its a decent XML file.
				InputStream 	in = null;
				XmlConfig	xml = null;
				File		restored = new File( getBaseDir(), xmlFileName );
				try {
					in = new FileInputStream( restored );
					xml = new XmlConfig( in );
					if( xml.isLoaded() ) {
						LoggingFW.log( 20000, this, unnamed.h.k("") + xmlFileName + unnamed.h.k("") + zipToExtractFrom.getName() );
						return true;
					}
					LoggingFW.log( 20000, this, unnamed.h.k("") + xmlFileName + unnamed.h.k("") + zipToExtractFrom.getName()+unnamed.h.k("") );
					in.close();
					restored.delete();	// this is a bad file - don't keep it
				} catch( FileNotFoundException fnfe ) {
		    		LoggingFW.log( 20000, this, unnamed.h.k("") + xmlFileName + unnamed.h.k("") + zipToExtractFrom.getName() + unnamed.h.k("") );
				} catch( Throwable t ) {
					LoggingFW.log( 20000, this, unnamed.h.k("") + xmlFileName + unnamed.h.k("") + zipToExtractFrom.getName()+unnamed.h.k("") + t.getClass().getName() + unnamed.h.k("") + t.getMessage());
				} finally {
					try { if( in != null ) in.close(); in = null; } catch( IOException ioe ) {}
				}
	    	} else {
	    		// no verification requested
	    		LoggingFW.log( 20000, this, unnamed.h.k("") + xmlFileName + unnamed.h.k("") + zipToExtractFrom.getName() );
				return true;
	    	}
    	} catch( VelroniaException se ) {
    		LoggingFW.log( 30000, this, unnamed.h.k("") + xmlFileName + unnamed.h.k("") + zipToExtractFrom.getName()+unnamed.h.k("") + se.getMessage());
    	}
    	
    	return false;
    }
}
