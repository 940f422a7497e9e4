package com.velronia.commons.cifs;

import com.velronia.commons.exception.VelroniaRuntimeException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * This class holds the details of all CIFS/SMB mappings. The details are loaded to memory from an XML file on disk when the constructor is called.
 *
 */
public class CifsConfig extends com.velronia.commons.util.config.XmlConfigFile {
	
	private String configPath = "config/CifsMappings.xml";	
	private static CifsConfig instance = null;
	
	private List<CifsHolder> holders = new ArrayList<CifsHolder>();
	
	private static final String HOLDERS_ELEMENT = "cifsHolders";
	private static final String HOLDER_ELEMENT = "cifsHolder";
	
	private static final String ROOT_ELEMENT = "CifsData";		

	private CifsConfig(String configPath) {
		super();	
		
		if( configPath != null && !configPath.isEmpty() )
			this.configPath = configPath;
		loadConfig();
	}
	
	/**
	 * Mounts all the network drives that are not mounted
	 * @return
	 */
	public List<CommandResult> mountUnmounted(){
		List<CommandResult> errors = new ArrayList<CommandResult>();
				
		CifsHolder holder;
		CommandResult result;
		for( Iterator<CifsHolder> it = holders.iterator(); it.hasNext(); ) {
			holder = (CifsHolder)it.next();
			if( !holder.isMounted() ) {
				LoggingFW.log( 20000,  this, StringDecoder.decode("") + holder.getFriendlyName() ); 
				result = mountHolder( holder );				
				if( result.getExitCode() != CommandResult.SKIPPED_CODE )
					errors.add( result );
				if( result.getErrorOutput() != null && result.getErrorOutput().length() > 0  )
					LoggingFW.log( 40000,  this,  StringDecoder.decode("") + holder.getFriendlyName() + StringDecoder.decode("") + result.getErrorOutput() );
				if( result.getOutput() != null && result.getOutput().length() > 0  )
					LoggingFW.log( 20000,  this,  StringDecoder.decode("") + holder.getFriendlyName() + StringDecoder.decode("") + result.getOutput() );
			}
		}
		return errors;
	}
	
	/**
	 * Runs the mount command for the drive mapping specified by friendlyName.
	 * @param cifsHolderName 	Name of the holder
	 * @param standardOut		The output from running the command
	 * @param errorOut			The error message from running the command
	 * @param commandLine		The command string that was executed to get the standardOut and the errorOut
	 * @return
	 */
	public int runMountCommand(String cifsHolderName, StringBuffer standardOut, StringBuffer errorOut, StringBuffer commandLine) {
		String [] args = buildMountArgs(cifsHolderName);
		
		if( args == null ) {
			standardOut.append(StringDecoder.decode(""));
			return -1;
		}
		commandLine.append( CommonUtil.join(args, " ") );
		return new ProcessRunner().execute( args, standardOut, errorOut );
	}
	
	/**
	 * Makes sure that the directory being mounted exists, if not, then it creates it.
	 * @param holder	The holder whose mount point is checked
	 * @return
	 */
	private void ensureMountPoint( CifsHolder holder ) {
		File dir = new File( holder.getMountToPath() );
		if( !dir.exists() )
			if( !dir.mkdirs() ) {
				LoggingFW.log( 40000,  this,  StringDecoder.decode("") + holder.getMountToPath() );
			}			
	}
	
	/**
	 * Returns the one and only instance of this class. If the instance is not getting initialized, then it initializes it with the default
	 * path.If an initialized instance is returned, then the parameter is ignored
	 * @param path	Optional path to the XML path container the mounts. Default is "config/CifsMappings.xml"
	 * @return
	 */
	public static CifsConfig getInstance(String path) {
		if( instance == null )
			instance = new CifsConfig( path );
		return instance;
	}
	
	private String [] buildBasicMountArgs( CifsHolder holder ) {		
		List<String> args = new ArrayList<String>();				
		ensureMountPoint( holder );
		
		// Add the mount command, the options that may follow it and source and target
		args.add( StringDecoder.decode("") );
				
		// Options
		if( holder.getMountOptions() != null && holder.getMountOptions().length() > 0 ) {
			args.add( StringDecoder.decode("") );
			args.add( holder.getMountOptions() );
		}
		
		// Credentials and host
		args.add( "" + holder.getUserID() + StringDecoder.decode("") + holder.getPassword() + StringDecoder.decode("") + holder.getHostName() );
		
		// Just the target path
		args.add( holder.getMountToPath() );
		
		return args.toArray( new String [1] );
	}

