/*
 * Keeps a list of named network-share mount entries that are loaded from and saved to an XML file,
 * and turns each entry into an argument array that CommandRunner runs to mount or unmount it.
 * getInstance(String) creates the single instance, and its constructor loads the file;
 * getInstance() returns that instance later and throws if none has been created yet. Mount and
 * unmount arguments come from an entry's own actualCommand when it is set, otherwise from a
 * builder chosen through PlatformDetector. The in-memory list is shared state: addMount and
 * removeMount change it and rewrite the whole file through save, while reload replaces it from
 * disk.
 */
package com.velronia.commons.cifs;

import com.velronia.commons.exception.VelroniaRuntimeException;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.CommandRunner;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.lookup.XmlConfigDocument;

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

/*
 * CifsData -+
 *           +- cifsHolders -+
 *                           +- cifsHolder +
 *                                         +- actualCommand
 *                                         +- friendlyName
 *                                         +- fileSystemType
 *                                         +- hostName
 *                                         +- mountToPath
 *                                         +- mountOptions
 *                                         +- password
 *                                         +- userID
 */

/**
 * Provides application programming interface to help with mounting and unmounting configured entities.
 */
public class MountManager extends XmlConfigDocument {

	/** Used internally to identify names of the tags used with configuration entries */
	private static final String HOLDER_ELEMENT = "cifsHolder"; //$NON-NLS-1$
	
	/** The instance of this class. This class is implemented as singleton */
	private static MountManager instance = null;

	/** The name of the file where the data about the configured cifs mounts is stored */
	private String configPath = "config/CifsMappings.xml"; //$NON-NLS-1$
	
	/** Tag of the root element that holds all the cifs entries */
	private static final String ROOT_ELEMENT = "CifsData"; //$NON-NLS-1$
	
	/** Tag of the child element whose nodes (children) contain details of a single cifs mount */
	private static final String HOLDERS_ELEMENT = "cifsHolders";	//$NON-NLS-1$
	
	/** List of all the configured cifs mounts */
	private List<MountConfig> mounts;
	

	private String[] buildLinuxMountArgs(MountConfig config) {

		// The mount folder is created before the arguments are built; if that fails it is only
		// logged and the arguments are still returned.
		ensureMountPoint(config);
		List<String> in = new ArrayList<String>();
		in.add(StringDecoder.d("")); //$NON-NLS-1$
		in.add(StringDecoder.d("")); //$NON-NLS-1$
		in.add(config.getFileSystemType());
		in.add(config.getHostName());
		in.add(config.getMountToPath());
		in.add(StringDecoder.d("")); //$NON-NLS-1$
		// With no options, an options string is built from the user ID and password alone;
		// otherwise each credential part is appended only when its marker text is absent from the
		// lowercased options, so options that already carry a credential are not given a second
		// one.
		String mountOptions = config.getMountOptions();
		if (mountOptions == null || mountOptions.isEmpty()) {
			mountOptions = StringDecoder.d("") + config.getUserID() + StringDecoder.d("") + config.getPassword(); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			if (mountOptions.toLowerCase().indexOf(StringDecoder.d("")) == -1) { //$NON-NLS-1$
				mountOptions = mountOptions + StringDecoder.d("") + config.getUserID(); //$NON-NLS-1$
			}
			if (mountOptions.toLowerCase().indexOf(StringDecoder.d("")) == -1) { //$NON-NLS-1$
				mountOptions = mountOptions + StringDecoder.d("") + config.getPassword(); //$NON-NLS-1$
			}
		}
		in.add(mountOptions);
		
		// Passing a one-slot array makes toArray allocate a new array of the list's size whenever
		// the list has more than one entry. The six entries here give a length-6 result.
		return in.toArray(new String[1]);
	}
	
	/**
	 * Returns list of available (i.e. free) drive letters that can be used to mount cifs, webDav, etc. networks drives.
	 * @return list of available (i.e. free) drive letters
	 */
	public List<String> findFreeDriveLetters() {
		// Each letter A to Z is kept unless some file-system root's path starts with it, compared
		// in upper case. On a system whose only root is "/", nothing matches, so all 26 letters
		// are returned.
		List<String> letters = new ArrayList<String>();
		
		File[] roots = File.listRoots();
		boolean found;
		for (char i = 'A'; i <= 'Z'; i++) {
			found = false;
			for (File f : roots) {
				if (f.getAbsolutePath().toUpperCase().charAt(0) == i) {
					found = true;
				}
			}
			if (!found) {
				letters.add("" + i); //$NON-NLS-1$
			}
		}
		
		return letters;
	}
	
