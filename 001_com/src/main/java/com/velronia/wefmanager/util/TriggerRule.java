/*
 * Describes one trigger: which event types it reacts to as flag bits, which directory and file
 * name pattern it matches, when it expires, and which executable to start with which parameters.
 * parseLine and serialize use the same field order, with a leading build number that parseLine
 * skips, so a saved rule reads back into the same fields. applyToFiles checks each file through
 * matchesFile and, for each match, starts the executable with the arguments built by
 * expandArguments. toTriggerBean gives a display form of the same data.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FilterFactory;
import com.velronia.commons.util.PrefixFilter;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.VersionManager;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.bean.TriggerBean;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class TriggerRule
{
    public static final String ANY_FILE_NAME = "$ANY_FILE_NAME$";
    public static final String ANY_PATH = "$ANY_PATH$";
    public static final String ANY_USER = "$ANY_USER$";
    /**
     * Each flag value is a single bit, so one rule can cover several event types; for example,
     * flags 3 covers both upload and download.
     */
    public static final int DOWNLOAD_FLAG = 0x002;

    public static final int TYPE_FLAG_4 = 0x004;

    public static final int TYPE_FLAG_8 = 0x008;

    public static final int UPLOAD_FLAG = 0x001;
    
    private static final String EMPTY_STRING = "";
    private static final String LOG_SOURCE = "Trigger.trigMgr";
    
    /**
     * Milliseconds since the epoch, where zero or a negative value means the rule never expires.
     */
    private long expirationDate;
    private int flags;
    private String fileName;
    private String path;
    private String friendlyName;
    private String parameters;
    private String executablePath;
    private String userLogin;
    
    /**
     * Builds the process argument array with the executable first and then each parameter token. A
     * token that equals one of several keywords is replaced by the file's absolute path, the user,
     * the current date, time or timestamp, or the given time. The path needs a non-null file, the
     * user, date, time and timestamp need a non-null user, and the time needs a non-null time, so
     * with all three null every token stays as written.
     */
    private String[] expandArguments( File file, String user, String time ){
    	Tokenizer st = new Tokenizer( this.parameters, StringDecoder.decode("") );

    	// One slot for the executable, followed by one per parameter token
    	String[] args = new String[st.countTokens() + 1];
    	args[0] = this.executablePath;
    	
    	for ( int i = 0; i < st.countTokens(); i ++ ){
    		String value = st.getToken( i ).trim();
    		String intent = value;
    		
    		// This keyword is compared case-sensitively, while the later ones are compared
    		// ignoring case.
    		if ( file != null && intent.equals( StringDecoder.decode("")) ){
    			value = file.getAbsolutePath();
    		}else if ( user != null && intent.equalsIgnoreCase( StringDecoder.decode("") ) ){
    			value = user;
    		}else if ( user != null && intent.equalsIgnoreCase( StringDecoder.decode("")) ){
    			long epoch = System.currentTimeMillis();
    			value = com.velronia.commons.util.FileUtil.formatDate( epoch );
    		}else if ( user != null && intent.equalsIgnoreCase( StringDecoder.decode("") ) ){
    			long epoch = System.currentTimeMillis();
    			value = com.velronia.commons.util.FileUtil.formatTime( epoch );
    		}else if ( user != null && intent.equalsIgnoreCase( StringDecoder.decode("") ) ){
    			value = com.velronia.commons.util.FileUtil.getTimestamp();
    		}else if ( time != null && intent.equalsIgnoreCase( StringDecoder.decode("")) ){
    			value = time;
    		}
    		args[i + 1] = value;
    	}
    	
    	return args;
    }
    
    public TriggerBean toTriggerBean(){
        TriggerBean tb = new TriggerBean();
        // Passing null for file, user and time leaves every parameter unreplaced, so the shown
        // command keeps its keywords.
        tb.setExecutablePath( com.velronia.commons.util.FileUtil.join( expandArguments( null, null, null ), StringDecoder.decode("") ));
        tb.setExpirationDate( this.expirationDate );
        tb.setFileName( this.fileName );
        tb.setFriendlyName( this.friendlyName );
        tb.setPath( this.path );
        
        StringBuffer sb = new StringBuffer();
        // Type names are appended in the order upload, flag 4, download, flag 8, which is not
        // numeric bit order.
        if (( this.flags & UPLOAD_FLAG) == UPLOAD_FLAG ){
            sb.append( "Upload" );
        }
        if (( this.flags & TYPE_FLAG_4) == TYPE_FLAG_4 ){
            if ( sb.length() > 0 ) sb.append( EMPTY_STRING );
            sb.append( StringDecoder.decode("") );
        }
        if (( this.flags & DOWNLOAD_FLAG) == DOWNLOAD_FLAG ){
            if ( sb.length() > 0 ) sb.append( EMPTY_STRING );
            sb.append( "Download" );
        }
        if (( this.flags & TYPE_FLAG_8) == TYPE_FLAG_8 ){
            if ( sb.length() > 0 ) sb.append( EMPTY_STRING );
            sb.append( StringDecoder.decode("") );
        }
        tb.setTriggerTypeString( sb.toString() );
        
        tb.setUserLogin( this.userLogin );
        return tb;
    }

    
    public String serialize(){
        StringBuffer sb = new StringBuffer();
        
        // The build number is field 0, which parseLine skips by starting at field 1.
        sb.append( VersionManager.getInstance().getBuildNumber() ).append( EMPTY_STRING );
        
        sb.append( this.friendlyName ).append( EMPTY_STRING );
        sb.append( this.flags ).append( EMPTY_STRING );
        sb.append( this.parameters ).append( EMPTY_STRING );        
        sb.append( this.executablePath ).append( EMPTY_STRING );
        
        sb.append( this.expirationDate ).append( EMPTY_STRING );        
        sb.append( this.fileName ).append( EMPTY_STRING );
        sb.append( this.path ).append( EMPTY_STRING );
        sb.append( this.userLogin ).append( EMPTY_STRING );
        return sb.toString();
    }
    
    public long getExpirationDate() {
        return expirationDate;
    }
    public int getFlags() {
        return flags;
    }
    public String getUserLogin(){
    	return this.userLogin;
    }
    public String getExecutablePath() {
        return executablePath;
    }
    public String getFileName() {
        return fileName;
    }
    public String getParameters() {
        return parameters;
    }
    public String getPath() {
        return path;
    }
    public void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }
    public void setExecutablePath( String name ){
        this.executablePath = name;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
    public void setFileName( String fn ){
        this.fileName = fn;
    }
    public void setPath( String path ) {
        this.path = path;
    }    
    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }
    public String getFriendlyName() {
        return friendlyName;
    }
    public void setParameters(String parameters) {
        this.parameters = parameters;
    }
    public void setUserLogin( String user ){
    	this.userLogin = user;
    }
    
    public boolean matchesFile( File file, int type ) {
    	// Checks run in the order license type, expiry, event type, directory and then file name;
    	// each failing check is logged and returns false.
    	if ( LicBean.getInstance().getLicType() < 3 ){
    		LoggingFW.log( 10000, LOG_SOURCE, StringDecoder.decode("") );
            return false;
    	}else
    	if ( this.expirationDate > 0 && this.expirationDate < System.currentTimeMillis() ){
    	    LoggingFW.log( 10000, LOG_SOURCE, StringDecoder.decode("") );
            return false;
    	}else
    	if (( this.flags & type ) != type  ){
    	    LoggingFW.log( 10000, LOG_SOURCE, StringDecoder.decode("") );
            return false;
    	}
    	
    	if (!this.path.equals( ANY_PATH )){
    		boolean pathmatch = false;
    		// A path ending in this suffix loses its last character and is matched as a
    		// case-insensitive prefix of the file's absolute path, so it also covers
    		// subdirectories. Any other path must equal the file's parent directory exactly.
    		if ( this.path.endsWith( StringDecoder.decode("")) ){
    			String p = this.path.substring( 0, this.path.length() -1 );
    			if ( file.getAbsolutePath().toLowerCase().startsWith( p.toLowerCase() )){
					pathmatch = true;
				}

    		}else if ( file.getParentFile().equals( new File( this.path ) )){
				pathmatch = true;
			}
    		
    		// Rejection here needs the file to have a parent; a mismatch for a file with no parent
    		// falls through to the name check.
    		if ( file.getParent() != null && !pathmatch ){
    			LoggingFW.log( 10000, LOG_SOURCE, StringDecoder.decode("") + file.getParent() + StringDecoder.decode("") + this.path + StringDecoder.decode("") );
				LoggingFW.log( 10000, LOG_SOURCE, StringDecoder.decode("") );
				return false;
    		}
    	}
    	
    	// ANY_FILE_NAME accepts every name. Otherwise FilterFactory turns the pattern into a
    	// filter, which is applied to the parent directory and the file name.
    	if ( this.fileName.equals( ANY_FILE_NAME ) ){
    		return true;
    	}else{
    		PrefixFilter wf = new FilterFactory().createFilter( this.fileName );
    		if ( wf.accept( file.getParentFile(), file.getName() ) ){
    			return true;
    		}else{
    			LoggingFW.log( 10000, LOG_SOURCE, StringDecoder.decode("") );
    			return false;
    		}
    	}
    }
    public boolean parseLine( String line ) throws InvalidInputException {
        line = line.trim();

        // Lines with this prefix are skipped
        if ( line.startsWith( StringDecoder.decode("") ) ) return false;
                
        // At least 9 fields are needed: field 0, then friendly name, flags, parameters,
        // executable, expiration, file name, path and user login, in that order. A shorter line
        // returns false and sets no field.
        Tokenizer st = new Tokenizer( line, EMPTY_STRING, true );
        if ( st.countTokens() < 9 ){
            LoggingFW.log( 40000, this, StringDecoder.decode("") + st.countTokens() );
            return false;
        }
        int i = 1;
        
        this.friendlyName = st.getToken( i++ );
        try{
            this.flags = Integer.parseInt( st.getToken( i++ ) );
        }catch ( NumberFormatException nfe ){
            // Non-numeric flags or expiration abort parsing with InvalidInputException, and the
            // fields read before that point stay set on this object.
            throw new InvalidInputException( StringDecoder.decode("") + line );
        }
        this.parameters = st.getToken( i++ );
        this.executablePath = st.getToken( i++ );
        try{
            this.expirationDate = Long.parseLong(st.getToken( i++ ));
        }catch ( NumberFormatException nfe ){
            throw new InvalidInputException( StringDecoder.decode("") + line );
        }
        this.fileName = st.getToken( i++ );
        this.path = st.getToken( i++ );
        
        if ( path.endsWith( EMPTY_STRING ) || path.endsWith( StringDecoder.decode("") ) ) this.path = path.substring( 0, path.length() -1 );
        
        this.userLogin = st.getToken( i ++ );
        
        return true;
    }
    
    public boolean applyToFiles( List<File> files, int flag, String userLogin, String timeOfUpload ) throws com.velronia.commons.exception.VelroniaException {
    	// A null or empty file list starts nothing and returns false.
    	if ( files == null || files.size() == 0 ){
    		LoggingFW.log( 10000, LOG_SOURCE, StringDecoder.decode("") );
    		return false;
    	}
    	
    	Iterator<File> iter = files.iterator();
    	boolean success = false;
    	while ( iter.hasNext() ){
    		File file = iter.next();
    		LoggingFW.log( 10000, LOG_SOURCE, StringDecoder.decode("") + file + StringDecoder.decode("") );
            // Each file is checked separately, so one call can start the executable several times,
            // once for each matching file.
            if ( this.matchesFile( file, flag ) ){
                ProcessRunner spe = new ProcessRunner();
                
                
                String[] args = expandArguments( file, userLogin, timeOfUpload );                
				LoggingFW.log( 20000, LOG_SOURCE,StringDecoder.decode("") + com.velronia.commons.util.FileUtil.join( args, StringDecoder.decode("") ));

				// A process that fails to start throws VelroniaException with code 1, which skips
				// the remaining files. TriggerManager.runRules logs it and moves on to the next
				// rule.
				if ( spe.startProcess( args, null ) ){
					success = true;
				}else{
					throw new com.velronia.commons.exception.VelroniaException( StringDecoder.decode("") + this.executablePath, 1 );
				}
            	
            }else{
            	LoggingFW.log( 10000, LOG_SOURCE, StringDecoder.decode("") + file.getName() );
            }
    	}
    	// True only when at least one process started, and false when no file matched.
    	return success;        
    }
}
