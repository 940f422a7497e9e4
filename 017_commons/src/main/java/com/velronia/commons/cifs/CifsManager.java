/*
 * Loads share mappings from an XML file into a list of CifsInfoHolder objects, builds an
 * operating-system specific mount or unmount command for each, and runs it through ProcessStarter.
 * getInstance(String) creates the single instance, whose constructor reads the file; getInstance()
 * only returns it afterwards. addCifs and removeHolder change the list and rewrite the whole file
 * through save. mountAll, mountOne and reconnectBrokenMounts record each outcome in the holder's
 * state and return MountResults. A stored actualCommand on a holder replaces the generated command
 * line for both mount and unmount.
 */
package com.velronia.commons.cifs;

import com.velronia.commons.exception.VelroniaRuntimeException;
import com.velronia.commons.util.OSInfo;
import com.velronia.commons.util.ProcessStarter;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.commons.util.logging.LoggingFW;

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

/**
 * This class is responsible of mounting CIFS volume. It also maintains a
 * a permanent list of cifs volume that should be mounted. Primarily, this 
 * class is useful for mounting CIFS volumes on startup and to restore 
 * broken stale connections. 
 *
 */


public class CifsManager extends ConfigurationAdapter {
	/**
	 * XML element names: ROOT_NODE is the document root, CIFS_HOLDERS the container, and
	 * CIFS_HOLDER one element per mapping.
	 */
	private static final String CIFS_HOLDER = "cifsHolder";
	private static final String CIFS_HOLDERS = "cifsHolders";
	/**
	 * Set by the first getInstance(String) call and never reset, so the first config file name is
	 * kept for the rest of the JVM's life.
	 */
	private static CifsManager singleton = null;
	private static final String ROOT_NODE = "CifsData";

	/**
	 * Throws VelroniaRuntimeException until getInstance(String) has built the instance.
	 */
	public static CifsManager getInstance() {
		if (singleton == null) {
			throw new VelroniaRuntimeException("You must call getInstance(fileName) before calling this method");
		}
		return singleton;
	}

	/**
	 * Once the instance exists, later calls return it and ignore configFileName.
	 */
	public static CifsManager getInstance(String configFileName) {
		if (singleton == null) {
			singleton = new CifsManager(configFileName);
		}
		return singleton;
	}

	/**
	 * A relative path, resolved against the process working directory. Only a non-null, non-empty
	 * constructor argument replaces it.
	 */
	private String configFileName = "config/CifsMappings.xml";
	/**
	 * Live list shared by every method here. Names are matched case-insensitively, and read()
	 * leaves out entries with an empty name.
	 */
	private List<CifsInfoHolder> holders = new ArrayList<CifsInfoHolder>();
	/**
	 * The boolean from read() is discarded, so a missing file just leaves the list empty.
	 */
	private CifsManager(final String configFileName) {
		if ((configFileName != null) && (configFileName.isEmpty() == false)) {
			this.configFileName = configFileName;
		}
		this.read();
	}

	public CifsInfoHolder addCifs(final String friendlyName,
								  final String hostName,
								  final String userId,
								  final String password,
								  final String mountingPointLocation) {
		// An entry whose name matches in any letter case is updated in place and keeps its stored
		// spelling, file system type, mount options and actualCommand. In both cases the file is
		// rewritten.
		CifsInfoHolder oneHolder = this.getHolder(friendlyName);

		if (oneHolder == null) {
			oneHolder = new CifsInfoHolder(friendlyName, hostName, mountingPointLocation, userId, password);
			holders.add(oneHolder);
		} else {
			oneHolder.setHostName(hostName);
			oneHolder.setUserID(userId);
			oneHolder.setPassword(password);
			oneHolder.setMountToPath(mountingPointLocation);
		}
		this.save();
		return oneHolder;
	}
	/**
	 * Creates the local folder first, since mount needs an existing directory, then builds mount
	 * -t type share path -o options.
	 */
	private String[] createCommandForLinux(final CifsInfoHolder theHolder) {
		this.ensureMountingPointExists(theHolder);
		final List<String> answer = new ArrayList<String>();
		//   mount -t <file_system_type>  <host_share>   <local_folder>  -o   username=<user>,password=<password>
		answer.add("mount");
		answer.add("-t");
		answer.add(theHolder.getFileSystemType());

		answer.add(theHolder.getHostName());
		answer.add(theHolder.getMountToPath());
		answer.add("-o");

		// Credentials are merged into the options. Empty options become username=u,password=p.
		// Otherwise each key that is missing in any letter case is appended: vers=3.0 becomes
		// vers=3.0,username=u,password=p, while USERNAME=x,ro gains only ,password=p.
		String options = theHolder.getMountOptions();
		if ((options == null) || options.isEmpty()) {
			options = "username=" + theHolder.getUserID() + ",password=" + theHolder.getPassword();
		} else {
			if (options.toLowerCase().indexOf("username=") == -1) {
				options += ",username=" + theHolder.getUserID();
			}
			if (options.toLowerCase().indexOf("password=") == -1) {
				options += ",password=" + theHolder.getPassword();
			}
		}
		answer.add(options);

		return answer.toArray(new String[0]);
	}

