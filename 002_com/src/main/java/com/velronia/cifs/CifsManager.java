package com.velronia.cifs;

import com.velronia.crypto.ProcessingRuntimeException;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.Platform;
import com.velronia.util.ProcessRunner;
import com.velronia.util.Tokenizer;
import com.velronia.xml.XmlConfigBase;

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

public class CifsManager extends XmlConfigBase {

	private List<CifsHolder> holders;
	private static CifsManager instance = null;
	private String configPath = "config/CifsMappings.xml";
	
	// Cifs XML config tags
	private static final String HOLDERS_TAG = "cifsHolders";
	private static final String HOLDER_TAG = "cifsHolder";
	private static final String ROOT_TAG = "CifsData";

	//  *******************************************
	//  Methods related to build System Arguments 
	//  *******************************************

	/**
	 * Builds a two token command line ending with the mount path.
	 * Used by buildArgsByName on MacOS and Linux.
	 * 
	 * @param holder
	 * @return
	 */
	private String[] buildBasicArgs(CifsHolder holder) {
		List<String> tokens = new ArrayList<String> ();
		tokens.add( StringDecoder.decode("") );
		tokens.add( holder.getMountToPath() );
		String[] args = tokens.toArray(new String[1]);
		return args;
	}

	/**
	 * Runs the command built by buildMountArgs for the named holder.
	 * 
	 * @param friendlyName name of the holder
	 * @return the result of the process, -1 if no command could be built
	 */
	public int execute(String friendlyName, StringBuffer system, StringBuffer details, StringBuffer args) {
		String argss[];
		if( (argss = buildMountArgs(friendlyName)) == null) {
			system.append(  StringDecoder.decode("")  );
			return -1;
		}
		args.append( FileUtils.join(argss, StringDecoder.decode("") ) );
		return (new ProcessRunner().executeCapture(argss, system, details));
	}

	/**
	 * Runs the command built by buildArgsByName for the named holder.
	 * 
	 * @param friendlyName name of the holder
	 * @return the result of the process, -1 if no command could be built
	 */
	public int executeWithArgs(String friendlyName, StringBuffer system, StringBuffer details, StringBuffer args) {
		String argss[];
		if( (argss = buildArgsByName(friendlyName)) == null) {
			system.append(  StringDecoder.decode("")  );
			return -1;
		}
		args.append( FileUtils.join(argss, StringDecoder.decode("") ) );
		return (new ProcessRunner().executeCapture(argss, system, details));
	}
	
