/*
 * Keeps the list of mount definitions loaded from an XML file, writes every change back to that
 * file, and turns a holder into an argument array that MultiCommandRunner executes. initialize
 * creates one process-wide instance, and getInstance throws until initialize has run. Arguments
 * come from a holder's actualCommand when it has one; otherwise OSInfo chooses a platform builder,
 * and runMount and mountByName use two different builder sets. mountHolder, mountAll and
 * mountMissing wrap runMount, record 1 or 2 in the holder's state and return MountResult objects.
 */
package com.velronia.commons.cifs;

import com.velronia.commons.exception.VelroniaRuntimeException;
import com.velronia.commons.util.MultiCommandRunner;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.OSInfo;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.xml.XmlConfig2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * 
 * Central manager for all things related to network (CIFS, UNC, etc.)
 * mount operations.
 * 
 * When the mount command is invoked from Java, the mount options are passed as a single
 * element of the argument array, without quotes around them.
 *
 */
public class CifsManager extends XmlConfig2{

	/**
	 * File layout is root element > holders list element > one element per holder; saveConfig
	 * writes this nesting, and loadConfig finds the list element by name.
	 */
	final private static String HOLDERS_ELEMENT = "cifsHolders"; //$NON-NLS-1$
	final private static String HOLDER_ELEMENT  = "cifsHolder"; //$NON-NLS-1$
	final private static String ROOT_ELEMENT    = "CifsData"; //$NON-NLS-1$

	/**
	 * Set by the first initialize call and never reset, so later initialize calls with a different
	 * path return the first instance unchanged.
	 */
	private static CifsManager INSTANCE;
	/**
	 * Relative path, resolved against the process working directory by java.io.File.
	 */
	private String configPath = "config/CifsMappings.xml"; //$NON-NLS-1$
	/**
	 * In-memory list that every lookup, mount and save works from; getHolders returns this same
	 * list, not a copy.
	 */
	private List<CifsHolder> holders = new ArrayList<CifsHolder>();
	
	/**
	 * Creates the singleton instance of CifsManager if one doesn't exist yet.
	 * A null or empty path keeps the default config path.
	 */
	public static CifsManager initialize( String path ) {
		if( INSTANCE == null ) {
			INSTANCE = new CifsManager( path );
		}
		return INSTANCE;
	}
	
	/**
	 * Return a singleton instance of this class
	 * @return CifsManager - an instance of this class
	 */
	public static CifsManager getInstance () {
		if( INSTANCE == null ) {
			throw new VelroniaRuntimeException(StringDecoder.decode("")); //$NON-NLS-1$
		}
		return INSTANCE;
	}
	
	/**
	 * Loads immediately. A missing file only makes loadConfig return false, and that result is
	 * ignored here, so the manager starts with an empty list.
	 */
	private CifsManager( String configPath ) {
		if( configPath != null && !configPath.isEmpty() ) {
			this.configPath = configPath;
		}
		loadConfig();
	}
	
	/**
	 * Reloads the config from the source
	 */
	public void reload() {
		// Clearing first keeps entries from being duplicated. If the file has since disappeared,
		// the list ends up empty.
		holders.clear();
		loadConfig();
	}
	