	/**
	 * A folder that cannot be created is only logged; the command is still built and run.
	 */
	private void ensureMountingPointExists(final CifsInfoHolder theHolder) {
		final File localPathFile = new File(theHolder.getMountToPath());
		if (localPathFile.exists() == false) {
			if (localPathFile.mkdirs() == false) {
				LoggingFW.log(40000, this, "Unable to create folder for mounting point. " + theHolder.getMountToPath());
			}
		}
	}

	/**
	 * Options come before the share and are left out when empty. User and password are embedded in
	 * the share argument: user u, password p and host srv/share give //u:p@srv/share.
	 */
	private String[] createCommandForMac(final CifsInfoHolder theHolder) {
		final List<String> answer = new ArrayList<String>();
		//   mount_smbfs  [-o <options>]  //<user>:<password>@<host_share>   <local_folder>
		this.ensureMountingPointExists(theHolder);
		answer.add("mount_smbfs");
		if ((theHolder.getMountOptions() != null) && (theHolder.getMountOptions().length() > 0)) {
			answer.add("-o");
			answer.add(theHolder.getMountOptions());
		}
		answer.add("//" + theHolder.getUserID() + ":" + theHolder.getPassword() + "@" + theHolder.getHostName());
		answer.add(theHolder.getMountToPath());
		return answer.toArray(new String[0]);
	}

	/**
	 * No folder is created, because the mount path is used as the drive, such as Q:. File system
	 * type and mount options are not used.
	 */
	private String[] createCommandForWindows(final CifsInfoHolder theHolder) {
		//net use <drive> <host_share> /persistent:no /u:<user> <password>
		final List<String> answer = new ArrayList<String>();
		answer.add("net");
		answer.add("use");
		answer.add(theHolder.getMountToPath());
		answer.add(theHolder.getHostName());
		answer.add("/persistent:no");
		answer.add("/u:" + theHolder.getUserID());
		answer.add(theHolder.getPassword());
		return answer.toArray(new String[0]);
	}

	/**
	 * Returns null when no holder has this name or the operating system matches none of the
	 * checks. Windows is tested first, then Linux or BSD, then Mac.
	 */
	public String[] createMountCommands(final String friendlyName) {
		final CifsInfoHolder theHolder = this.getHolder(friendlyName);
		if (theHolder == null) {
			return null;
		}

		// A stored command line is split into arguments instead of building one; the test expects
		// Actual Command to become the two elements Actual and Command.
		if ((theHolder.getActualCommand() != null) && (theHolder.getActualCommand().length() > 0)) {
			final TokenHolder tokens = new TokenHolder(theHolder.getActualCommand(), " ", '"', false);
			return tokens.getAsStringArray();
		}

		if (OSInfo.isWindows()) {
			return this.createCommandForWindows(theHolder);
		} else if (OSInfo.isLinux() || OSInfo.isBSD()) {
			return this.createCommandForLinux(theHolder);
		} else if (OSInfo.isMac()) {
			return this.createCommandForMac(theHolder);
		} else {
			LoggingFW.log(30000, this, "Wanted to create CIFS mounting command line but OS is not supported.");
			return null;
		}
	}

	/**
	 * Tries every holder in list order, including ones already mounted, and returns results for
	 * all except those skipped as already mapped.
	 */
	public List<MountResults> mountAll() {
		final List<MountResults> existingMounts = new ArrayList<MountResults>();
		for (final CifsInfoHolder holder : holders) {
			final MountResults oneResult = this.mountOne(holder);
			// mountOne sets 1222 itself for a Windows drive that is already mapped; it is not
			// taken from a command's exit code.
			if (oneResult.getExitCode() != 1222) {
				existingMounts.add(oneResult);
			}
		}
		return existingMounts;
	}
	