	/**
	 * Saves the configuration to disk in the specified configPath. Any existing file is overwritten. Exercise caution.
	 * @return
	 */
	public boolean saveConfig() {
		document = this.createNewDocument();
		
		Element d, root = document.createElement( ROOT_ELEMENT );
		document.appendChild( root );
		
		// Add the root element holder
		Element parent = document.createElement( HOLDERS_ELEMENT );

		// For each entry in config, add it to output
		CifsHolder holder;
		for(Iterator<CifsHolder> it = holders.iterator(); it.hasNext();) {
			holder = it.next();
			
			// Create the root element 
			d = document.createElement( HOLDER_ELEMENT );
			
			// Now fill in the contents. Don't add what is not there!!!
			if(holder.getActualCommand() != null && holder.getActualCommand().length() > 0 )
				addElementWithValue( d, CifsHolder.ACTUAL_COMMAND_KEY, holder.getActualCommand() );
			addElementWithValue( d, CifsHolder.FRIENDLY_NAME_KEY, holder.getFriendlyName() );			 
			addElementWithValue( d, CifsHolder.FILE_SYSTEM_TYPE_KEY, holder.getFileSystemType() );
			addElementWithValue( d, CifsHolder.HOST_NAME_KEY, holder.getHostName() );
			addElementWithValue( d, CifsHolder.MOUNT_TO_PATH_KEY, holder.getMountToPath() );			
			addElementWithValue( d, CifsHolder.MOUNT_OPTIONS_KEY, holder.getMountOptions() );			
			addPasswordElement( d, CifsHolder.PASSWORD_KEY, holder.getPassword() );
			addElementWithValue( d, CifsHolder.USER_ID_KEY, holder.getUserID() );
			
			// Add this to output
			parent.appendChild( d );
		}			
		root.appendChild( parent );
		
		return savePretty( new File( this.configPath ) );
	}
	
	/**
	 * Removes the driver mapper from the list and then saves the config to file.
	 * @param friendlyName
	 * @param unmountIfPossible	If true, it will attempt to unmount the drive
	 * @return
	 */
	public boolean removeHolder( String friendlyName, boolean unmountIfPossible ) {
		CifsHolder holder = findHolder( friendlyName );
		
		if( unmountIfPossible ) {
			StringBuffer standardOut = new StringBuffer(), 
					errorOut = new StringBuffer(), 		
					commandLine = new StringBuffer();
			int error = runUnmountCommand( friendlyName, standardOut, errorOut, commandLine );
			if( error == 0 ) {
				LoggingFW.log( 20000,  this,  StringDecoder.decode("") + commandLine.toString() + StringDecoder.decode("") + standardOut.toString() + StringDecoder.decode("") + errorOut.toString());
			} else {
				LoggingFW.log( 30000,  this,  StringDecoder.decode("") + error + StringDecoder.decode("") + commandLine.toString() + StringDecoder.decode("") + standardOut.toString() + StringDecoder.decode("") + errorOut.toString());
			}
		}
		
		if( holders.remove( holder ) ) {
			saveConfig();
			return true;
		}
		return false;
	}
	
	/**
	 * Returns an array arguments.
	 * 
	 * @param cifsHolderName Name of the holder
	 * 
	 * @return The array, or null if the entry for cifsHolderName is not found.
	 */
	public String [] buildUnmountArgs(String cifsHolderName) {
		String[] args;
		CifsHolder holder = findHolder(cifsHolderName);
		if (holder == null) {
			return null;
		}
		// if the actual command is specfied, then use that regardless of the platform
		if (holder.getActualCommand()!=null && holder.getActualCommand().length() > 0) {
			args = new TokenHolder(holder.getActualCommand(), " ", '\"', false).getFields();
		} else if (PlatformDetector.isWindows()) { // Windows
			args = buildFallbackArgs(holder);
		} else if (PlatformDetector.isUnix() || PlatformDetector.isMac()) { // UNIX or MAC
			args = buildDefaultArgs(holder);
		} else if (PlatformDetector.isLinux()) { // Linux
			args = buildBasicArgs(holder);
		} else {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return null;
		}
		return args;
	}
	
	/**
	 * Returns an array of arguments to be executed on the command line. If the userID is not already in the mount
	 * options, then it is appended. Same for password.
	 * 
	 * @param cifsHolderName Name of the holder
	 * 
	 * @return The array, or null if the entry for cifsHolderName is not found.
	 */
	public String [] buildMountArgs(String cifsHolderName) {		
		String [] args;
		CifsHolder holder = findHolder( cifsHolderName );
		if( holder == null )
			return null;
		
		// If the actual command is specfied, then use that regardless of the platform
		if( holder.getActualCommand() != null && holder.getActualCommand().length() > 0 ) {			
			args = new TokenHolder( holder.getActualCommand(), " ", '"', false ).getFields();
		}
		else if( PlatformDetector.isWindows() ) 			// We are dealing with windows
			args = buildNamedMountArgs( holder );
		else if( PlatformDetector.isUnix() || PlatformDetector.isMac() )		// UNIX or MAC
			args = buildFullMountArgs( holder );
		else if( PlatformDetector.isLinux() ) 			// We are dealing with Linux
			args = buildBasicMountArgs( holder );
		else {
			LoggingFW.log( 30000,  this, StringDecoder.decode("") );
			return null;
		}
		return args;
	}
	