	/**
	 * Loads the holders from the config file.
	 * @return false if the file is missing or can't be read
	 */
	private boolean loadConfig() {
		
		// A missing file returns false without logging and without touching the list.
		File file = new File( configPath );
		if( !file.exists() ) {
			return false;
		}

		try {
			InputStream in = new BufferedInputStream( new FileInputStream( file ) );
			// If parsing fails, logs at level 40000 and stops before any holders are added.
			if( !readConfig( in ) ) {
				LoggingFW.log( 40000, this, StringDecoder.decode("") ); //$NON-NLS-1$
				return false;
			}			
			
			// Drill down extracting the data
			Node parentElement = null;
			// Only element children become holders; text and whitespace nodes between entries fail
			// the node-type check and are skipped.
			if ( ( parentElement = goDeepAndGetElementNode( HOLDERS_ELEMENT, 2 ) ) != null ) {					
				NodeList children = parentElement.getChildNodes();
				for ( int i = 0; i < children.getLength(); i++ ) {
					Node child = children.item( i );
					if( child.getNodeType() == Node.ELEMENT_NODE ) {
						CifsHolder holder = new CifsHolder();
						// Each field is read with an empty-string default, and the isEmpty check
						// below relies on that default.
						holder.setActualCommand( getEmbeddedNodeValue( child, CifsHolder.ACTUAL_COMMAND_KEY, "" ) ); //$NON-NLS-1$						
						holder.setFriendlyName( getEmbeddedNodeValue( child, CifsHolder.FRIENDLY_NAME_KEY, "" ) ); //$NON-NLS-1$
						holder.setFileSystemType( getEmbeddedNodeValue( child, CifsHolder.FILE_SYSTEM_TYPE_KEY, "" ) ); //$NON-NLS-1$
						holder.setHostName( getEmbeddedNodeValue( child, CifsHolder.HOST_NAME_KEY, "" ) ); //$NON-NLS-1$
						holder.setMountToPath( getEmbeddedNodeValue( child, CifsHolder.MOUNT_TO_PATH_KEY, "" ) ); //$NON-NLS-1$
						holder.setMountOptions( getEmbeddedNodeValue( child, CifsHolder.MOUNT_OPTIONS_KEY, "" ) ); //$NON-NLS-1$
						holder.setUserID( getEmbeddedNodeValue( child, CifsHolder.USER_ID_KEY, "" ) ); //$NON-NLS-1$
						// The password goes through getEmbeddedPassword, the reading counterpart
						// of addPasswordElement in saveConfig.
						holder.setPassword( getEmbeddedPassword( child, CifsHolder.PASSWORD_KEY ) );
						// Entries without a friendly name are dropped, because findHolder can only
						// reach holders by that name.
						if( !holder.getFriendlyName().isEmpty() ) {
							holders.add( holder );
						}
					}
				}
			}					
			in.close();
		}
		catch ( IOException e ) {
			// Logs the path and exception message and returns false; holders parsed before the
			// failure stay in the list.
			LoggingFW.log( 40000, this, new StringBuilder( StringDecoder.decode("") ).append( configPath ).append( StringDecoder.decode("") ).append( e.getMessage() ).toString() ); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}		
		return true;
	}

	/**
	 * Rebuilds a new document from the in-memory list on every call and replaces the inherited
	 * document, so the file ends up containing only what the holders hold. Returns savePretty's
	 * result.
	 */
	public boolean saveConfig() {
		document = createNewDocument();
		Element rootElement = document.createElement( ROOT_ELEMENT );
		document.appendChild( rootElement );
		
		Element holdersElement = document.createElement( HOLDERS_ELEMENT );
		
		for( CifsHolder holder : holders ) {
			Element holderElement = document.createElement( HOLDER_ELEMENT );
			// actualCommand is written only when non-empty, and every other field is always
			// written.
			if( holder.getActualCommand() != null && holder.getActualCommand().length() > 0 ) {
				addElementWithValue( holderElement, CifsHolder.ACTUAL_COMMAND_KEY, holder.getActualCommand() );
			}
			addElementWithValue( holderElement, CifsHolder.FRIENDLY_NAME_KEY, holder.getFriendlyName() );
			addElementWithValue( holderElement, CifsHolder.FILE_SYSTEM_TYPE_KEY, holder.getFileSystemType() );
			addElementWithValue( holderElement, CifsHolder.HOST_NAME_KEY, holder.getHostName() );
			addElementWithValue( holderElement, CifsHolder.MOUNT_TO_PATH_KEY, holder.getMountToPath() );
			addElementWithValue( holderElement, CifsHolder.MOUNT_OPTIONS_KEY, holder.getMountOptions() );
			addPasswordElement( holderElement, CifsHolder.PASSWORD_KEY, holder.getPassword() );
			addElementWithValue( holderElement, CifsHolder.USER_ID_KEY, holder.getUserID() );
			holdersElement.appendChild( holderElement );
		}		
		
		rootElement.appendChild( holdersElement );
		
		return savePretty( new File( configPath ) );
	}
	 