	/**
	 * Private so that instances come only from getInstance(String); a null or empty path keeps the
	 * default configPath, and the entries are loaded at once.
	 */
	private MountManager(String configPath) {
		
		mounts = new ArrayList<MountConfig>();
		if (configPath != null && !configPath.isEmpty()) {
			this.configPath = configPath;
		}
		load();
	}

	/**
	 * Fills the caller's buffers: command gets the joined arguments and stdout/stderr get the
	 * process output. When no arguments can be built (unknown name or unsupported platform), a
	 * message goes to stdout and -1 is returned without running anything.
	 */
	public int mount(String friendlyName, StringBuffer stdout, StringBuffer stderr, StringBuffer command) {
		
		// Mount
		String[] args = mountArgs(friendlyName);
		if (args == null) {
			stdout.append(StringDecoder.d("")); //$NON-NLS-1$
			return -1;
		}
		command.append(FileUtils.join(args, StringDecoder.d(""))); //$NON-NLS-1$
		CommandRunner runner = new CommandRunner();
		int exitCode = runner.run(args, stdout, stderr);
		return exitCode;
	}

	private String[] buildMacMountArgs(MountConfig config) {
		
		List<String> in = new ArrayList<String>();
		
		ensureMountPoint(config);
		in.add(StringDecoder.d("")); //$NON-NLS-1$
		// The options flag and the options value are added only together, so the result has 3
		// entries without options and 5 with them.
		if (config.getMountOptions() != null && config.getMountOptions().length() > 0) {
			in.add(StringDecoder.d("")); //$NON-NLS-1$
			in.add(config.getMountOptions());
		}
		// User ID, password and host are joined into one argument with fixed separators.
		in.add(""+config.getUserID()+StringDecoder.d("")+config.getPassword()+StringDecoder.d("")+config.getHostName()); //$NON-NLS-1$ //$NON-NLS-2$
		in.add(config.getMountToPath());
		return in.toArray(new String[1]);
	}
	
	private String[] buildMacUnmountArgs(MountConfig config) {

		// Two entries: a fixed command token and the mount path. buildLinuxUnmountArgs reuses this
		// list.
		List<String> in = new ArrayList<String>();

		in.add(StringDecoder.d("")); //$NON-NLS-1$
		in.add(config.getMountToPath());

		return in.toArray(new String[1]);
	}
	
	/**
	 * Mounts every configured entry that is not mounted correctly.
	 */
	public List<CommandResult> unmountAll() {

		// Visits only entries whose isMountedCorrectly is false and passes each to mountOne,
		// logging any stderr and stdout it returns. Results carrying mountOne's 1222 skip code are
		// not returned.
		List<CommandResult> results = new ArrayList<CommandResult>();
		CommandResult result;
		for (MountConfig config : mounts) {
			if (!config.isMountedCorrectly()) {
				LoggingFW.log(20000, this, StringDecoder.d("") + config.getFriendlyName()); //$NON-NLS-1$
				result = mountOne(config);
				// Results marked with 1222 are skipped
				if (result.getExitCode() != 1222) {
					results.add(result);
				}
				if (result.getStderr() != null && result.getStderr().length() > 0) {
					LoggingFW.log(40000, this, StringDecoder.d("") + config.getFriendlyName() + StringDecoder.d("")+ result.getStderr()); //$NON-NLS-1$  //$NON-NLS-2$
				}
				if (result.getStdout() != null && result.getStdout().length() > 0) {
					LoggingFW.log(20000, this, StringDecoder.d("") + config.getFriendlyName() + StringDecoder.d("")+ result.getStdout()); //$NON-NLS-1$  //$NON-NLS-2$
				}
				
			}
		}
		return results;
	}
	
	public String[] unmountArgs(String friendlyName) {
		
		MountConfig config = findMount(friendlyName);
		if (config == null) {
			return null;
		} 
		String actualCommand = config.getActualCommand();
		if (actualCommand != null && actualCommand.length() > 0) {
			// A non-empty actualCommand takes priority over every platform builder and is split by
			// Tokenizer as given.
			return new Tokenizer(config.getActualCommand(), StringDecoder.d(""), '"', false).tokenize();   //$NON-NLS-1$
		}
		
		if (PlatformDetector.isOsFamilyA()) {
			return buildWindowsUnmountArgs(config);
		} else if (PlatformDetector.isOsFamilyC() || PlatformDetector.isOsFamilyD()) {
			return buildLinuxUnmountArgs(config);
		} else if (PlatformDetector.isOsFamilyB()) {
			return buildMacUnmountArgs(config);
		} else {
			LoggingFW.log(30000, this, StringDecoder.d("")); //$NON-NLS-1$
			return null;
		}
	}