	/**
	 * Records the outcome in the holder: state 1 for success or an existing mapping, and 2 for any
	 * non-zero exit code, including -1 when no command could be built.
	 */
	public MountResults mountOne(final CifsInfoHolder holder) {
		final MountResults oneResult = new MountResults(holder.getFriendlyName());
		
		// The check runs only on Windows; on other systems an existing mount is mounted again.
		if (OSInfo.isWindows() && holder.isMountedCorrectly()) {
			// No need to map again. 
			oneResult.setExitCode(1222); 
			oneResult.setStdOut("Drive already exists. No need to map again. ");
			holder.setState(1);
			return oneResult;  
		}
		
		final StringBuffer stdout = new StringBuffer();
		final StringBuffer stderr = new StringBuffer();
		// The caller does not need the command line here, so a throwaway buffer is passed.
		int exitCode = this.mount(holder.getFriendlyName(), stdout, stderr, new StringBuffer());
		oneResult.setExitCode(exitCode);
		holder.setState(exitCode == 0 ? 1 : 2);

		oneResult.setStdErr(stderr.toString());
		oneResult.setStdOut(stdout.toString());
		return oneResult;

	}

	/**
	 * Mounts again only those holders whose mount path is missing or cannot be listed, and logs
	 * their stderr and stdout. Results skipped as already mapped are left out, as in mountAll.
	 */
	public List<MountResults> reconnectBrokenMounts() {
		final List<MountResults> existingMounts = new ArrayList<MountResults>();
		for (final CifsInfoHolder holder : holders) {
			if (holder.isMountedCorrectly() == false) {
				LoggingFW.log(20000, this, "Reconnecting mount: " + holder.getFriendlyName());
				final MountResults oneResult = this.mountOne(holder);
				if (oneResult.getExitCode() != 1222) {
					existingMounts.add(oneResult);
				}

				if ((oneResult.getStdErr() != null) && (oneResult.getStdErr().length() > 0)) {
					LoggingFW.log(40000, this, "Ran into error mounting " + holder.getFriendlyName() + ". Error: " + oneResult.getStdErr());
				}
				if ((oneResult.getStdOut() != null) && (oneResult.getStdOut().length() > 0)) {
					LoggingFW.log(20000, this, "Mounting message for " + holder.getFriendlyName() + ": " + oneResult.getStdOut());
				}
			}
		}
		return existingMounts;
	}

	/**
	 * The buffers are appended to, not cleared, so callers pass fresh ones. The result is -1 when
	 * no command could be built, and otherwise the value returned by ProcessStarter.quickCommand.
	 */
	public int mount(final String friendlyName, final StringBuffer stdoutString, final StringBuffer stderrString, final StringBuffer actualCommand) {
		final String[] commands = this.createMountCommands(friendlyName);
		if (commands == null) {
			stdoutString.append("Unable to create command.");
			return -1;
		}
		// The joined text is only reported back to the caller; the array is what gets run.
		actualCommand.append(TGlob.arrayToStr(commands, " "));
		final ProcessStarter pStarter = new ProcessStarter();
		return pStarter.quickCommand(commands, stdoutString, stderrString);
	}

	/**
	 * Uses the same lookup and operating-system order as createMountCommands. A stored
	 * actualCommand is returned here as well, so that mapping runs the same command to unmount as
	 * to mount.
	 */
	public String[] createUnmountCommands(final String friendlyName) {
		final CifsInfoHolder theHolder = this.getHolder(friendlyName);
		if (theHolder == null) {
			return null;
		}

		if ((theHolder.getActualCommand() != null) && (theHolder.getActualCommand().length() > 0)) {
			final TokenHolder tokens = new TokenHolder(theHolder.getActualCommand(), " ", '"', false);
			return tokens.getAsStringArray();
		}

		if (OSInfo.isWindows()) {
			return this.createUnmountCommandForWindows(theHolder);
		} else if (OSInfo.isLinux() || OSInfo.isBSD()) {
			return this.createUnmountCommandForLinux(theHolder);
		} else if (OSInfo.isMac()) {
			return this.createUnmountCommandForMac(theHolder);
		} else {
			LoggingFW.log(30000, this, "Wanted to create CIFS mounting command line but OS is not supported.");
			return null;
		}
	}

	private String[] createUnmountCommandForMac(final CifsInfoHolder theHolder) {
		final List<String> answer = new ArrayList<String>();
		answer.add("umount");
		answer.add(theHolder.getMountToPath());
		return answer.toArray(new String[0]);
	}

	/**
	 * Linux and BSD use the same umount path command as Mac.
	 */
	private String[] createUnmountCommandForLinux(final CifsInfoHolder theHolder) {
		return createUnmountCommandForMac(theHolder);
	}