	/**
	 * Find the holder instance that has the specified friendly name. If it is not found, returns null.
	 */
	public CifsHolder findHolder( String friendlyName ) {
		// The match ignores case, and the first match wins. For example, stored "Share" is
		// returned for "SHARE". Every stored holder needs a non-null friendly name, because
		// equalsIgnoreCase is called on it.
		for( CifsHolder holder : holders ) {
			if( holder.getFriendlyName().equalsIgnoreCase( friendlyName ) ) {
				return holder;
			}
		}
		return null;
	}
	
	/**
	 * An update keeps the stored name's original case and leaves actualCommand, fileSystemType and
	 * mountOptions as they were. Every call rewrites the whole file, and the save result is not
	 * returned.
	 */
	public CifsHolder addOrUpdateHolder( String friendlyName, String hostName, String userId, String password, String mountToPath ) {
		CifsHolder holder = findHolder( friendlyName );
		if( holder == null ) {
			holder = new CifsHolder( friendlyName, hostName, mountToPath, userId, password );
			holders.add( holder );
		}
		else {
			holder.setHostName( hostName );
			holder.setUserID( userId );
			holder.setPassword( password );
			holder.setMountToPath( mountToPath );
		}
		saveConfig();
		return holder;
	}
	
	/**
	 * With unmountIfNeeded, this runs the mountByName command (built by buildPlatformMountArgs)
	 * and logs its exit code, command and output: at 30000 for a non-zero result, otherwise at
	 * 20000. The holder is removed whatever the command returns. Returns false when no holder
	 * matches the name.
	 */
	public boolean removeHolder( String friendlyName, boolean unmountIfNeeded ) {
		CifsHolder holder = findHolder( friendlyName );
		if( unmountIfNeeded ) {
			StringBuffer buffer = new StringBuffer();
			StringBuffer buffErr = new StringBuffer();
			StringBuffer command = new StringBuffer();
			int n = mountByName( friendlyName, buffer, buffErr, command );
			if( n != 0 ) {
				LoggingFW.log( 30000, this, new StringBuilder( StringDecoder.decode("") ).append( n ).append( StringDecoder.decode("") ).append( command.toString() ).append( StringDecoder.decode("") ).append( buffer.toString() ).append( StringDecoder.decode("") ).append( buffErr.toString() ).toString() ); //$NON-NLS-1$
			}
			else {
				LoggingFW.log( 20000, this, new StringBuilder( StringDecoder.decode("") ).append( command.toString() ).append( StringDecoder.decode("") ).append( buffer.toString() ).append( StringDecoder.decode("") ).append( buffErr.toString() ).toString() ); //$NON-NLS-1$
			}
		}
		if( holders.remove( holder ) ) {
			saveConfig();
			return true;
		}
		return false;
	}
	
	
	/**
	 * Returns each letter A to Z that is not the first character of any filesystem root. For
	 * example, roots C:\ and D:\ leave 24 letters. On systems whose only root is "/", all 26
	 * letters are returned.
	 */
	public List<String> freeDriveLetters() {		
	    List<String> letters = new ArrayList<String>();
	    File[] drives = File.listRoots();
	    for ( char c = 'A'; c <= 'Z'; c++ ) {
	        boolean exists = false;
	        for ( File drive : drives ) {
	            if ( drive.getAbsolutePath().toUpperCase().charAt( 0 ) == c ) {
	                exists = true;
	            }
	        }
	        if ( !exists ) {
	            letters.add( "" + c ); //$NON-NLS-1$
	        }
	    }
	    return letters;
	}
	
