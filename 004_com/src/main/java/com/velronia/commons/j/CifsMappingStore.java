/*
 * Keeps a list of CifsHolder mount definitions read from an XML file and builds and runs
 * platform-specific command lines for them. getInstance creates one shared instance on first call,
 * which then loads the list from the file. Each change made through addOrUpdateHolder or
 * removeHolder rewrites the whole file through save. There are two command paths: getMountArgs and
 * executeMount serve mountHolder, mountAll and mountUnmounted, while getMountCommandArgs and
 * runMount serve removeHolder. Each path picks a builder by platform (Mac, Windows or Solaris,
 * Linux) unless the holder stores its own command. A mount sets the holder's sync state to 1 on
 * success and 2 on failure.
 */
package com.velronia.commons.j;

import com.velronia.commons.cifs.MountResult;
import com.velronia.commons.exception.VelroniaRuntimeException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.SystemProperties;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentHelper;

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

public class CifsMappingStore extends XmlDocumentHelper {
	private static CifsMappingStore instance = null;
	private final static String HOLDER_TAG = "cifsHolder";
	private final static String ROOT_TAG = "CifsData";
	private final static String HOLDERS_TAG = "cifsHolders";
	private List<CifsHolder> holders;
	/**
	 * This default path is used unless the constructor receives a non-empty path.
	 */
	private String configPath = "config/CifsMappings.xml";

	public void reload () {
		// The list is cleared first because load only appends, and reloading without clearing
		// would duplicate every entry. A missing file leaves the list empty.
		this.holders.clear();
		load();
	}
	
	public boolean save() {
		// A fresh document replaces the one held by XmlDocumentHelper on each save. The actual
		// command element is written only when non-empty; every other field is always written. The
		// password goes through addPasswordElement and is read back by getEmbeddedPassword in
		// load.
		document = this.createNewDocument();
		Node root = document.createElement( ROOT_TAG );
		document.appendChild(root);
		// Create the profiles 
		Node holdersNode = document.createElement( HOLDERS_TAG );
		for ( CifsHolder holder : holders ) {
			Element holderNode = document.createElement(HOLDER_TAG);
			
			if ( holder.getActualCommand() != null && holder.getActualCommand().length()>0 )
				addElementWithValue(holderNode, CifsHolder.TAG_ACTUAL_COMMAND, holder.getActualCommand() );
			addElementWithValue(holderNode, CifsHolder.TAG_FRIENDLY_NAME, holder.getFriendlyName() );
			addElementWithValue(holderNode, CifsHolder.TAG_FILE_SYSTEM_TYPE, holder.getFileSystemType() );
			addElementWithValue(holderNode, CifsHolder.TAG_HOST_NAME, holder.getHostName() );
			addElementWithValue(holderNode, CifsHolder.TAG_MOUNT_TO_PATH, holder.getMountToPath() );
			addElementWithValue(holderNode, CifsHolder.TAG_MOUNT_OPTIONS, holder.getMountOptions() );
			addPasswordElement(holderNode, CifsHolder.TAG_PASSWORD, holder.getPassword() );
			addElementWithValue(holderNode, CifsHolder.TAG_USER_ID, holder.getUserID() );

			holdersNode.appendChild( holderNode );
		}
		root.appendChild( holdersNode );
		return savePretty( new File( configPath ) );
	}

	
	/**
	 * Returns the live list, so changes made through it affect the store but reach the file only
	 * on the next save.
	 */
	public List<CifsHolder> getHolders () {
		return this.holders;
	}

	
	public boolean removeHolder(String friendlyName, boolean unmountToo ) {
		
		// An unknown name gives null. remove(null) then finds nothing, so the method returns false
		// without saving.
		CifsHolder holder = findHolder(friendlyName);

		if ( unmountToo) {
			StringBuffer output = new StringBuffer();
			StringBuffer error = new StringBuffer();
			StringBuffer cmdLine = new StringBuffer();

			int returnCode = runMount(friendlyName, output, error, cmdLine);
			if ( returnCode == 0 )
				LoggingFW.log( 20000, this, StringDecoder.decode("") + cmdLine.toString() + StringDecoder.decode("") + output + StringDecoder.decode("") + error);
			else
				LoggingFW.log( 30000, this, StringDecoder.decode("") + returnCode + StringDecoder.decode("") + cmdLine.toString() + StringDecoder.decode("") + output + StringDecoder.decode("") + error);

		}

		if ( holders.remove(holder) ) {
			this.save();
			return true;
		}
		return false;
	}

