/*
 * Keeps a process-wide list of mount entries loaded from an XML file, builds command lines for
 * them according to the OS category and runs those commands through ProcessRunner. initInstance
 * must run once before getInstance; the constructor reads the file, and addOrUpdateHolder and a
 * successful removeHolder rewrite it in full via save. Each public operation finds an entry by
 * friendly name, ignoring case, then uses its literal command or a private builder chosen by OS
 * category. buildArgsByName feeds the mount path (runMountCommand, mountHolder, mountAll,
 * mountPending) and buildArgsForHolder feeds the command removeHolder can run. Exit codes end up
 * in each entry's status and in MountResult objects.
 */
package com.velronia.commons.cifs;

import com.velronia.commons.exception.VelroniaRuntimeException;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;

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

public class CifsMappingStore extends XmlConfigFile {
	/**
	 * Relative to the working directory; replaced only when the constructor gets a non-empty path.
	 */
	private String configPath = "config/CifsMappings.xml";
	
	/**
	 * Set by the first initInstance call; later calls return it and ignore their path argument.
	 */
	private static CifsMappingStore instance = null;
	/**
	 * Order follows the XML file, then insertion; lookups scan it linearly and return the first
	 * case-insensitive match, so a later entry with a duplicate name is never found.
	 */
	private List<CifsHolder> holders = new ArrayList<CifsHolder>();
	private static final String ROOT_ELEMENT = "CifsData";
	private static final String HOLDERS_ELEMENT = "cifsHolders";
	private static final String HOLDER_ELEMENT = "cifsHolder";
	
	
	public List<CifsHolder> getHolders() {
		return holders;
	}
	/**
	 * Two elements: a decoded command word followed by the mount path. Used as the holder command
	 * for isCategoryOne directly and for isCategoryTwo and isCategoryFour through
	 * buildDefaultArgs.
	 */
	private String[] buildSimpleArgs(final CifsHolder holder) {
		final List<String> list = new ArrayList<String>();
		list.add(StringDecoder.decode(""));
		list.add(holder.getMountToPath());
		return list.toArray(new String[1]);
	}
	
	/**
	 * Returns null when nothing matches; a null name matches nothing because
	 * equalsIgnoreCase(null) is false.
	 */
	public CifsHolder findHolder(final String name) {
		for (CifsHolder holder : holders) {
			if(holder.getFriendlyName().equalsIgnoreCase(name)) {
				return holder;
			}
		}
		return null;
	}

	/*
	 * Returns the results of the mount commands that were run
	 */
	public List<MountResult> mountAll() {
		// Holders are tried in list order; a NOT_RUN result (an entry already mounted under
		// isCategoryZero) is left out, so the list can be shorter than holders.
		final List<MountResult> results = new ArrayList<MountResult>();
		for (CifsHolder holder : holders) {
			final MountResult result = mountHolder(holder);
			if(result.getExitCode() != MountResult.NOT_RUN) {
				results.add(result);
			}
			
		}
		return results;
		
	}
	
	/*
	 * Return the exit code of the mount command, or -1 if no holder has the given name.
	 * 
	 * Parameters out and err are filled up during this
	 * command's execution
	 */
	public int runMountCommand(final String name, StringBuffer out, StringBuffer err, StringBuffer command) {
		// A null array means either no holder matched or no OS category applied; both give -1 and
		// a decoded message in out.
		final String[] args = buildArgsByName(name);
		if(args == null) {
			out.append(StringDecoder.decode(""));
			return -1;
		}
		// Filled before the process starts, so the caller gets the command line alongside the exit
		// code.
		command.append(FileUtil.join(args, " "));
		
		final ProcessRunner run = new ProcessRunner();
		// captureOutput fills out and err, and its return value is passed straight back as the
		// exit code.
		final int returnCode = run.captureOutput(args,	out, err);
		
		return returnCode;
	}
	

	public void reload() {
		// load appends to holders, so clearing first keeps every entry from appearing twice.
		holders.clear();	
		load();
	}