	/**
	 * Builds mount arguments, constructs a process and launches it. If the return value is -1, the command wasn't built due to some error.
	 */
	public int runMount( String friendlyName, StringBuffer buffOut, StringBuffer buffErr, StringBuffer buffCmd ) {
		
		String[] args = null;
		
		// Returns -1 when there is no matching holder or the OS is unsupported; the message goes
		// to buffOut, not buffErr.
		if( (args = buildMountArgs( friendlyName )) == null ) {
			buffOut.append( StringDecoder.decode("") ); //$NON-NLS-1$
			return -1;
		}

		// The joined command is stored before the process runs, so callers can log it whatever the
		// outcome.
		buffCmd.append( FileUtil.join( args, StringDecoder.decode("") ) ); //$NON-NLS-1$

		MultiCommandRunner multiCommandRunner = new MultiCommandRunner();			
		// The runner's return value is passed through unchanged; mountHolder treats 0 as success.
		return multiCommandRunner.run( args, buffOut, buffErr );
	}

	
	/**
	 * Builds the platform arguments, constructs a process and launches it. If the return value is -1, the command wasn't built due to some error.
	 */
	public int mountByName( String friendlyName, StringBuffer buffOut, StringBuffer buffErr, StringBuffer buffCmd ) {
		
		String[] args = null;
		
		// Same flow as runMount but built by buildPlatformMountArgs; removeHolder uses this path.
		if( (args = buildPlatformMountArgs( friendlyName )) == null ) {
			buffOut.append( StringDecoder.decode("") ); //$NON-NLS-1$
			return -1;
		}

		buffCmd.append( FileUtil.join( args, StringDecoder.decode("") ) ); //$NON-NLS-1$

		MultiCommandRunner multiCommandRunner = new MultiCommandRunner();			
		return multiCommandRunner.run( args, buffOut, buffErr );
	}
	
	/**
	 * Attempts only holders whose mount path fails isMountedCorrectly. Skipped results are left
	 * out of the list, and any error or output text is logged per holder.
	 */
	public List<MountResult> mountMissing() {
		List<MountResult> list = new ArrayList<MountResult>();
		for( CifsHolder holder : holders ) {
			// Holders that are already mounted are left alone, and their state is not updated.
			if( holder.isMountedCorrectly() ) {
				// no alert
			}
			else {
				LoggingFW.log( 20000, this, new StringBuilder( StringDecoder.decode("") ).append( holder.getFriendlyName() ).toString() ); //$NON-NLS-1$
				MountResult result = mountHolder( holder );
				if( result.getState() != MountResult.SKIPPED ) {
					list.add( result );
				}
				
				if( result.getError() != null && result.getError().length() > 0 ) {
					LoggingFW.log( 40000, this, new StringBuilder( StringDecoder.decode("") ).append( holder.getFriendlyName() ).append( StringDecoder.decode("") ).append( result.getError() ).toString() ); //$NON-NLS-1$
				}
				
				if( result.getOutput() != null && result.getOutput().length() > 0 ) {
					LoggingFW.log( 20000, this, new StringBuilder( StringDecoder.decode("") ).append( holder.getFriendlyName() ).append( StringDecoder.decode("") ).append( result.getOutput() ).toString() ); //$NON-NLS-1$
				}
			}
		}
		return list;
	}
	
	/**
	 * Attempts every holder. Only on Windows are already-mounted holders skipped and left out;
	 * elsewhere runMount runs again even for a present mount.
	 */
	public List<MountResult> mountAll() {
		List<MountResult> list = new ArrayList<MountResult>();
		for( CifsHolder holder : holders ) {
			MountResult result = mountHolder( holder );
			if( result.getState() != MountResult.SKIPPED ) {
				list.add( result );
			}
		}
		return list;
	}
	