	private String[] buildSimpleArgs(CifsHolder h) {
		return buildBasicArgs(h);
	}

	/**
	 * Returns the shared instance, creating it from the given file on first use.
	 * 
	 * @param sPathToCifsMappingFile
	 * @return
	 */
	public static CifsMappingStore getInstance(String sPathToCifsMappingFile) {
		// Later calls ignore the argument. For example, getInstance("a.xml") followed by
		// getInstance("b.xml") returns the store loaded from a.xml.
		if ( instance == null )
			instance = new CifsMappingStore(sPathToCifsMappingFile);
		return instance;
	}

	/**
	 * Initializes an instance of mapping store.
	 * 
	 * @param sPathToCifsMappingFile
	 */
	private CifsMappingStore(String sPathToCifsMappingFile) {
		holders = new ArrayList<>();
		if ( sPathToCifsMappingFile != null && sPathToCifsMappingFile.isEmpty() == false )
			this.configPath = sPathToCifsMappingFile;
		load();
	}

	/**
	 * Mounts all mappings that are not mounted yet.
	 */
	public List<MountResult> mountUnmounted () {
		List<MountResult> mountsCollectorThatActuallyRunMount = new ArrayList<>();	// Which mount actually were executed?

		// Only holders reporting isMounted false are attempted. Any non-empty error or output text
		// is logged for each of them.
		for ( CifsHolder h: holders) {
			if ( h.isMounted() == false ) {
				LoggingFW.log(20000, this, StringDecoder.decode("") + h.getFriendlyName());
				MountResult mountResult = mountHolder(h); 
				// 1222 means the mapping was already mounted and no mount was run
				if ( mountResult.getState() != 1222)
					mountsCollectorThatActuallyRunMount.add( mountResult);
				
				if ( mountResult.getError() != null && mountResult.getError().length()>0 )
					LoggingFW.log(40000, this, StringDecoder.decode("") + h.getFriendlyName() + StringDecoder.decode("") + mountResult.getError());
				if ( mountResult.getOutput() != null && mountResult.getOutput().length()>0 )
					LoggingFW.log(20000, this, StringDecoder.decode("") + h.getFriendlyName() + StringDecoder.decode("") + mountResult.getOutput());
			}
		}
		return mountsCollectorThatActuallyRunMount;
	}

	/**
	 * The lookup is case-insensitive. An existing holder keeps its friendly name, file system
	 * type, mount options and actual command. The constructor takes the mount point before the
	 * user id and password, which differs from this method's parameter order.
	 */
	public CifsHolder addOrUpdateHolder ( String name, String hostname, String userid, String password, String mountToPoint ) {
		CifsHolder h = findHolder(name );
		if ( h == null ) {
			h = new CifsHolder ( name, hostname, mountToPoint, userid, password );
			this.holders.add( h );
		} else {
			h.setHostName(hostname);
			h.setUserID( userid );
			h.setPassword( password );
			h.setMountToPath(mountToPoint);
		}
		this.save();
		return h;
	}