	private String[] createUnmountCommandForWindows(final CifsInfoHolder theHolder) {
		//net use <drive> /delete
		final List<String> answer = new ArrayList<String>();
		answer.add("net");
		answer.add("use");
		answer.add(theHolder.getMountToPath());
		answer.add("/delete");
		return answer.toArray(new String[0]);
	}

	/**
	 * Follows the same buffer rules and -1 result as mount.
	 */
	public int umount(final String friendlyName, final StringBuffer stdout, final StringBuffer stderr, final StringBuffer actualCommand) {
		final String[] commands = this.createUnmountCommands(friendlyName);
		if (commands == null) {
			stdout.append("Unable to create command.");
			return -1;
		}
		actualCommand.append(TGlob.arrayToStr(commands, " "));
		final ProcessStarter pStarter = new ProcessStarter();
		return pStarter.quickCommand(commands, stdout, stderr);
	}

	/**
	 * Returns letters without a colon, in order from A to Z. With roots C:\ and D:\ the result has
	 * 24 letters: A, B, E and onward. Roots such as / do not start with a letter, so on such
	 * systems all 26 come back.
	 */
	public List<String> getAvailableDriveLettersOnWindows() {
		final List<String> availableLetters = new ArrayList<String>();
		final File[] takenLetters = File.listRoots();

		for (char letter = 'A'; letter <= 'Z'; letter++) {
			boolean taken = false;
			for (File oneFile : takenLetters) {
				if (oneFile.getAbsolutePath().toUpperCase().charAt(0) == letter) {
					taken = true;
					break;
				}
			}
			if (taken == false) {
				availableLetters.add("" + letter);
			}
		}
		return availableLetters;
	}

	/**
	 * Returns the internal list itself, so changes made through it alter what save writes.
	 */
	public List<CifsInfoHolder> getAvailableHolders() {
		return this.holders;
	}

	/**
	 * Returns the first holder whose name equals friendlyName ignoring case, or null when none
	 * does.
	 */
	public CifsInfoHolder getHolder(final String friendlyName) {
		for (final CifsInfoHolder holder : holders) {
			if (holder.getFriendlyName().equalsIgnoreCase(friendlyName)) {
				return holder;
			}
		}
		return null;
	}