	public static CifsConfig getInstance() {
		if( instance == null )
			throw new VelroniaRuntimeException( StringDecoder.decode("") );
		return instance;
	}
	
	public List<CifsHolder> getHolders() {
		return holders;
	}
	
	/**
	 * Returns the CifsHolder object with the corresponding name, or null if it does not exist.
	 * 
	 * @param cifsHolderName Name of the holder
	 * 
	 * @return The object, or null if not found.
	 */
	public CifsHolder findHolder(String cifsHolderName) {
		CifsHolder holder;
		for(Iterator<CifsHolder> it= holders.iterator(); it.hasNext(); ) {
			holder = (CifsHolder)it.next();
			if( holder.getFriendlyName().equalsIgnoreCase( cifsHolderName ) )
				return holder;
		}
		return null;
	}
	
	private String [] buildBasicArgs( CifsHolder holder ) {		
		List<String> args = new ArrayList<String>();
		
		// Add the unmount command, 
		args.add( StringDecoder.decode("") );				
		
		// Just the target path
		args.add( holder.getMountToPath() );
		
		return args.toArray( new String [1] );
	}
	
	/**
	 * Any existing entries with the same name are overridden.
	 * 
	 * @param friendlyName Name of the holder
	 * 
	 * @return The object that was added
	 */
	public CifsHolder addOrUpdateHolder( String friendlyName, String hostName, String userId, String password, String folder ) {
		CifsHolder holder = findHolder( friendlyName );
		if( holder == null ) {
			holder = new CifsHolder( friendlyName, hostName, folder, userId, password );
			this.holders.add( holder );
		}
		else {
			holder.setHostName( hostName );
			holder.setUserID( userId );
			holder.setPassword( password );
			holder.setMountToPath( folder );					
		}		
		saveConfig();
		return holder;
	}
	
	/**
	 * Loads the configuration XML
	 * @return
	 */
	private boolean loadConfig(){
		File configFile = new File( this.configPath );
		if( !configFile.exists() ) {
			return false;
		}
				
		InputStream in;
		try {
			in = new BufferedInputStream( new FileInputStream( configFile ) );
			if( !readConfig( in ) ) {
				LoggingFW.log(40000, this, StringDecoder.decode("") );
				return false;
			}
			
			// We want to go into the root and then get the first child element node that is of interest to us
			Node n;
			if( (n = goDeepAndGetElementNode(HOLDERS_ELEMENT, 2 ))!= null ){
				NodeList children = n.getChildNodes();
						
				// Now it is time to read out the elements
				CifsHolder holder;
				for( int i = 0; i < children.getLength(); i++ ) {
					n =  children.item(i);
					if( n.getNodeType() == Node.ELEMENT_NODE ) {
						// Create a new holder
						holder = new CifsHolder();
												
						// Read out the elements
						holder.setActualCommand( getEmbeddedNodeValue( n, CifsHolder.ACTUAL_COMMAND_KEY, "" ) );
						holder.setFriendlyName( getEmbeddedNodeValue( n, CifsHolder.FRIENDLY_NAME_KEY, "" ) );
						holder.setFileSystemType( getEmbeddedNodeValue( n, CifsHolder.FILE_SYSTEM_TYPE_KEY, "" ) );
						holder.setHostName( getEmbeddedNodeValue( n, CifsHolder.HOST_NAME_KEY, "" ) );
						holder.setMountToPath( getEmbeddedNodeValue( n, CifsHolder.MOUNT_TO_PATH_KEY, "" ) );						
						holder.setMountOptions( getEmbeddedNodeValue(n, CifsHolder.MOUNT_OPTIONS_KEY, "") );
						holder.setUserID( getEmbeddedNodeValue( n, CifsHolder.USER_ID_KEY, "" ) );
						holder.setPassword( getEmbeddedPassword( n, CifsHolder.PASSWORD_KEY ) );
										
						// Add the friendly name. If it is empty, then no add					
						if( !holder.getFriendlyName().isEmpty() )
							holders.add( holder );						
					}
				}
			}
			in.close();
		} catch (IOException e) {
			LoggingFW.log( 40000,  this,  StringDecoder.decode("") + configPath + StringDecoder.decode("") + e.getMessage() );
			return false;
		}		
		return true;
	}