	/**
	 * Returns -1 with a note in output when no arguments exist, meaning an unknown name or an
	 * unsupported platform. Otherwise it records the space-joined command in cmdLine and returns
	 * the exit code from ProcessRunner.
	 */
	public int executeMount (String friendlyName, StringBuffer output, StringBuffer error, StringBuffer cmdLine ) {
		String[] args = this.getMountArgs(friendlyName);
		if ( args == null ) {
			output.append(StringDecoder.decode(""));
			return -1;
		}
		cmdLine.append( TGlob.arrayToStr(args, " ") );
		return new ProcessRunner().runCapture(args, output, error) ;
	}

	
	/**
	 * Creates the mount directory as a side effect before building. The options pair is added only
	 * when options are non-empty. User id, password and host are joined into one argument,
	 * followed by the mount path.
	 */
	private String[] buildMountArgs(CifsHolder h) {
		List<String> list = new ArrayList<>();
			
		// Ensure the directory exists
		ensureMountPointExists(h);
		
		list.add ( StringDecoder.decode("") );

		if ( h.getMountOptions() != null && h.getMountOptions().length()>0 ) {
			list.add(StringDecoder.decode(""));
			list.add(h.getMountOptions());
		}
		
		String credentials = "" + h.getUserID() + "" + h.getPassword() + StringDecoder.decode("") + h.getHostName();
		list.add(credentials);
		list.add(h.getMountToPath());
		
		// Each builder adds at least two entries, so toArray with a one-slot array always returns
		// a new array sized exactly to the list.
		return list.toArray(new String[1]);
	}
	
	/**
	 * Builds four arguments with the mount path third. Unlike buildMountArgs, it does not create
	 * the directory.
	 */
	private String[] buildMountPathArgs(CifsHolder h) {
		List<String> list = new ArrayList<>();
			
		list.add ( StringDecoder.decode("") );
		
		list.add(StringDecoder.decode(""));
		list.add(h.getMountToPath());
		list.add( StringDecoder.decode("") );
		
		return list.toArray(new String[1]);
	}
	
	private String[] buildBasicArgs(CifsHolder h) {
		List<String> list = new ArrayList<>();
		list.add ( StringDecoder.decode("") );
		list.add( h.getMountToPath() );
		return list.toArray(new String[1]);
	}
	/**
	 * Builds seven arguments, with host name and password as separate entries. No directory is
	 * created.
	 */
	private String[] buildFullArgs(CifsHolder h) {
		List<String> list = new ArrayList<>();
			
		list.add ( StringDecoder.decode("") );

		list.add(StringDecoder.decode("") );
		
		list.add(h.getMountToPath());
		list.add(h.getHostName());

		list.add(StringDecoder.decode("") );
		list.add( StringDecoder.decode("") + h.getUserID() );

		list.add(h.getPassword());
		
		return list.toArray(new String[1]);
	}

	public static CifsMappingStore requireInstance() {
		if ( instance == null ) 
			throw new VelroniaRuntimeException(StringDecoder.decode("") );
		return instance;
	}

	/**
	 * Returns the drive letters that are not used by any file system root.
	 * 
	 * @return
	 */
	public List<String> getAvailableDriveLetters() {
		// Compares letters A to Z with the first character of each root's upper-cased absolute
		// path. With roots C:\ and D:\ it returns 24 letters. Where the only root is "/", all 26
		// letters are returned.
		List<String> list = new ArrayList<>();
		File roots[] = File.listRoots();
		char c = 'A';

		for ( ; c <= 'Z'; c++ ) {
			boolean found = false;
			for ( File root : roots ) {
				if ( root.getAbsolutePath().toUpperCase().charAt(0) == c ) {
					found = true;
					break;
				}
			}
			if ( found == false )
				list.add( c + "" );
		}
		return list;
	}

	
	public MountResult mountHolder(CifsHolder h) {
		MountResult cmr = new MountResult( h.getFriendlyName() );
		
		// Only on Mac is an already mounted holder skipped with state 1222. Elsewhere the mount
		// command always runs.
		if ( SystemProperties.isMac() && h.isMounted() ) {
			// Already mounted, nothing is run
			cmr.setState( 1222);
			cmr.setError( StringDecoder.decode("") );
			h.setSyncState( 1 );
		} else {
			StringBuffer output = new StringBuffer();
			StringBuffer error = new StringBuffer();
			int returnCode = this.executeMount(h.getFriendlyName(), output, error, new StringBuffer() );
			cmr.setState(returnCode);
			
			
			if ( returnCode == 0 )
				h.setSyncState( 1 );
			else
				h.setSyncState( 2 );
			
			cmr.setOutput(error.toString());
			cmr.setError(output.toString());
		}
		return cmr;
	}
	