	public static MountManager getInstance() {
		if (instance == null) {
			// Thrown when getInstance(String) has not yet created the instance, so that overload
			// must be called first.
			throw new VelroniaRuntimeException(StringDecoder.d(""));  //$NON-NLS-1$
		}
		return instance;
	}
	
	public boolean removeMount(String friendlyName, boolean willUnmount) {
		// The entry is looked up before any unmount. If the name is unknown, config is null,
		// mounts.remove(null) returns false, and nothing is saved.
		MountConfig config = findMount(friendlyName);
		if (willUnmount) {
			StringBuffer stdout = new StringBuffer();
			StringBuffer stderr = new StringBuffer();
			StringBuffer command = new StringBuffer();
			
			// A failed unmount is only logged with its return code; the entry is still removed and
			// the file saved.
			int retCode = unmount(friendlyName, stdout, stderr, command);
			if (retCode == 0) {
				LoggingFW.log(20000, this, StringDecoder.d("") +command.toString()+StringDecoder.d("")+stdout.toString()+StringDecoder.d("")+stderr.toString()); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
			} else {
				LoggingFW.log(30000, this, StringDecoder.d("")+retCode+StringDecoder.d("")+command.toString()+StringDecoder.d("")+stdout.toString()+StringDecoder.d("")+stderr.toString()); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
			}
		}
		
		if (mounts.remove(config)) {
			save();
			return true;
		}
		return false;
	}

	/**
	 * @return the mounts
	 */
	public List<MountConfig> getMounts() {
		// Returns the live list rather than a copy, so callers' changes to it are what save writes
		// next.
		return mounts;
	}

	private String[] buildLinuxUnmountArgs(MountConfig config) {
		return buildMacUnmountArgs(config);
	}

	/**
	 * Returns the only instance of this class
	 * @param configPath where the cifs configuration data is stored.
	 * @return the only instance of this class
	 */
	public static MountManager getInstance(String configPath) {
		
		// The path is used only on the first call; later calls return the existing instance and
		// ignore their argument.
		if (instance == null) {
			instance = new MountManager(configPath);
		}
		return instance;
	}

	/**
	 * Builds seven entries: two fixed tokens, the mount path (a drive letter such as P:), the
	 * host, a fixed token, a prefixed user ID and the password. No mount folder is created on this
	 * path.
	 */
	private String[] buildWindowsMountArgs(MountConfig config) {
		
		List<String> in = new ArrayList<String>();
		in.add(StringDecoder.d("")); //$NON-NLS-1$
		in.add(StringDecoder.d("")); //$NON-NLS-1$
		in.add(config.getMountToPath()); // e.g. P:
		in.add(config.getHostName());
		in.add(StringDecoder.d("")); //$NON-NLS-1$
		in.add(StringDecoder.d("")+config.getUserID()); //$NON-NLS-1$
		in.add(config.getPassword());
		
		return in.toArray(new String[1]);
	}

	public boolean save() {
		
		// A fresh document is built on each call, so the file always mirrors the current list
		// exactly and nothing from an earlier load survives.
		document = createNewDocument();

		Element root = document.createElement(ROOT_ELEMENT);
		document.appendChild(root);
		
		Element holders = document.createElement(HOLDERS_ELEMENT);

		Element holder;
		
		for (MountConfig config : mounts) {
			holder = document.createElement(HOLDER_ELEMENT);
			
			// actualCommand is written only when non-empty; load reads a missing element back as
			// the empty string.
			if (config.getActualCommand() != null && config.getActualCommand().length() > 0) {
				addElementWithValue(holder, "actualCommand", config.getActualCommand()); //$NON-NLS-1$
			}
			addElementWithValue(holder, "friendlyName", config.getFriendlyName()); //$NON-NLS-1$
			addElementWithValue(holder, "fileSystemType", config.getFileSystemType()); //$NON-NLS-1$
			addElementWithValue(holder, "hostName", config.getHostName()); //$NON-NLS-1$
			addElementWithValue(holder, "mountToPath", config.getMountToPath()); //$NON-NLS-1$
			addElementWithValue(holder, "mountOptions", config.getMountOptions()); //$NON-NLS-1$
			// The password goes through addPasswordElement, and load reads it back with
			// getEmbeddedPassword rather than as a plain value.
			addPasswordElement(holder, "password", config.getPassword()); //$NON-NLS-1$
			addElementWithValue(holder, "userID", config.getUserID()); //$NON-NLS-1$
			
			holders.appendChild(holder);
		}
		
		root.appendChild(holders);
		
		// Returns savePretty's result for the configured path, so false means the file was not
		// written.
		return savePretty(new File(configPath));
	}