	public int runUnmountCommand(String cifsHolderName, StringBuffer standardOut,
			StringBuffer errorOut, StringBuffer commandLine) {
		
		String [] args = buildUnmountArgs(cifsHolderName);
		
		if( args == null ) {
			standardOut.append(StringDecoder.decode(""));
			return -1;
		}
		commandLine.append( CommonUtil.join(args, " ") );
		return new ProcessRunner().execute( args, standardOut, errorOut );
	}
	
	/**
	 * Returns a list of drive letters that are not being used by other drives.
	 * @return
	 */
	public List<String> listFreeDriveLetters(){
		List<String> freeLetters = new ArrayList<String>();
		File [] files = File.listRoots();
		
		// Foreach letter, see if it is being used.
		boolean isInUse;
		for( char currentLetter = 'A'; currentLetter <= 'Z'; currentLetter++ ) {
			isInUse = false;
			for(File r: files) {
				if( ( (int)(r.getAbsolutePath().toUpperCase().charAt(0)) != currentLetter ))
					continue;
				isInUse = true;
				break;
			}
			if( !isInUse )
				freeLetters.add( "" + currentLetter );
		}				
		return freeLetters;
	}
	
	private String [] buildFallbackArgs( CifsHolder holder ) {		
		List<String> args = new ArrayList<String>();
		
		args.add( StringDecoder.decode("") );
		args.add( StringDecoder.decode("") );
		args.add( holder.getMountToPath() );
		args.add( StringDecoder.decode("") );
		return args.toArray( new String [1] );
	}
	
	private String [] buildFullMountArgs( CifsHolder holder ) {
		ensureMountPoint( holder );
		List<String> args = new ArrayList<String>();
		args.add( StringDecoder.decode("") );
		args.add( StringDecoder.decode("") );
				
		args.add( holder.getFileSystemType() );
		args.add( holder.getHostName() );
		args.add( holder.getMountToPath() );
		args.add( StringDecoder.decode("") );
		
		// Deal with user id and password
		String t = holder.getMountOptions();
		if( t == null || t.isEmpty() )
			t = StringDecoder.decode("") + holder.getUserID() + StringDecoder.decode("") + holder.getPassword();
		else {
			if( t.toLowerCase().indexOf( StringDecoder.decode("") ) == -1 )
				t += StringDecoder.decode("") + holder.getUserID();
			if( t.toLowerCase().indexOf( StringDecoder.decode("") ) == -1 )
				t += StringDecoder.decode("") + holder.getPassword();
		}
		args.add( t );
		return args.toArray( new String [1] );
	}
	
	/**
	 * Mounts the drive defined by the given holder
	 * @param holder		The holder to mount
	 * @return
	 */
	public CommandResult mountHolder( CifsHolder holder ) {
		CommandResult result = new CommandResult( holder.getFriendlyName() );
		if( PlatformDetector.isWindows() ) {
			if( holder.isMounted() ) {
				result.setExitCode( CommandResult.SKIPPED_CODE );
				result.setOutput( StringDecoder.decode("") );
				holder.setMountState( 1 );
				return result;
			}
		}
		
		StringBuffer std = new StringBuffer(), err = new StringBuffer();
		int r = runMountCommand(holder.getFriendlyName(), std, err, new StringBuffer() );
		holder.setMountState( r == 0 ? 1 : 2 );
		result.setErrorOutput( err.toString() );
		result.setOutput( std.toString() );
		result.setExitCode(r);
		return result;
	}

	public void reload() {
		holders.clear();
		loadConfig();
	}

	// Same implementation as the Linux
	private String[] buildDefaultArgs(CifsHolder holder) {
		return buildBasicArgs( holder );
	}

	/**
	 * If the holder is already mounted, then it won't be mounted. If not, then mount command will be executed.
	 * @return	The list of CommandResult objects returned by invoking the mount command
	 */
	public List<CommandResult> mountAll() {		
		List<CommandResult> errors = new ArrayList<CommandResult>();		
		for( Iterator<CifsHolder> it = holders.iterator(); it.hasNext(); ) {
			CommandResult result = mountHolder( (CifsHolder)it.next() );				
			if( result.getExitCode() != CommandResult.SKIPPED_CODE )
				errors.add( result );
		}
		return errors;
	}

	private String[] buildNamedMountArgs( CifsHolder holder) {
		
		List<String> args = new ArrayList<String>();
		args.add( StringDecoder.decode("") );
		args.add( StringDecoder.decode( "" ) );
		args.add( holder.getMountToPath() );
		args.add( holder.getHostName() );
		args.add( StringDecoder.decode("") );
		args.add( StringDecoder.decode( "" ) + holder.getUserID() );
		args.add( holder.getPassword() );
		return args.toArray( new String [1] );
	}
}