	/*
	 * Return the exit code of the operation.
	 * Parameters out and err are filled up during this
	 * command's execution
	 */
	public int runHolderCommand(final String name, StringBuffer out, StringBuffer err, StringBuffer command) {
		// Same flow as runMountCommand, but the arguments come from buildArgsForHolder.
		final String[] args = buildArgsForHolder(name);
		if(args == null) {
			out.append(StringDecoder.decode(""));
			return -1;
		}
		
		command.append(FileUtil.join(args, " "));
		
		final ProcessRunner run = new ProcessRunner();
		final int returnCode = run.captureOutput(args,	out, err);
		
		return returnCode;
	}
	

	
	/**
	 * A non-empty actualCommand wins and is split by CommandLine with a space separator and a
	 * double-quote character. Otherwise isCategoryZero uses buildCredentialArgs, isCategoryTwo or
	 * isCategoryFour buildFullArgs and isCategoryOne buildOptionArgs; any other category is logged
	 * and gives null, as does an unknown name.
	 */
	public String[] buildArgsByName(final String name) {
		final CifsHolder holder = findHolder(name);
		if(holder == null) {
			return null;
		}
		
		if(holder.getActualCommand() != null && holder.getActualCommand().length() > 0) {
			return new CommandLine(holder.getActualCommand(), " ", '"', false).getTokens();
		}
		
		if (OsDetector.isCategoryZero()) {
			return buildCredentialArgs(holder);
			
		} else if(OsDetector.isCategoryTwo() || OsDetector.isCategoryFour()) {
			return buildFullArgs(holder);
			
		} else if(OsDetector.isCategoryOne()) {
			return buildOptionArgs(holder);
		} else {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return null;
		}
	}
	
	/*
	 * Returns the letters A to Z that no file system root starts with
	 */
	public List<String> findFreeDriveLetters() {
		// Compares the upper-cased first character of each root's absolute path. Example: roots
		// C:\ and D:\ leave A, B and E through Z, 24 letters; a single root "/" matches no letter,
		// so all 26 come back.
		final List<String> free = new ArrayList<String>();
		final File[] files = File.listRoots();
		
		for (char i = 'A'; i <= 'Z'; i++) {
			boolean found = false;
			for (File file : files) {
				if(file.getAbsolutePath().toUpperCase().charAt(0)==i) {
					found = true;
				}
			}
			if(!found) {
				free.add(i +"");
			}
		}
		
		return free;
	}
	
	/**
	 * A missing file leaves holders empty instead of failing; load's return value is ignored here.
	 */
	private CifsMappingStore(final String path) {
		if(path != null && !path.isEmpty()) {
			this.configPath = path;
		}
		load();
	}
	
	/**
	 * Creates the mount point first. Six fixed parts (two decoded words, file system type, host,
	 * mount path, a decoded word) come before an options string that carries the credentials. With
	 * non-empty options, the user ID and then the password are each appended with a decoded prefix
	 * only when the lowercased options lack a decoded marker, so values already present are not
	 * doubled. Null or empty options become prefix, user ID, prefix, password.
	 */
	private String[] buildFullArgs(final CifsHolder holder) {
		ensureMountPoint(holder);
		
		final List<String> list = new ArrayList<String>();
		list.add(StringDecoder.decode(""));
		list.add(StringDecoder.decode(""));
		list.add(holder.getFileSystemType()); 
		list.add(holder.getHostName());
		list.add(holder.getMountToPath());
		list.add(StringDecoder.decode(""));
		
		String options = holder.getMountOptions();
		
		if(options != null && !(options.isEmpty())) {
			if(options.toLowerCase().indexOf(StringDecoder.decode("")) == -1) {
				options +=  (StringDecoder.decode("") + holder.getUserId());
			}
			if(options.toLowerCase().indexOf(StringDecoder.decode("")) == -1) {
				options +=  (StringDecoder.decode("") + holder.getPassword());
			}
		} else {
			options = StringDecoder.decode("") +  holder.getUserId() + StringDecoder.decode("")  + holder.getPassword();
		}
		
		list.add(options);
		return list.toArray(new String[1]);
	}
	