	private void ensureMountPoint(MountConfig config) {
		File mountFolder = new File(config.getMountToPath());
		// mkdirs runs only when the path does not already exist.
		if (!mountFolder.exists() && !mountFolder.mkdirs()) {
			LoggingFW.log(40000, this, StringDecoder.d("") + config.getMountToPath()); //$NON-NLS-1$
		}
		
	}

	
	public CommandResult mountOne(MountConfig config) {
	
		CommandResult result = new CommandResult(config.getFriendlyName());
		
		// On the OsFamilyA branch, an entry already mounted correctly is not remounted; it gets
		// exit code 1222, which mountAll and unmountAll use to drop it from their results.
		if (PlatformDetector.isOsFamilyA() && config.isMountedCorrectly()) {
			result.setExitCode(1222);
			result.setStdout(StringDecoder.d("")); //$NON-NLS-1$
			config.setState(1); 
		} else {

			StringBuffer stdout = new StringBuffer();
			StringBuffer stderr = new StringBuffer();
			StringBuffer command = new StringBuffer();
			// mount looks the entry up again by friendly name, so the first case-insensitive match
			// in the list is the one actually run.
			int exitCode = mount(config.getFriendlyName(), stdout, stderr, command);
			result.setExitCode(exitCode);
			// State is set to 1 only for exit code 0. Any other code, including -1 from missing
			// arguments, sets state 2.
			config.setState(exitCode == 0 ? 1 : 2);
			result.setStderr(stderr.toString());
			result.setStdout(stdout.toString());
		}
		return result;
	
	}

	public int unmount(String friendlyName, StringBuffer stdout, StringBuffer stderr, StringBuffer command) {
		
		// unmountArgs returns null for an unknown name or an unsupported platform; that case
		// reports -1 in the same way as mount.
		String[] args = unmountArgs(friendlyName);
		if (args == null) {
			stdout.append(StringDecoder.d("")); //$NON-NLS-1$
			return -1;
		}
		command.append(FileUtils.join(args, StringDecoder.d(""))); //$NON-NLS-1$
		CommandRunner runner = new CommandRunner();
		int exitCode = runner.run(args, stdout, stderr);
		return exitCode;
		
	}
	
	public String[] mountArgs(String friendlyName) {

		MountConfig config = findMount(friendlyName);
		if (config == null) {
			return null;
		} 
		
		String actualCommand = config.getActualCommand();
		if (actualCommand != null && actualCommand.length() > 0) {
			return new Tokenizer(config.getActualCommand(), StringDecoder.d(""), '"', false).tokenize(); //$NON-NLS-1$

		}
		
		// Platform checks run in a fixed order, and OsFamilyC and OsFamilyD share the Linux
		// builder.
		if (PlatformDetector.isOsFamilyA()) {
			return buildWindowsMountArgs(config);
		
		} else if (PlatformDetector.isOsFamilyC() || PlatformDetector.isOsFamilyD()) {
			return buildLinuxMountArgs(config);
			
		} else if (PlatformDetector.isOsFamilyB()) {
			return buildMacMountArgs(config);
			
		} else {
			LoggingFW.log(30000, this, StringDecoder.d("")); //$NON-NLS-1$
			return null;
		}
		
	}