	/**
	 * Reads the XML configuration file whose location is held in
	 * variable configFileName.
	 * 
	 * @return true if config was read successfully. If the config file is not
	 *         found, it returns false.
	 */
	private boolean read() {
		// Adds to the current list rather than replacing it, which is why reload clears the list
		// first. Returns false when the file is missing, readConfig fails or an IOException
		// occurs.
		final File theFile = new File(this.configFileName);
		if (!theFile.exists()) {
			return false;
		}

		try {
			final InputStream input = new BufferedInputStream(new FileInputStream(theFile));

			if (this.readConfig(input) == false) {
				LoggingFW.log(40000, this, "Unable to read cifs config. Cannot continue.");
				return false;
			}

			// Get the cifsHolders node
			final Node holdersNodes = this.goDeepAndGetElementNode(CIFS_HOLDERS, 2);
			if (holdersNodes != null) {
				final NodeList children = holdersNodes.getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					final Node candidate = children.item(i);
					// Only element children become holders; whitespace text and comment nodes
					// between entries are skipped.
					if (candidate.getNodeType() == Node.ELEMENT_NODE) {
						final CifsInfoHolder oneHolder = new CifsInfoHolder();
						oneHolder.setActualCommand(this.getEmbeddedNodeValue(candidate, CifsInfoHolder.ACTUAL_COMMAND, ""));
						oneHolder.setFriendlyName(this.getEmbeddedNodeValue(candidate, CifsInfoHolder.FRIENDLY_NAME, ""));
						oneHolder.setFileSystemType(this.getEmbeddedNodeValue(candidate, CifsInfoHolder.FILE_SYSTEM_TYPE, ""));
						oneHolder.setHostName(this.getEmbeddedNodeValue(candidate, CifsInfoHolder.HOSTNAME, ""));
						oneHolder.setMountToPath(this.getEmbeddedNodeValue(candidate, CifsInfoHolder.MOUNT_TO_PATH, ""));
						oneHolder.setMountOptions(this.getEmbeddedNodeValue(candidate, CifsInfoHolder.MOUNT_OPTIONS, ""));

						oneHolder.setUserID(this.getEmbeddedNodeValue(candidate, CifsInfoHolder.USER_ID, ""));
						// The password is read with getEmbeddedPassword rather than as plain node
						// text; save writes it with addPasswordElement.
						oneHolder.setPassword(this.getEmbeddedPassword(candidate, CifsInfoHolder.PASSWORD));

						// Entries without a name are dropped, because every lookup goes by name.
						if (oneHolder.getFriendlyName().isEmpty() == false) {
							holders.add(oneHolder);
						}
					}
				}
			}

			input.close();
			return true;
		} catch (final IOException e) {
			LoggingFW.log(40000, this, "Unable to read " + this.configFileName + ". Error: " + e.getMessage());
		}
		return false;
	}

	/**
	 * The list is emptied even if the following read fails. Holder objects fetched before this
	 * call are no longer in the list.
	 */
	public void reload() {
		this.holders.clear();
		this.read();
	}

	/**
	 * With removeMapping true, the share is unmounted first and the outcome is only logged, so the
	 * entry is removed even when unmounting fails. When no holder matches, nothing is removed or
	 * saved and the result is false.
	 */
	public boolean removeHolder(final String friendlyName, final boolean removeMapping) {
		final CifsInfoHolder oneHolder = this.getHolder(friendlyName);
		if(removeMapping) {
			final StringBuffer stdout = new StringBuffer();
			final StringBuffer stderr = new StringBuffer();
			final StringBuffer actualCommand = new StringBuffer();
			final int retCode = this.umount(friendlyName, stdout, stderr, actualCommand);
			if(retCode == 0) {
				LoggingFW.log(20000, 
						      this, 
							  "Successfully removed mount. Command: " + actualCommand.toString() + "\r\nStdOut: " + stdout.toString() + "\r\nStdErr: " + stderr.toString());
			} else {
				LoggingFW.log(30000, 
					      this, 
						  "Unable to remove mount. Exit code: " + retCode + ". Command: " + actualCommand.toString() + "\r\nStdOut: " + stdout.toString() + "\r\nStdErr: " + stderr.toString());				
			}	
		}
		
		if(holders.remove(oneHolder)) {
			this.save();
			return true;
		}
		return false;
	}

	/*
	<CifsData>
		<cifsHolders>
			<cifsHolder>
				<userID>asdf</userID>
				<mountOptions></mountOptions>
				<mountToPath>Y:</mountToPath>
				<friendlyName>MyFirst</friendlyName>
				<actualCommand></actualCommand>
				<hostName>\\azure.microsoft.com\SharedPath</hostName>
				<fileSystemType>cifs</fileSystemType>
				<password>-= <encrypted password> =-</password>
			</cifsHolder>
			<cifsHolder>
				<userID>asdf</userID>
				<mountOptions></mountOptions>
				<mountToPath>X:</mountToPath>
				<friendlyName>MyLocal</friendlyName>
				<actualCommand></actualCommand>
				<hostName>\\fileserver.example\SharedPath</hostName>
				<fileSystemType>cifs</fileSystemType>
				<password>-= <encrypted password> =-</password>
			</cifsHolder>
		</cifsHolders>
	</CifsData>
	 */
	public boolean save() {
		// Rebuilds the whole document from the current list each time and replaces super.document.
		super.document = this.createNewDocument();
		final Node rootNode = super.document.createElement(CifsManager.ROOT_NODE);
		super.document.appendChild(rootNode);
		
		Node aNode = super.document.createElement(CifsManager.CIFS_HOLDERS);

		for (final CifsInfoHolder oneHolder : holders) {
			final Element child = super.document.createElement(CIFS_HOLDER);
			// actualCommand is written only when non-empty; the other fields are written even when
			// empty.
			if ((oneHolder.getActualCommand() != null) && (oneHolder.getActualCommand().length() > 0)) {
				this.addElementWithValue(child, CifsInfoHolder.ACTUAL_COMMAND, oneHolder.getActualCommand());
			}
			this.addElementWithValue(child, CifsInfoHolder.FRIENDLY_NAME, oneHolder.getFriendlyName());
			this.addElementWithValue(child, CifsInfoHolder.FILE_SYSTEM_TYPE, oneHolder.getFileSystemType());
			this.addElementWithValue(child, CifsInfoHolder.HOSTNAME, oneHolder.getHostName());
			this.addElementWithValue(child, CifsInfoHolder.MOUNT_TO_PATH, oneHolder.getMountToPath());
			this.addElementWithValue(child, CifsInfoHolder.MOUNT_OPTIONS, oneHolder.getMountOptions());

			this.addPasswordElement(child, CifsInfoHolder.PASSWORD, oneHolder.getPassword());
			this.addElementWithValue(child, CifsInfoHolder.USER_ID, oneHolder.getUserID());
			aNode.appendChild(child);
		}

		rootNode.appendChild(aNode);

		// Returns the boolean from savePretty; addCifs and removeHolder ignore it.
		return this.savePretty(new File(this.configFileName));
	}
}