	/*
	 * Given a user provided friendly name, build arguments using the following strategy.
	 * 
	 * If the holder has an actual command, use it. If not,
	 * 
	 * depending on the OS, build the arguments from the holder's settings.
	 */
	public String[] buildArgsForHolder(final String name) {
		// Unlike buildArgsByName, the fallbacks (buildPathArgs, buildDefaultArgs, buildSimpleArgs)
		// add no host or credentials and create no directories.
		final CifsHolder holder = findHolder(name);
		if(holder == null) {
			return null;
		}
		
		if(holder.getActualCommand() != null && holder.getActualCommand().length() > 0) {
			return new CommandLine(holder.getActualCommand(), " ", '"', false).getTokens();
		}
		
		if (OsDetector.isCategoryZero()) {
			return buildPathArgs(holder);
			
		} else if(OsDetector.isCategoryTwo() || OsDetector.isCategoryFour()) {
			return buildDefaultArgs(holder);
			
		} else if(OsDetector.isCategoryOne()) {
			return buildSimpleArgs(holder);
		} else {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return null;
		}
	}
	
	/**
	 * Seven parts: two decoded words, mount path, host name, a decoded word, the user ID behind a
	 * decoded prefix, and the password as its own argument. Unlike buildFullArgs and
	 * buildOptionArgs, it does not create the mount point.
	 */
	private String[] buildCredentialArgs(final CifsHolder holder) {
		final List<String> list = new ArrayList<String>();
		list.add(StringDecoder.decode(""));
		list.add(StringDecoder.decode(""));
		list.add(holder.getMountToPath());     /* Mount the folder on this */
		list.add(holder.getHostName());
		list.add(StringDecoder.decode(""));
		list.add(StringDecoder.decode("") + holder.getUserId());
		list.add(holder.getPassword());
		return list.toArray(new String[1]);
	}
	
	/**
	 * Returns false when the file is missing, the XML cannot be read or an IOException occurs;
	 * holders parsed before an exception stay in the list.
	 */
	private boolean load() {
		final File file = new File(configPath);
		if(!file.exists()) {	/* Only read it if it exists	*/
			return false;
		}
		InputStream in;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			
			if(!readConfig(in)) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return false;
			}
			
			// Only element children of this node become holders; text and comment nodes between
			// entries fail the type check. A null node leaves holders empty yet load still returns
			// true.
			final 	Node node = goDeepAndGetElementNode(HOLDERS_ELEMENT, 2);

			if(node != null) {
				final NodeList nodes = node.getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {
					Node embeddedNode = nodes.item(i);
					if(embeddedNode.getNodeType() == Node.ELEMENT_NODE) {
						final CifsHolder holder = new CifsHolder();
												
						// The third argument is the fallback handed to getEmbeddedNodeValue; the
						// password goes through getEmbeddedPassword, the counterpart of
						// addPasswordElement in save.
						holder.setActualCommand(getEmbeddedNodeValue(embeddedNode, CifsHolder.ACTUAL_COMMAND_TAG, ""));
						holder.setFriendlyName(getEmbeddedNodeValue(embeddedNode, CifsHolder.FRIENDLY_NAME_TAG, "")); 
						holder.setFileSystemType(getEmbeddedNodeValue(embeddedNode, CifsHolder.FILE_SYSTEM_TYPE_TAG, "")); 
						holder.setHostName(getEmbeddedNodeValue(embeddedNode, CifsHolder.HOST_NAME_TAG, "")); 
						holder.setMountToPath(getEmbeddedNodeValue(embeddedNode, CifsHolder.MOUNT_TO_PATH_TAG, "")); 
						holder.setMountOptionsTag(getEmbeddedNodeValue(embeddedNode, CifsHolder.MOUNT_OPTIONS_TAG, "")); 
						holder.setUserId(getEmbeddedNodeValue(embeddedNode, CifsHolder.USER_ID_TAG, "")); 
						holder.setPassword(getEmbeddedPassword(embeddedNode, CifsHolder.PASSWORD_TAG));
						
						// An entry with an empty friendly name could never be found by name, so it
						// is dropped.
						if(!(holder.getFriendlyName().isEmpty())) {
							holders.add(holder);				
						}
					}
				}
			} 
			in.close();
			
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + configPath + StringDecoder.decode("") + e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Four parts: two decoded words, the mount path and a decoded word; host and credentials are
	 * not used.
	 */
	private String[] buildPathArgs(final CifsHolder holder) {
		final List<String> list = new ArrayList<String>();
		list.add(StringDecoder.decode(""));
		list.add(StringDecoder.decode(""));
		list.add(holder.getMountToPath());
		list.add(StringDecoder.decode(""));
		return list.toArray(new String[1]);
	}
	
