/*
 * Keeps a timestamp and a set of flag bits for each lower-cased user name, in a map that is loaded
 * from a store file when the singleton is built. The map is written back whenever
 * ConfigChangeNotifier calls configChanged. Each value is text parsed by LongPair into first, a
 * time in milliseconds, and second, the flag bits. touch updates the time, setFlag changes bits,
 * and hasFlag and getTimestamp read them. A creation key holds one number, the time the store was
 * first made. Changes live only in memory until the next configuration change event.
 */
package com.velronia.wefmanager.files;

import static unnamed.StringDecoder.decode;

import com.velronia.util.BitMath;
import com.velronia.util.FileUtils;
import com.velronia.core.util.events.ConfigChangeNotifier;
import com.velronia.core.util.events.ConfigListener;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xml.JsonResponse;
import com.velronia.xml.LicenseBuilder;
import com.velronia.sradef.settings.ServerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

public class UserFlags implements ConfigListener {

	/**
	 * Null users are ignored. A new user is stored with only the time, so LongPair must accept a
	 * single number. For an existing user only first changes and the flags are kept.
	 */
	public void touch( String user ){
		if ( user == null ){
			return;
		}
		
		user = user.toLowerCase();
		String s = entries.get( user );
		if ( s == null ){
			entries.put(user, System.currentTimeMillis() + "" );
		} else {
			LongPair lp = new LongPair( s );
			lp.first = System.currentTimeMillis();
			entries.put(user.toLowerCase(), lp.toString() );
		}		
	}
	
    @Override
    public void configChanged( boolean isFullFlush){
    	// Every change event, full or not, rewrites the whole store file.
    	save();
    }

	
    /*    
     * Flag keys are stored in lower case.
     * 
     * Values are two longs. The first one is timestamp and the second the flag.
     */
    
    /* -------------------------------------------------------------------------
     * Singleton implementation
     * -----------------------------------------------------------------------*/    
    private static UserFlags instance = null;	    
    /**
     * load must run before registering, so entries exists before any callback can reach save.
     */
    private UserFlags(){
    	load();
    	ConfigChangeNotifier.getInstance().addListener(this);
    }
    public static UserFlags getInstance(){
    	if (instance==null){
    		instance = new UserFlags();
    	}    	
    	return instance;
    }
    
    /**
     * Null or blank names are ignored. A new user starts with the current time. onOrOff chooses
     * BitMath.orLong or BitMath.andNotLong to update second, and first is left unchanged.
     */
    public void setFlag( String userName, long flag, boolean onOrOff ){
		if ( userName == null || userName.trim().length() == 0){
			return;
		}
		
		userName = userName.toLowerCase();
		String s = entries.get( userName );
		if ( s == null ){
			s = System.currentTimeMillis() + "";
		}
		
		LongPair lp = new LongPair( s );
		if ( onOrOff ){
			lp.second = BitMath.orLong(lp.second, flag);			
		} else {
			lp.second = BitMath.andNotLong(lp.second, flag);
		}		
		entries.put(userName, lp.toString() );
	}
	
	
	
    /* -------------------------------------------------------------------------
     * Storage related code
     * -----------------------------------------------------------------------*/	
	private static final String CREATION_KEY = "__synaMan_CreationUserAccount";
	private static final String USER_FLAGS_DATA = "UserFlagsData";
	 
	/**
	 * Created as a Hashtable, so null keys or values throw there. After a successful read it is
	 * whatever map readSections returns.
	 */
	Map<String,String> entries;
	
	private File getStoreFile(){ return new File( ServerConfig.getInstance().getHomeDirectoryPath(), decode("") );}
	private void load(){
		// Initialize
		entries = new Hashtable< String, String >();

		// Safety nets
		File file = getStoreFile();
		// With no file, only the creation marker is set, and nothing is written until the next
		// save.
		if ( file.exists() == false ){
			// First time so add marker
			entries.put( CREATION_KEY, System.currentTimeMillis() + "" );
			return;
		}
		
		// Read
		try{
			FileInputStream fis= new FileInputStream(file);
		
			JsonResponse json = new JsonResponse( fis );			
			// This replaces the whole map, so the creation marker has to be checked again below.
			entries = json.readSections( USERS_SECTION, FLAGS_SECTION);
		
			// More safety nets
			if ( entries.get(CREATION_KEY) == null || FileUtils.isNumeric( entries.get(CREATION_KEY)) == false ){
				entries.put( CREATION_KEY, System.currentTimeMillis() + "" );
			}
		} catch ( IOException ex ){
			// On a read error, entries keeps the empty map made above without a creation marker,
			// so getCreationTime returns 0.
			LoggingFW.log(40000, this, decode("") + ex.getMessage() );
		}		
	}
	@Override
	public String getListenerName() { return decode("");}
	/**
	 * Writes all entries, including the creation marker, under the Users and Flags section names.
	 */
	private void save(){		
		LicenseBuilder lb = new LicenseBuilder( USER_FLAGS_DATA );
		lb.addSection(USERS_SECTION, FLAGS_SECTION, entries );
		lb.save( getStoreFile());		
	}
	private static final String USERS_SECTION = "Users";
	private static final String FLAGS_SECTION = "Flags";

	
	public long getCreationTime(){ return getTimestamp( CREATION_KEY);}
	/**
	 * userName must be non-null. Unknown users have no flags.
	 */
	public boolean hasFlag( String userName, long flag ){
		String str =entries.get(userName.toLowerCase());		
		if ( str == null ){
			return false;
		}
		
		LongPair lp = new LongPair(str);		
		return BitMath.containsLong(lp.second, flag);
	} 	
	public long getTimestamp( String key ){
		// The creation key is mixed case, so it is the only key used as given. All others are
		// lower-cased to match the stored keys.
		if ( key.equals(CREATION_KEY) == false ){
			key = key.toLowerCase();
		}
		String s = entries.get( key );
		if ( s == null ){
			return 0; // Not found
		}
		
		LongPair lp = new LongPair( s );
		// For a user, first is the last time set by touch, or the time setFlag first created the
		// entry.
		return lp.first;
	}
	
}