	/**
	 * Mounts a single holder
	 */
	public MountResult mountHolder( CifsHolder holder ) {
		
		MountResult result = new MountResult( holder.getFriendlyName() );
		// The already-mounted short-cut applies only on Windows; it sets the holder state to 1
		// without running anything.
		if( OSInfo.isWindows() && holder.isMountedCorrectly() ) {
			result.setState( MountResult.SKIPPED );
			result.setOutput( StringDecoder.decode("") ); //$NON-NLS-1$
			holder.setState( 1 );
			return result;
		}
		
		StringBuffer buffOut = new StringBuffer();
		StringBuffer buffErr = new StringBuffer();
		StringBuffer buffCmd = new StringBuffer();		
				
		int n = runMount( holder.getFriendlyName(), buffOut, buffErr, buffCmd );
		// The raw return value is kept in the result, including -1 for a command that could not be
		// built. Any non-zero value, for example -1, gives holder state 2.
		result.setState( n );
		// holder state: 1 = mounted, 2 = mount failed
		if( n == 0 ) {

			holder.setState( 1 );
		}
		else {
			holder.setState( 2 );
		}
		result.setError( buffErr.toString() );
		result.setOutput( buffOut.toString() );
		return result;
	}
	
	public String[] buildMountArgs( String friendlyName ) {
		
		CifsHolder holder = findHolder( friendlyName );
		if( holder == null ) {
			return null;
		}

		if( holder.getActualCommand() != null && holder.getActualCommand().length() > 0 ) {
			// A configured actualCommand takes precedence over the platform builders. It is
			// tokenized by TokenHolder with '"' passed as the quote character.
			TokenHolder ap = new TokenHolder( holder.getActualCommand(), StringDecoder.decode(""), '"', false ); //$NON-NLS-1$
			return ap.getArguments();
		}

		// Platforms are checked in the order Windows, Linux, Mac; any other platform logs at 30000
		// and returns null.
		if( OSInfo.isWindows() ) {
			return hostMountArgs( holder );
		}
		if( OSInfo.isLinux() ) {
			return credentialMountArgs( holder );
		}
		if( OSInfo.isMac() ) {
			return sharedMountArgs( holder );
		}
		
		LoggingFW.log( 30000, this, StringDecoder.decode("") ); //$NON-NLS-1$
		return null;
	}
	
	/**
	 * The actualCommand is shared with buildMountArgs, so for a holder that has one, both methods
	 * return the same arguments; only the fallback builders differ.
	 */
	public String[] buildPlatformMountArgs( String friendlyName ) {
		
		CifsHolder holder = findHolder( friendlyName );
		if( holder == null ) {
			return null;
		}

		if( holder.getActualCommand() != null && holder.getActualCommand().length() > 0 ) {
			TokenHolder ap = new TokenHolder( holder.getActualCommand(), StringDecoder.decode(""), '"', false ); //$NON-NLS-1$
			return ap.getArguments();
		}

		if( OSInfo.isWindows() ) {
			return defaultMountArgs( holder );
		}
		if( OSInfo.isLinux() ) {
			return altMountArgs( holder );
		}
		if( OSInfo.isMac() ) {
			return shortMountArgs( holder );
		}
		
		LoggingFW.log( 30000, this, StringDecoder.decode("") ); //$NON-NLS-1$
		return null;
	}
	
	private String[] shortMountArgs( CifsHolder holder ) {
		List<String> list = new ArrayList<String>();
		list.add( StringDecoder.decode("") ); //$NON-NLS-1$
		list.add( holder.getMountToPath() );
		// toArray with a one-element array still returns an array exactly as long as the list, two
		// elements here.
		return list.toArray( new String[1] );
	}

	/**
	 * Four elements: three fixed tokens with the mount path in the second slot.
	 */
	private String[] defaultMountArgs( CifsHolder holder ) {
		List<String> list = new ArrayList<String>();
		list.add( StringDecoder.decode("") ); //$NON-NLS-1$
		list.add( StringDecoder.decode("") ); //$NON-NLS-1$
		list.add( holder.getMountToPath() );
		list.add( StringDecoder.decode("") ); //$NON-NLS-1$
		return list.toArray( new String[1] );
	}
	
	/**
	 * The Linux case reuses the two-element form.
	 */
	private String[] altMountArgs( CifsHolder holder ) {
		return shortMountArgs( holder );
	}
	