	/**
	 * Returns true only when a matching holder was in the list and has been removed and saved.
	 * With runUnmountCommand the holder command runs first and its outcome is only logged, at one
	 * level for exit 0 and another otherwise, so a failed command does not stop the removal. An
	 * unknown name still reaches runHolderCommand, which returns -1, and remove(null) then returns
	 * false.
	 */
	public boolean removeHolder(final String name, boolean runUnmountCommand) {
		final CifsHolder holder = findHolder(name);
		
		if(runUnmountCommand) {
			StringBuffer out = new StringBuffer();
			StringBuffer err = new StringBuffer();
			StringBuffer command = new StringBuffer();			
			
			final int returnCode = runHolderCommand(name, out, err, command);
			if(returnCode == 0) {
				LoggingFW.log(20000, this, 
					StringDecoder.decode("")+ command + StringDecoder.decode("") + out + StringDecoder.decode("") + err);	
			} else {
				LoggingFW.log(30000, this, 
					StringDecoder.decode("") + returnCode+ StringDecoder.decode("") + command + StringDecoder.decode("") + out + StringDecoder.decode("") + err);
			}
		}
			
		if(holders.remove(holder)) {
			save();
			return true;
		}
		return false;
		
	}
	
	
	/**
	 * mkdirs also creates missing parents; a failure is only logged and the caller keeps building
	 * arguments.
	 */
	private void ensureMountPoint(final CifsHolder holder) {
		final File file = new File(holder.getMountToPath());
		if(!file.exists()) {
			if(!file.mkdirs()) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + holder.getMountToPath());
			}
		}
	
	}
	
	/*
	 * Mounts the holders that are not mounted.
	 * 
	 * A list of what is attempted is returned
	 */
	public List<MountResult> mountPending() {
		// Only holders whose isMounted is false are tried; non-empty error text and output are
		// logged with the holder's name, and NOT_RUN results are excluded as in mountAll.
		final List<MountResult> results = new ArrayList<MountResult>();
				
		for (CifsHolder holder : holders) {
			if(!holder.isMounted()) {
				LoggingFW.log(20000, this, StringDecoder.decode("") + holder.getFriendlyName());
				final MountResult result = mountHolder(holder);
				if(result.getExitCode() != MountResult.NOT_RUN) {
					results.add(result);
				}
				
				if(result.getErrorText() != null && result.getErrorText().length() > 0) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + holder.getFriendlyName() + StringDecoder.decode("")+ result.getErrorText());
				}
				if(result.getOutput() != null && result.getOutput().length() > 0) {
					LoggingFW.log(20000, this, StringDecoder.decode("") + holder.getFriendlyName() + StringDecoder.decode("")+ result.getOutput());
				}
				
			}
		}
		return results;
	}
	
	/*
	 * Mounts the input holder. On the first OS category an already mounted holder is skipped.
	 */
	public MountResult mountHolder(final CifsHolder holder) {
		// The label passed here is the friendly name.
		final MountResult result = new MountResult(holder.getFriendlyName());
		
		if(OsDetector.isCategoryZero()) {
			if(holder.isMounted()) {
				result.setExitCode(MountResult.NOT_RUN);
				result.setOutput(StringDecoder.decode(""));
				holder.setStatus(1);  /* 1 = OK*/
				return result;
			}
		}
		final StringBuffer out = new StringBuffer();
		final StringBuffer err = new StringBuffer();
		final int exitCode = runMountCommand(holder.getFriendlyName(), out, err, new StringBuffer());
		
		result.setExitCode(exitCode);
		// Status becomes 1 on exit 0 and 2 on any other code, including the -1 returned when no
		// arguments could be built; the command text buffer is discarded.
		holder.setStatus(exitCode == 0 ? 1 : 2);
		result.setErrorText(err.toString());
		result.setOutput(out.toString());
		return result;
		
	}
	
	/**
	 * Creates the mount point, then adds a decoded word, optionally a decoded flag with the
	 * options value, one argument joining user ID, password and host with decoded separators, and
	 * the mount path. Example: no options gives three elements, options give five.
	 */
	private String[] buildOptionArgs(final CifsHolder holder) {
		final List<String> list = new ArrayList<String>();
		ensureMountPoint(holder);
		
		list.add(StringDecoder.decode(""));
		
		if(holder.getMountOptions() != null && holder.getMountOptions().length() > 0) {
			list.add(StringDecoder.decode(""));
			list.add(holder.getMountOptions());
		}
		list.add(
			""
			+ holder.getUserId() 
			+ StringDecoder.decode("") 
			+ holder.getPassword()
			+ StringDecoder.decode("")
			+ holder.getHostName() 
		);
		
		list.add(holder.getMountToPath());
		
		return list.toArray(new String[1]);
	}
	
	/**
	 * Singleton method that creates a new instance only the first time it is called.
	 * For subsequent calls, it will be returned back the original instance.
	 * 
	 * @param configPath The path to the configuration file; the default path is used when it is null or empty.
   	 * @return The singleton instance
	 */
	public static CifsMappingStore initInstance(final String configPath) {
		if (instance == null) {
			instance = new CifsMappingStore(configPath);
		}
		return instance;
	}
	
	/**
	 * Throws VelroniaRuntimeException until initInstance has been called.
	 */
	public static CifsMappingStore getInstance() {
		if (instance == null) {
			throw new VelroniaRuntimeException(StringDecoder.decode(""));
		}
		return instance;
	}
	
	/**
	 * Gives isCategoryTwo and isCategoryFour the same holder command as isCategoryOne.
	 */
	private String[] buildDefaultArgs(final CifsHolder holder) {
		return buildSimpleArgs(holder);
	}
	
	/*
	 * Add or update a setting
	 */
	public CifsHolder addOrUpdateHolder(final String name, final String hostName, final String userId, final String password, final String path) {
		// Matching ignores case, so an update keeps the stored spelling of the name;
		// actualCommand, fileSystemType and mountOptions keep their old values on update and stay
		// null for a new entry. The file is rewritten every time, and save's result is not
		// returned.
		CifsHolder holder = findHolder(name);
		if(holder == null) {
			holder = new CifsHolder(name, hostName, path, userId, password);
			holders.add(holder);
		} else {
			holder.setHostName(hostName);
			holder.setUserId(userId);
			holder.setPassword(password);
			holder.setMountToPath(path);
		}
		save();
		return holder;
	}
	
	public boolean save() {		
		// Replaces the inherited document with one built only from holders and then overwrites
		// configPath, so XML content that CifsHolder does not model is lost.
		document = createNewDocument();
		
		final Node mainNode = document.createElement(ROOT_ELEMENT);		
		document.appendChild(mainNode);
		
		final Node holderNodes = document.createElement(HOLDERS_ELEMENT);
		
		Iterator<CifsHolder> ite = holders.iterator();
		
		while (ite.hasNext()) {
			final CifsHolder holder = (CifsHolder) ite.next();
			final Element holderNode = document.createElement(HOLDER_ELEMENT);
			
			// actualCommand is written only when non-empty, matching the builders that ignore an
			// empty one; the other fields are passed to addElementWithValue even when null or
			// empty, and status is not stored.
			if(holder.getActualCommand() !=  null && holder.getActualCommand().length() > 0) {
				addElementWithValue(holderNode, CifsHolder.ACTUAL_COMMAND_TAG, holder.getActualCommand());
			}
			addElementWithValue(holderNode, CifsHolder.FRIENDLY_NAME_TAG, holder.getFriendlyName());
			addElementWithValue(holderNode, CifsHolder.FILE_SYSTEM_TYPE_TAG, holder.getFileSystemType());
			addElementWithValue(holderNode, CifsHolder.HOST_NAME_TAG, holder.getHostName());
			addElementWithValue(holderNode, CifsHolder.MOUNT_TO_PATH_TAG, holder.getMountToPath());
			addElementWithValue(holderNode, CifsHolder.MOUNT_OPTIONS_TAG, holder.getMountOptions());
			addPasswordElement(holderNode, CifsHolder.PASSWORD_TAG, holder.getPassword());
			addElementWithValue(holderNode, CifsHolder.USER_ID_TAG, holder.getUserId());
					
			
			holderNodes.appendChild(holderNode);
		}
		
		
		mainNode.appendChild(holderNodes);
		return savePretty(new File(configPath));  
		
	}
	

	
}