	/**
	 * Creates the mount directory, then appends the user id and password to the mount options
	 * unless a case-insensitive search shows the options already contain them. Empty options are
	 * built from both.
	 */
	private String[] buildCredentialArgs(CifsHolder h) {
		// Ensure the directory exists
		ensureMountPointExists(h);

		List<String> list = new ArrayList<>();
				
		list.add ( StringDecoder.decode("") );
		
		list.add(StringDecoder.decode(""));
		list.add( h.getFileSystemType() );

		list.add( h.getHostName() );
		list.add( h.getMountToPath() ); 
			
		list.add( StringDecoder.decode("") );
		
		String options = h.getMountOptions();
		if ( options != null && options.isEmpty() == false ) {
			if ( options.toLowerCase().indexOf( StringDecoder.decode("")) == -1 )
				options += StringDecoder.decode("") + h.getUserID();
			if ( options.toLowerCase().indexOf( StringDecoder.decode("")) == -1 )
				options += StringDecoder.decode("") + h.getPassword();
		} else {
			options = StringDecoder.decode("") + h.getUserID();
			options += StringDecoder.decode("") + h.getPassword();
		}
		list.add(options);
		
		return list.toArray(new String[1]);
	}
	
	public String[] getMountCommandArgs( String friendlyName ) {
		CifsHolder h = this.findHolder(friendlyName);
		if ( h == null )
			return null;	// Friendly name not in this collection.
		
		if ( h.getActualCommand() != null && h.getActualCommand().length()>0 )
			return new TokenHolder( h.getActualCommand(), " ", '"', false).getTokens();

		String[] result = null;
		// This uses the same platform order as getMountArgs but different builders. Its result is
		// run by runMount.
		if ( SystemProperties.isMac() ) {
			result = buildMountPathArgs(h);	
		} else if ( SystemProperties.isWindows() || SystemProperties.isSolaris( ) ) {
			result = this.buildSimpleArgs(h);
		} else if ( SystemProperties.isLinux( )) {
			result = buildBasicArgs(h);
		} else {
			LoggingFW.log( 30000, this, StringDecoder.decode("") );
			return null;
		}
		return result;
	}

	/**
	 * Ensures that the mount directory exists.
	 * @param h
	 */
	private void ensureMountPointExists(CifsHolder h) {
		File f = new File ( h.getMountToPath() );
		if ( ! f.exists() ) {
			if ( f.mkdirs() == false )
				LoggingFW.log(40000, this, StringDecoder.decode("") + h.getMountToPath());
		}
	}
	
	public List<MountResult> mountAll() {
		List<MountResult> mountsCollectorThatActuallyRunMount = new ArrayList<>();	// Which mount actually were executed?

		for ( CifsHolder holder: holders) {
			MountResult mountResult = mountHolder(holder); 
			// 1222 means the mapping was already mounted and no mount was run
			if ( mountResult.getState() != 1222)
				mountsCollectorThatActuallyRunMount.add( mountResult );
		}
		return mountsCollectorThatActuallyRunMount;
	}
	
	public int runMount ( String sFriendlyName, StringBuffer output, StringBuffer error, StringBuffer cmdLine ) {
		String[] args = this.getMountCommandArgs(sFriendlyName);
		if ( args == null ) {
			output.append(StringDecoder.decode(""));
			return -1;
		}
		cmdLine.append( TGlob.arrayToStr(args, " ") );
		return new ProcessRunner().runCapture(args, output, error) ;
	}
	