	private void ensureMountPoint( CifsHolder holder ) {
		// Check to see if we have a mount point
		File file = new File( holder.getMountToPath() );
		// Creates missing parent directories too. A failure is only logged, and the mount
		// arguments are still built.
		if( !file.exists() && !file.mkdirs() ) {
			LoggingFW.log( 40000, this, new StringBuilder( StringDecoder.decode("") ).append( holder.getMountToPath() ).toString() ); //$NON-NLS-1$
		}
	}
	
	/**
	 * Seven elements: two fixed tokens, file system type, host, mount path, a fixed token, then
	 * all options as one element.
	 */
	private String[] credentialMountArgs( CifsHolder holder ) {

		ensureMountPoint( holder );
		
		List<String> list = new ArrayList<String>();
		list.add( StringDecoder.decode("") ); //$NON-NLS-1$
		list.add( StringDecoder.decode("") ); //$NON-NLS-1$
		list.add( holder.getFileSystemType() );
		list.add( holder.getHostName() );
		list.add( holder.getMountToPath() );
		list.add( StringDecoder.decode("") ); //$NON-NLS-1$
		
		String options = holder.getMountOptions();
		
		// With no configured options, the options element is built from the user ID and password
		// alone.
		if( options == null || options.isEmpty() ) {
			options = new StringBuilder( StringDecoder.decode("") ) //$NON-NLS-1$
				.append( holder.getUserID() ).append( StringDecoder.decode("") ) //$NON-NLS-1$
				.append( holder.getPassword() )			
				.toString();
		}
		else {
			// Options are lowercased only for the search; the appended user ID and password keep
			// their case. Each is appended only when its marker is not already present.
			if( options.toLowerCase().indexOf( StringDecoder.decode("") ) == -1 ) { //$NON-NLS-1$
				options += StringDecoder.decode("") + holder.getUserID(); //$NON-NLS-1$
			}
			if( options.toLowerCase().indexOf( StringDecoder.decode("") ) == -1 ) { //$NON-NLS-1$
				options += StringDecoder.decode("") + holder.getPassword(); //$NON-NLS-1$
			}
		}		
		
		list.add( options );
		
		return list.toArray( new String[1] );
	}
	
	private String[] sharedMountArgs( CifsHolder holder ) {
		
		List<String> list = new ArrayList<String>();

		ensureMountPoint( holder );
		list.add( StringDecoder.decode("") ); //$NON-NLS-1$
		// The options token and its value are added as a pair only when options are non-empty, so
		// the result has three or five elements.
		if( holder.getMountOptions() != null && holder.getMountOptions().length() > 0 ) {
			list.add( StringDecoder.decode("") ); //$NON-NLS-1$
			list.add( holder.getMountOptions() );
		}
		// User ID, password and host are combined into a single argument, with the mount path
		// after it.
		list.add( new StringBuilder()
			.append( holder.getUserID() )
			.append( StringDecoder.decode("") ) //$NON-NLS-1$
			.append( holder.getPassword() )
			.append( StringDecoder.decode("") ) //$NON-NLS-1$
			.append( holder.getHostName() )
			.toString() );
		list.add( holder.getMountToPath() );
		return list.toArray( new String[1] );
	}
	
	/**
	 * Seven elements: the mount path comes before the host, the user ID gets a fixed prefix, and
	 * the password is its own element.
	 */
	private String[] hostMountArgs( CifsHolder holder ) {
		List<String> list = new ArrayList<String>();
		list.add( StringDecoder.decode("") ); //$NON-NLS-1$
		list.add( StringDecoder.decode("") ); //$NON-NLS-1$
		list.add( holder.getMountToPath() );
		list.add( holder.getHostName() );
		list.add( StringDecoder.decode("") ); //$NON-NLS-1$
		list.add( new StringBuilder( StringDecoder.decode("") ).append( holder.getUserID() ).toString() ); //$NON-NLS-1$
		list.add( holder.getPassword() );
		return list.toArray( new String[1] );
	}

	/**
	 * Returns the live list; changes made through it are not saved until saveConfig runs.
	 */
	public List<CifsHolder> getHolders() {
		return holders;
	}
}