	private boolean load() {

		File xmlFile = new File(configPath);
		// A missing file is not an error: the list stays empty and false is returned.
		if (!xmlFile.exists()) {
			return false;
		}
		
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(xmlFile));
			if (!readConfig(in)) {
				LoggingFW.log(40000, this, StringDecoder.d(""));	 //$NON-NLS-1$
				return false;
			}
			// The holders element is searched for with a depth argument of 2, matching the
			// root-then-holders layout that save writes.
			Node cifsHoldersNode = goDeepAndGetElementNode(HOLDERS_ELEMENT, 2);
			if (cifsHoldersNode != null) {
				NodeList nl = cifsHoldersNode.getChildNodes();

				Node cifsHolderNode;
				MountConfig config;
				for (int i = 0; i < nl.getLength(); i++) {
					cifsHolderNode = nl.item(i);
					// Only element children are read, so whitespace text nodes between holders are
					// skipped.
					if (cifsHolderNode.getNodeType() == Node.ELEMENT_NODE) {

						config = new MountConfig();

						config.setActualCommand(getEmbeddedNodeValue(cifsHolderNode, "actualCommand", "")); //$NON-NLS-1$ //$NON-NLS-2$
						config.setFriendlyName(getEmbeddedNodeValue(cifsHolderNode, "friendlyName", "")); //$NON-NLS-1$ //$NON-NLS-2$
						config.setFileSystemType(getEmbeddedNodeValue(cifsHolderNode, "fileSystemType", "")); //$NON-NLS-1$ //$NON-NLS-2$
						config.setHostName(getEmbeddedNodeValue(cifsHolderNode, "hostName", "")); //$NON-NLS-1$ //$NON-NLS-2$
						config.setMountToPath(getEmbeddedNodeValue(cifsHolderNode, "mountToPath", "")); //$NON-NLS-1$ //$NON-NLS-2$
						config.setMountOptions(getEmbeddedNodeValue(cifsHolderNode, "mountOptions", "")); //$NON-NLS-1$ //$NON-NLS-2$
						config.setUserID(getEmbeddedNodeValue(cifsHolderNode, "userID", "")); //$NON-NLS-1$ //$NON-NLS-2$
						config.setPassword(getEmbeddedPassword(cifsHolderNode, "password")); //$NON-NLS-1$

						// Holders with an empty or absent friendlyName are dropped, because
						// lookups work only by name.
						if (!config.getFriendlyName().isEmpty()) {
							mounts.add(config);
						}
					}
				}
			}
			in.close();
			return true;
		} catch (IOException e) {
			// The log message includes the config path and the exception message; the method then
			// returns false, and any entries read before the error stay in the list.
			LoggingFW.log(40000, this, StringDecoder.d("") + configPath + StringDecoder.d("") + e.getMessage()); //$NON-NLS-1$   //$NON-NLS-2$
			return false;
		}
	}

	public List<CommandResult> mountAll() {
	
		List<CommandResult> results = new ArrayList<CommandResult>();
		CommandResult result;
		// Unlike unmountAll, this visits every entry regardless of its current state.
		for (MountConfig config : mounts) {
			result = mountOne(config);
			
			// Results marked with 1222 are skipped
			if (result.getExitCode() != 1222) {
				results.add(result);
			}
		}
		return results;
	}

	/* If the configuration file is changed in an external editor, then this method can be used to
	 * reload the changes into memory.
	 */
	public void reload() {
		// The list is cleared first, so a missing or unreadable file leaves no entries at all.
		mounts.clear();
		load();
	}

	public MountConfig addMount(String newName, String hostname, String userid, String password, String rootFolder) {
		
		// Adds or updates an entry by case-insensitive name. On update, only host, user, password
		// and mount path change; fileSystemType, mountOptions and actualCommand keep their old
		// values.
		MountConfig mount = findMount(newName);
		if (mount == null) {
			// The constructor takes rootFolder third, before the credentials, which differs from
			// this method's own parameter order.
			mount = new MountConfig(newName, hostname, rootFolder, userid, password);
			mounts.add(mount);
		} else {
			mount.setHostName(hostname);
			mount.setUserID(userid);
			mount.setPassword(password);
			mount.setMountToPath(rootFolder);
		}
		// Every call rewrites the whole file, even when nothing changed.
		save();
		
		return mount;
	}

	public MountConfig findMount(String newName) {
		// Returns the first entry whose name matches ignoring case. A null name matches nothing,
		// because equalsIgnoreCase(null) is false, so null is returned.
		for (MountConfig m : mounts) {
			if (m.getFriendlyName().equalsIgnoreCase(newName)) {
				return m;
			}
		}
		return null;
	}

	private String[] buildWindowsUnmountArgs(MountConfig config) {
	
		List<String> in = new ArrayList<String>();

		// Builds four entries, with the mount path third between the fixed command tokens.
		in.add(StringDecoder.d("")); //$NON-NLS-1$
		in.add(StringDecoder.d("")); //$NON-NLS-1$
		in.add(config.getMountToPath());
		in.add(StringDecoder.d(""));  //$NON-NLS-1$
		return in.toArray(new String[1]);
	
	}
}