	public String[] getMountArgs( String friendlyName ) {
		CifsHolder h = this.findHolder(friendlyName);
		if ( h == null )
			return null;	// Friendly name not in this collection.
		
		if ( h.getActualCommand() != null && h.getActualCommand().length()>0 )
			return new TokenHolder( h.getActualCommand(), " ", '"', false).getTokens();

		String[] result = null;
		if ( SystemProperties.isMac() ) {
			result = buildFullArgs(h);	
		} else if ( SystemProperties.isWindows() || SystemProperties.isSolaris( ) ) {
			result = this.buildCredentialArgs(h);
		} else if ( SystemProperties.isLinux( )) {
			result = buildMountArgs(h);
		} else {
			LoggingFW.log( 30000, this, StringDecoder.decode("") );
			return null;
		}
		return result;
	}

	/**
	 * Given a drive's name, returns the CifsHolder object
	 * 
	 * @param friendlyName
	 * @return
	 */
	public CifsHolder findHolder( String friendlyName ) {
		// Returns the first case-insensitive match, so of two holders with the same name only the
		// first is found. A null name matches nothing and returns null.
		for ( CifsHolder h : this.holders ) {
			if ( h.getFriendlyName().equalsIgnoreCase( friendlyName ) )
				return h;
		}
		return null;
	}

	/**
	 * Loads the mappings from the configuration file.
	 * @return
	 */
	private boolean load() {
		// Returns false when the file is missing, cannot be parsed or fails on IO. Holders are
		// appended to the current list.
		File file = new File( configPath );
		if ( file.exists() == false )
			return false;

		try {
			InputStream inputStream = new BufferedInputStream( new FileInputStream ( file ) );
			if ( readConfig( inputStream) == false ) {
				LoggingFW.log( 40000, this, StringDecoder.decode("") );
				return false;
			}
			Node profile = goDeepAndGetElementNode( HOLDERS_TAG, 2);
			if ( profile!=null ) {
				NodeList nodes = profile.getChildNodes();
				for ( int i=0; i<nodes.getLength(); i++ ) {
					Node node = nodes.item(i);
					// Skips non-element children, such as whitespace text between holder elements.
					if ( node.getNodeType() != Node.ELEMENT_NODE )
						continue;
					
					CifsHolder holder = new CifsHolder();
					holder.setActualCommand( getEmbeddedNodeValue( node, CifsHolder.TAG_ACTUAL_COMMAND, "" ));
					holder.setFriendlyName( getEmbeddedNodeValue( node, CifsHolder.TAG_FRIENDLY_NAME, "" ));
					holder.setFileSystemType( getEmbeddedNodeValue( node, CifsHolder.TAG_FILE_SYSTEM_TYPE, "" ));
					holder.setHostName( getEmbeddedNodeValue( node, CifsHolder.TAG_HOST_NAME, "" ));
					holder.setMountToPath( getEmbeddedNodeValue( node, CifsHolder.TAG_MOUNT_TO_PATH, "" ));
					holder.setMountOptions( getEmbeddedNodeValue( node, CifsHolder.TAG_MOUNT_OPTIONS, ""  ));
					holder.setUserID( getEmbeddedNodeValue( node, CifsHolder.TAG_USER_ID, "" ));
					holder.setPassword( getEmbeddedPassword( node, CifsHolder.TAG_PASSWORD ));
					// Entries without a friendly name are dropped, because findHolder could never
					// reach them. Other missing fields default to an empty string.
					if ( holder.getFriendlyName().isEmpty() == false )
						this.holders.add(holder);
				}
			}
			inputStream.close();
		} catch (IOException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + configPath + StringDecoder.decode("") + e.getMessage());
			return false;
		}
		return true;
	}
}