	/**
	 * @return true if the configuration file was found and read
	 */
	private boolean loadConfig() {
		File f = null;
		if(!(f = new File(configPath)).exists() )
			return false;
		
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(f));
			if( loadDocument(is) == false) {
				LoggingFW.log(40000,  this, StringDecoder.decode("") );					
				return false;
			} else {
				Node nd = null;
				if( (nd = findChildNode(CifsManager.HOLDERS_TAG, 2)) != null) { 
					
					NodeList parentNodes = nd.getChildNodes();
					for(int j = 0 ; j < parentNodes.getLength(); j++) {
						Node node = parentNodes.item(j);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							CifsHolder holder = new CifsHolder();
							
							holder.setActualCommand(this.getTextOr(node, CifsHolder.ACTUAL_COMMAND_KEY, ""));
							holder.setFriendlyName(this.getTextOr(node, CifsHolder.FRIENDLY_NAME_KEY, ""));
							holder.setFileSystemType(this.getTextOr(node, CifsHolder.FILE_SYSTEM_TYPE_KEY, ""));
							holder.setHostName(this.getTextOr(node, CifsHolder.HOST_NAME_KEY, ""));
							holder.setMountToPath(this.getTextOr(node, CifsHolder.MOUNT_TO_PATH_KEY, ""));
							holder.setMountOptions(this.getTextOr(node, CifsHolder.MOUNT_OPTIONS_KEY, ""));
							holder.setUserId(this.getTextOr(node, CifsHolder.USER_ID_KEY, ""));
							holder.setPassword(this.getSecureValue(node, CifsHolder.PASSWORD_KEY));
							
							if( !holder.getFriendlyName().isEmpty() )
								this.holders.add(holder);
						}
					}
				}
			}		
			is.close();
		} catch (IOException ex) {
			LoggingFW.log(40000,  this, StringDecoder.decode("") + this.configPath + StringDecoder.decode("") + ex.getMessage() );		
			return false;
		}
		return true;
	}

	/**
	 * Clear and reload data.
	 */
	public void reload() {
		this.holders.clear();
		this.loadConfig();
	}
	
	/**
	 * Ensure the folder exists.
	 * 
	 * @param cifsHolder
	 */
	private void ensureMountPoint(CifsHolder cifsHolder) {
		File f = new File(cifsHolder.getMountToPath());
		if( f.exists() == false) {
			if(f.mkdirs() == false) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + cifsHolder.getMountToPath());
				return;
			}
		}
	}

	/**
	 * @return Returns the holders.
	 */
	public List<CifsHolder> getHolders() {
		return holders;
	}
	
	/**
	 * Builds the mount command line used on Linux. User id and password are
	 * added to the mount options unless the options already contain them.
	 *   
	 * @param holder
	 * @return
	 */
	private String[] buildArgsVariantA(CifsHolder holder) {
		ensureMountPoint(holder);
				
		List<String> tokens = new ArrayList<String> ();
		tokens.add( StringDecoder.decode("") );
		tokens.add( StringDecoder.decode("") );
		tokens.add( holder.getFileSystemType() );
		tokens.add( holder.getHostName() );
		tokens.add( holder.getMountToPath() );
		tokens.add( StringDecoder.decode("") );
		
		String options = holder.getMountOptions();
		if( options == null || options.isEmpty() ) {
			options =	StringDecoder.decode("")
				+ holder.getUserId() 
				+ StringDecoder.decode("")
				+ holder.getPassword();
		} else {
			if( options.toLowerCase().indexOf(StringDecoder.decode("")) == -1) {
				options += 	StringDecoder.decode("")
					+ holder.getUserId();
			}
			if( options.toLowerCase().indexOf(StringDecoder.decode("")) == -1) {
				options += 	StringDecoder.decode("")
					+ holder.getPassword();
			}
		}
		tokens.add(options);

		String[] args = tokens.toArray(new String[1]);
		return args;
	}

	/**
	 * Remove this holder
	 * @param alias
	 * @param unmount run the command of buildArgsByName first
	 * @return
	 */
	public boolean removeHolder(String alias, boolean unmount) {
		CifsHolder rslt = findHolder(alias);
		if( unmount ) {
			StringBuffer system = new StringBuffer();
			StringBuffer details = new StringBuffer();
			StringBuffer args = new StringBuffer();
			int ret = -1;
			if( (ret = executeWithArgs(alias, system, details, args)) == 0) { 
				LoggingFW.log(20000, this, StringDecoder.decode("") + args.toString() + StringDecoder.decode("") + system.toString() + StringDecoder.decode("") + details.toString());
			} else {
				LoggingFW.log(30000, this, StringDecoder.decode("") 
					+ ret + StringDecoder.decode("")
					+ args.toString() + StringDecoder.decode("")
					+ system.toString() + StringDecoder.decode("")
					+ details.toString());
			}
		}
		
		if( this.holders.remove(rslt) ) {
			saveConfig();
			return true;
		} else 
			return false;
	}
	
	//  *******************************************
	//  Singleton constructor and instance fetcher
	//  *******************************************
	private CifsManager(String linkConfigPath) {
		this.holders = new ArrayList<CifsHolder>();
		if( linkConfigPath != null && linkConfigPath.isEmpty() == false)
			this.configPath = linkConfigPath;
		loadConfig();
	}

	/**
	 * Finds the holder with the given friendly name, ignoring case.
	 * 
	 * @param alias
	 * @return the holder or null
	 */
	public CifsHolder findHolder(String alias) {
		for(CifsHolder holder : this.holders) {
			if( holder.getFriendlyName().equalsIgnoreCase(alias) == true)
				return holder;
		}
		return null;
	}

	/**
	 * Mounts each holder that is not available.
	 * 
	 * @return the results whose count is not 1222
	 */
	public List<Item> testAllHolders() {
		List<Item> tmp = new ArrayList<Item>();
		Item item;
		for(CifsHolder holder : this.holders) {
			if(!holder.isAvailable()) {
				LoggingFW.log(20000,  this, StringDecoder.decode("") + holder.getFriendlyName() );
				item = this.mountHolder(holder);
				if( item.getCount() != 1222 )
					tmp.add( item );
				if(item.getName() != null && item.getName().length() > 0)
					LoggingFW.log(40000,  this, StringDecoder.decode("") + holder.getFriendlyName() + StringDecoder.decode("") + item.getName() );					
				if(item.getLabel() != null && item.getLabel().length() > 0)
					LoggingFW.log(20000,  this, StringDecoder.decode("") + holder.getFriendlyName() + StringDecoder.decode("") + item.getLabel() );					
			}
		}		
		return tmp;
	}

	/**
	 * Mounts each holder.
	 * 
	 * @return the results whose count is not 1222
	 */
	public List<Item> getHolderStatuses() {
		List<Item> tmp = new ArrayList<Item>();
		Item item;
		for(CifsHolder holder : this.holders) {
			item = this.mountHolder(holder);
			if( item.getCount() != 1222 )
				tmp.add( item );
		}		
		return tmp;
	}

	/**
	 * Build arguments for one of the holder as configured. 
	 * @param alias
	 * @return
	 */
	public String[] buildArgsByName(String alias) {
		CifsHolder holder = null;
		if( (holder = findHolder(alias)) == null)
			return null;

		// If custom command is provided, just use it
		if(	holder.getActualCommand() != null && holder.getActualCommand().length() > 0 ) {
			Tokenizer tz = new Tokenizer(holder.getActualCommand(), StringDecoder.decode(""), '"', false);
			return tz.getAsStringArray();
		}
		
		if(Platform.isWindows()) 
			return buildArgsVariantC(holder);
		if(Platform.isLinux())
			return buildFallbackArgs(holder);
		if(Platform.isMac())
			return buildBasicArgs(holder);
		LoggingFW.log(30000, this, StringDecoder.decode("") );		
		return null;
	}

	/**
	 * Builds the mount command line used on MacOS. The mount options are
	 * passed only when set.
	 *   
	 * @param holder
	 * @return
	 */
	private String[] buildArgsVariantB(CifsHolder holder) {
		List<String> tokens = new ArrayList<String> ();
		ensureMountPoint(holder);
		
		tokens.add( StringDecoder.decode("") );
		if( holder.getMountOptions() != null && holder.getMountOptions().length() > 0) { 
			tokens.add( StringDecoder.decode("") );
			tokens.add( holder.getMountOptions() );
		}
		tokens.add(
			new StringBuilder("")
			.append( holder.getUserId() )
			.append( StringDecoder.decode("") )
			.append( holder.getPassword() )
			.append( StringDecoder.decode("") )
			.append( holder.getHostName() )
			.toString()
		);
		tokens.add( holder.getMountToPath() );

		String[] args = tokens.toArray(new String[1]);
		return args;
	}

	/**
	 * Attempt mounting the holder. On Windows a holder whose mount path is
	 * already available is reported with count 1222 without mounting.
	 * 
	 * @param holder
	 * @return
	 */
	public Item mountHolder(CifsHolder holder) {
		Item item = new Item( holder.getFriendlyName() );
		
		if( Platform.isWindows() ) {
			if( holder.isAvailable() ) {
				item.setCount( 1222 );
				item.setLabel( StringDecoder.decode("") );
				holder.setStatus( 1 );
				return item;
			}
		} 
		StringBuffer system = new StringBuffer();
		StringBuffer details = new StringBuffer();
		int ret = -1;		
		// status 1 when the command succeeded, 2 otherwise
		if( (ret=execute( holder.getFriendlyName(), system, details, new StringBuffer() ) ) == 0 ) {
			holder.setStatus( 1 );
		} else {
			holder.setStatus( 2 );
		}
		item.setCount(ret);
		item.setName( details.toString() );
		item.setLabel( system.toString() );
		
		return item;
	}

	/**
	 * Returns the instance of the manager, creating it on first use.
	 * 
	 * @param linkConfigPath path of the configuration file, the default one when empty
	 * @return
	 */
	public static CifsManager initInstance(String linkConfigPath) {
		if(instance == null)
			instance = new CifsManager(linkConfigPath);
		return instance;
	}
	
	/**
	 * This method is used to build the command line parameters 
	 * of a mount utility that mounts a CIFS resource. 
	 * 
	 * @param alias
	 * @return
	 */
	public String[] buildMountArgs(String alias) {
		CifsHolder holder = null;
		if( (holder = findHolder(alias)) == null)
			return null;
		
		// If custom command is provided, just use it
		if(	holder.getActualCommand() != null && holder.getActualCommand().length() > 0 ) {
			Tokenizer tz = new Tokenizer(holder.getActualCommand(), StringDecoder.decode(""), '"', false);
			return tz.getAsStringArray();
		}
		
		if( Platform.isWindows() )
			return buildArgsVariantD(holder);
		
		if( Platform.isLinux() )
			return buildArgsVariantA(holder);
				
		if( Platform.isMac() )
			return buildArgsVariantB(holder);

		LoggingFW.log(30000, this, StringDecoder.decode("") );		

		return null;
	}

	/**
	 * Arguments of buildArgsByName on Linux; same as the basic ones.
	 * 
	 * @param holder
	 * @return
	 */
	private String[] buildFallbackArgs(CifsHolder holder) {
		return buildBasicArgs(holder);
	}

	/**
	 * Arguments of buildArgsByName on Windows.
	 * 
	 * @param holder
	 * @return
	 */
	private String[] buildArgsVariantC(CifsHolder holder) {
		List<String> tokens = new ArrayList<String> ();
		tokens.add( StringDecoder.decode("") );
		tokens.add( StringDecoder.decode("") );
		tokens.add( holder.getMountToPath() );
		tokens.add( StringDecoder.decode("") );
		String[] args = tokens.toArray(new String[1]);
		return args;
	}

	/**
	 * Write contents to disk.
	 * 
	 * @return
	 */
	public boolean saveConfig() {
		this.document = createDocument();
		Node root = this.document.createElement(CifsManager.ROOT_TAG);
		this.document.appendChild(root);
		
		Node holdersNode = this.document.createElement(CifsManager.HOLDERS_TAG);
		Element holdersElement;
		for(CifsHolder c : this.holders) {
			holdersElement = this.document.createElement(CifsManager.HOLDER_TAG);
			if( c.getActualCommand() != null && c.getActualCommand().length() > 0 )
				this.setValue(holdersElement, CifsHolder.ACTUAL_COMMAND_KEY,    c.getActualCommand());
			this.setValue(holdersElement, CifsHolder.FRIENDLY_NAME_KEY,    c.getFriendlyName());
			this.setValue(holdersElement, CifsHolder.FILE_SYSTEM_TYPE_KEY, c.getFileSystemType());
			this.setValue(holdersElement, CifsHolder.HOST_NAME_KEY,        c.getHostName());
			this.setValue(holdersElement, CifsHolder.MOUNT_TO_PATH_KEY,    c.getMountToPath());
			this.setValue(holdersElement, CifsHolder.MOUNT_OPTIONS_KEY,    c.getMountOptions());
			this.setSecureValue(holdersElement, CifsHolder.PASSWORD_KEY,        c.getPassword());
			this.setValue(holdersElement, CifsHolder.USER_ID_KEY,          c.getUserId());
			holdersNode.appendChild(holdersElement);
		}
		
		root.appendChild(holdersNode);
		return this.saveDocument(new File(this.configPath));		
		
	}
	
	/**
	 * @param alias
	 * @param host
	 * @param userId
	 * @param password
	 * @param path
	 * @return
	 */
	public CifsHolder addOrUpdateHolder(String alias, String host, String userId, String password, String path) {
		CifsHolder c = null;
		if( (c = findHolder(alias)) == null) {
			c = new CifsHolder(alias, host, path, userId, password);
			this.holders.add(c);
		} else {
			c.setHostName(host);
			c.setUserId(userId);
			c.setPassword(password);
			c.setMountToPath(path);
		}
		this.saveConfig();
		
		return c;
	}

	public List<String> listFreeDriveLetters() {
		List<String> result = new ArrayList<String>();

		File f[] = File.listRoots();   
		boolean use = false;
		char i = 'A';
		for( ; i <= 'Z'; ++i) {
			use = false;
			for (File file : f) {
				if( file.getAbsolutePath().toUpperCase().charAt(0) == i)
					use = true;
			}
			if( use == false )
				result.add(i+"");
		}
		return result;
	}

	/**
	 * Builds the mount command line used on Windows.
	 * 
	 * @param holder
	 * @return
	 */
	private String[] buildArgsVariantD(CifsHolder holder) {
		List<String> tokens = new ArrayList<String> ();
		tokens.add( StringDecoder.decode("") );
		tokens.add( StringDecoder.decode("") );
		tokens.add( holder.getMountToPath() );
		tokens.add( holder.getHostName() );
		tokens.add( StringDecoder.decode("") );
		tokens.add( StringDecoder.decode("") + holder.getUserId() );
		tokens.add( holder.getPassword() );
		String[] args = tokens.toArray(new String[1]);
		return args;
	}

	/**
	 * @return the instance created by initInstance
	 */
	public static CifsManager getInstance() {
		if(CifsManager.instance == null) throw new ProcessingRuntimeException( StringDecoder.decode("") );
		return CifsManager.instance;
	}	
}
