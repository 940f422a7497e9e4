package com.velronia.syncrify.client;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.api.FileEntry;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.client.plugin.PluginFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * A backup profile of the client: the server and account it backs up to, the folders it backs up
 * and leaves out, its plug-ins, its schedule and options, and the state of its last run. A profile
 * lives as one XML file in the client's data folder; the same XML travels to and from the server.
 * A run takes the profile's lock file beside it. Written from its callers.
 */
public class BackupProfile extends XmlConfigFile {

	/** The name of the client's data folder under the user's home */
	public static final String FOLDER_NAME = unnamed.F.c("");

	/** The extension of a profile's file in the data folder */
	public static final String EXTENSION = unnamed.F.c("");

	/** The suffixes of a profile's file on the server, of a client's and of a SyncriBox's profile */
	public static final String PROFILE_SUFFIX = unnamed.F.c("");
	public static final String SBOX_PROFILE_SUFFIX = unnamed.F.c("");

	/** The modes a client asks the server's cached folder list in: the default one, and the one that bypasses the cache */
	public static final String DEFAULT_MODE = unnamed.F.c("");
	public static final String NO_CACHE_MODE = unnamed.F.c("");

	/** What {@link #getNextRunDelay(int)} answers for a profile without a schedule */
	public static final long NO_SCHEDULE = Long.MIN_VALUE + 101;

	/** The schedule types: none, daily at a time on some week days, every so many minutes, manual */
	public static final int SCHEDULE_NONE = 0;
	public static final int SCHEDULE_DAILY = 1;
	public static final int SCHEDULE_INTERVAL = 2;
	public static final int SCHEDULE_MANUAL = 3;

	/** The suffix of a run's lock file beside the profile's file */
	private static final String LOCK_SUFFIX = ".lock";

	/** The host separator of a profile that names several servers */
	private static final String HOST_SEPARATOR = ",";

	/** The headers handed out by {@link #setHeader(String)} that are still in use */
	private static final Map<String, Long> headers = new HashMap<String, Long>();

	/** The runs started from profiles that are not saved, by run id */
	private static final Map<Integer, BackupProfile> runs = new HashMap<Integer, BackupProfile>();
	private static int lastRunId;

	private String name;
	private final Map<String, String> values = new LinkedHashMap<String, String>();
	private final List<FolderEntry> locations = new ArrayList<FolderEntry>();
	private final List<ExcludedFileEntry> exclusions = new ArrayList<ExcludedFileEntry>();
	private final List<BackupPlugin> plugins = new ArrayList<BackupPlugin>();
	private final GlobalFilter globalFilter = new GlobalFilter();
	private boolean persistent = true;
	private boolean modified;
	private boolean fromUi;
	private boolean loaded;
	private boolean locked;
	private int runId;
	private String errorMessage = "";

	/** The filter expression a profile applies to all of its folders */
	public class GlobalFilter {
		public String getExpression() {
			return getString("filter");
		}
	}

	/**
	 * @param name the profile's name; its file in the data folder is read when it exists. A null
	 * name makes a profile that lives only in memory (the server builds one to send its XML).
	 */
	public BackupProfile(String name) {
		this.name = name;
		if (name != null && getConfigFile().exists()) {
			load();
		}
	}

	/** @return the server the client's settings name, which a new profile and the updater start from */
	public static String getDefaultServerUrl() {
		return ClientConfig.getInstance().getServerName();
	}

	// ---------------------------------------------------------------- the profile's files

	private static File dataDir() {
		return new File(DataDirManager.getInstance().getDataDir());
	}

	/** @return the profile's file in the client's data folder */
	public File getConfigFile() {
		return new File(dataDir(), name + EXTENSION);
	}

	public File getProfileFile() {
		return getConfigFile();
	}

	/** @return the file a run of this profile holds while it runs */
	public File getLockFile() {
		return new File(dataDir(), name + EXTENSION + LOCK_SUFFIX);
	}

	/** @return the log file of the profile's last run */
	public File getLastLogFile() {
		return new File(dataDir(), name + getString("lastLog"));
	}

	public boolean exists() {
		return name != null && getConfigFile().exists();
	}

	public boolean profileExists() {
		return exists();
	}

	/** True when the name can't be a profile's file name: it holds a character file names may not have. */
	public static boolean isInvalidProfileName(String name) {
		return name.matches(".*[\\\\/:*?\"<>|].*");
	}

	public static boolean profileExists(String name) {
		return new BackupProfile(null).withName(name).exists();
	}

	private BackupProfile withName(String name) {
		this.name = name;
		return this;
	}

	/** @return the profile's name from the name of its file */
	public static String nameFromFile(String fileName) {
		String n = new File(fileName).getName();
		return n.endsWith(EXTENSION) ? n.substring(0, n.length() - EXTENSION.length()) : n;
	}

	/** @return the names of the profiles in the data folder, each once; hidden ones only when asked */
	public static List<String> listProfiles(boolean includeHidden) {
		List<String> names = new ArrayList<String>();
		File[] files = dataDir().listFiles();
		if (files == null) {
			return names;
		}
		for (File f : files) {
			if (f.isFile() && f.getName().endsWith(EXTENSION) && !f.getName().endsWith(LOCK_SUFFIX)) {
				String n = nameFromFile(f.getName());
				if (!names.contains(n) && (includeHidden || !n.startsWith("."))) {
					names.add(n);
				}
			}
		}
		java.util.Collections.sort(names);
		return names;
	}

	public static List<String> listProfileNames(boolean includeHidden) {
		return listProfiles(includeHidden);
	}

	/** Deletes a profile's file and its lock */
	public static boolean deleteProfile(String name) {
		BackupProfile p = new BackupProfile(null).withName(name);
		p.getLockFile().delete();
		return p.getConfigFile().delete();
	}

	/** @return whether the profile's file changed after the given time */
	public static boolean wasModifiedAfter(long time, String name) {
		return new BackupProfile(null).withName(name).getConfigFile().lastModified() > time;
	}

	/** Reads the profile's file */
	public boolean load() {
		if (!readConfigFile(getConfigFile())) {
			errorMessage = getLastError();
			return false;
		}
		return readDocument();
	}

	/** Reads the profile from XML as the server sends it */
	public boolean loadFromXml(String xml) {
		if (xml == null || !readConfig(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))) {
			errorMessage = getLastError();
			return false;
		}
		return readDocument();
	}

	public boolean parse(String xml) {
		return loadFromXml(xml);
	}

	private boolean readDocument() {
		Element root = document.getDocumentElement();
		values.clear();
		locations.clear();
		exclusions.clear();
		plugins.clear();
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (!(children.item(i) instanceof Element)) {
				continue;
			}
			Element e = (Element) children.item(i);
			if (e.getTagName().equals("setting")) {
				values.put(e.getAttribute("name"), e.getTextContent());
			} else if (e.getTagName().equals("location")) {
				FolderEntry fe = new FolderEntry(e.getAttribute("path"), e.getAttribute("name"), e.getAttribute("label"));
				fe.setRemotePath(e.getAttribute("remote"));
				fe.setEnabled(!"false".equals(e.getAttribute("enabled")));
				fe.setHidden("true".equals(e.getAttribute("hidden")));
				fe.setExcluded("true".equals(e.getAttribute("excluded")));
				fe.setReadOnly("true".equals(e.getAttribute("readOnly")));
				locations.add(fe);
			} else if (e.getTagName().equals("exclusion")) {
				ExcludedFileEntry ex = new ExcludedFileEntry();
				ex.setName(e.getAttribute("name"));
				ex.setPrefix(e.getAttribute("prefix"));
				ex.setEnabled(!"false".equals(e.getAttribute("enabled")));
				exclusions.add(ex);
			} else if (e.getTagName().equals("plugin")) {
				BackupPlugin p = PluginFactory.getInstance().createPlugin(toInt(e.getAttribute("type"), 0));
				if (p != null && p.readConfig(document, e)) {
					plugins.add(p);
				}
			}
		}
		loaded = true;
		return true;
	}

	/** @return the profile as XML, as it is saved and sent to the server */
	public String toXml() {
		document = createNewDocument();
		Element root = document.createElement("profile");
		document.appendChild(root);
		if (name != null) {
			root.setAttribute("name", name);
		}
		for (Map.Entry<String, String> v : values.entrySet()) {
			Element e = document.createElement("setting");
			e.setAttribute("name", v.getKey());
			e.setTextContent(v.getValue());
			root.appendChild(e);
		}
		for (FolderEntry fe : locations) {
			Element e = document.createElement("location");
			e.setAttribute("path", fe.getBasePath());
			e.setAttribute("name", fe.getName());
			e.setAttribute("label", fe.getLabelOrEmpty());
			e.setAttribute("remote", fe.getRemotePath() == null ? "" : fe.getRemotePath());
			e.setAttribute("enabled", "" + fe.isEnabled());
			e.setAttribute("hidden", "" + fe.isHidden());
			e.setAttribute("excluded", "" + fe.isExcluded());
			e.setAttribute("readOnly", "" + fe.isReadOnly());
			root.appendChild(e);
		}
		for (ExcludedFileEntry ex : exclusions) {
			Element e = document.createElement("exclusion");
			e.setAttribute("name", ex.getName());
			e.setAttribute("prefix", ex.getPrefix() == null ? "" : ex.getPrefix());
			e.setAttribute("enabled", "" + ex.isEnabled());
			root.appendChild(e);
		}
		for (BackupPlugin p : plugins) {
			Element e = document.createElement("plugin");
			e.setAttribute("type", "" + p.getPluginType());
			p.writeConfig(document, e);
			root.appendChild(e);
		}
		return saveDocumentToString();
	}

	/**
	 * Writes the profile's file. A profile made for one run only is not written.
	 * @param touch whether to note the time of the change, which the server compares with its copy
	 */
	public boolean save(boolean touch) {
		if (!persistent || name == null) {
			return false;
		}
		if (touch) {
			set("modifiedAt", System.currentTimeMillis());
		}
		String xml = toXml();
		try (FileOutputStream out = new FileOutputStream(getConfigFile())) {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
			modified = false;
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, this, getConfigFile() + ": " + e.getMessage());
			errorMessage = e.getMessage();
			return false;
		}
	}

	/** @return whether both profiles back up the same folders to the same place with the same options */
	public boolean isSameAs(BackupProfile other) {
		return other != null && toXmlBody().equals(other.toXmlBody());
	}

	private String toXmlBody() {
		Map<String, String> v = new LinkedHashMap<String, String>(values);
		v.remove("modifiedAt");
		v.remove("lastRun");
		v.remove("status");
		StringBuilder b = new StringBuilder(v.toString());
		for (FolderEntry fe : locations) {
			b.append('|').append(fe.getKey()).append(fe.isEnabled());
		}
		for (ExcludedFileEntry ex : exclusions) {
			b.append('|').append(ex);
		}
		return b.toString();
	}

	/**
	 * Takes over the top-level folders of another copy of the profile (the server's) that this one lacks.
	 * @param addNew whether folders only the other has are added
	 * @param removeMissing whether folders the other lacks are dropped
	 * @return whether the folders changed
	 */
	public boolean mergeTopLevelFolders(BackupProfile other, boolean addNew, boolean removeMissing) {
		boolean changed = false;
		if (addNew) {
			for (FolderEntry fe : other.locations) {
				if (!locations.contains(fe)) {
					locations.add(fe);
					changed = true;
				}
			}
		}
		if (removeMissing) {
			changed |= locations.retainAll(other.locations);
		}
		modified |= changed;
		return changed;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/** Notes whether the profile was last changed in the client's window rather than on the server */
	public void setFromUi(boolean fromUi) {
		this.fromUi = fromUi;
		set("fromUi", fromUi);
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	/** @return the version of the profile's format; profiles of older versions are migrated once */
	public int getProfileVersion() {
		return getInt("version", 1);
	}

	public boolean needsMigration() {
		return getBool("migrate", false);
	}

	public void setMigrated(boolean migrate) {
		set("migrate", migrate);
	}

	// ---------------------------------------------------------------- the stored values

	private String getString(String key) {
		String v = values.get(key);
		return v == null ? "" : v;
	}

	private int getInt(String key, int def) {
		return toInt(values.get(key), def);
	}

	private static int toInt(String v, int def) {
		try {
			return v == null || v.isEmpty() ? def : Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private long getLong(String key, long def) {
		try {
			String v = values.get(key);
			return v == null || v.isEmpty() ? def : Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private boolean getBool(String key, boolean def) {
		String v = values.get(key);
		return v == null || v.isEmpty() ? def : Boolean.parseBoolean(v);
	}

	private void set(String key, Object value) {
		values.put(key, value == null ? "" : value.toString());
		modified = true;
	}

	// ---------------------------------------------------------------- name and identity

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProfileName() {
		return name;
	}

	public void setProfileName(String name) {
		this.name = name;
	}

	/** Names the profile after the file name it was given */
	public void setFileName(String fileName) {
		this.name = nameFromFile(fileName);
	}

	/** @return the label of the profile's source, or its name when it has none */
	public String getDisplayName() {
		String label = getString("label");
		return label.isEmpty() ? name : label;
	}

	public void setSourceLabel(String label) {
		set("label", label);
	}

	/** @return the id the server gave the profile, 0 before it has one */
	public int getProfileId() {
		return getInt("profileId", 0);
	}

	public int getId() {
		return getProfileId();
	}

	/** @return the profile's unique id: its id on the server, or its name before it has one */
	public String getUid() {
		return getProfileId() > 0 ? "" + getProfileId() : name;
	}

	/** @return this computer's id in the client's settings */
	public String getClientId() {
		return ClientConfig.getInstance().getMachineId();
	}

	/** @return the key of the profile on the server: its account and name */
	public String getProfileKey() {
		return getLoginId() + "/" + name;
	}

	/** @return the path of the profile's repository on the server */
	public String getProfilePath() {
		return getRemotePath();
	}

	// ---------------------------------------------------------------- server and account

	public String getServerUrl() {
		return getString("serverUrl");
	}

	/** @return the URL of the profile's server at the given index of its list, the first without one */
	public String getServerUrl(int index, boolean normalize) {
		return composeUrl(getServerUrl(), index, normalize);
	}

	public void setServerUrl(String serverUrl) {
		set("serverUrl", serverUrl);
	}

	public String getHost() {
		return getServerUrl(0, true);
	}

	public String getHost(int index, boolean normalize) {
		return getServerUrl(index, normalize);
	}

	public String getUrl(int index, boolean normalize) {
		return getServerUrl(index, normalize);
	}

	public String getServerHost(int index, boolean normalize) {
		return getServerUrl(Math.max(index, 0), normalize);
	}

	/** @return the host name of the profile's first server */
	public String getServerName() {
		String url = getHost();
		int start = url.indexOf("://");
		start = start < 0 ? 0 : start + 3;
		int end = url.indexOf('/', start);
		String host = end < 0 ? url.substring(start) : url.substring(start, end);
		int colon = host.indexOf(':');
		return colon < 0 ? host : host.substring(0, colon);
	}

	/** @return the URL at the given index of a list of server URLs, with a protocol and a closing slash */
	public static String composeUrl(String urls, int index) {
		return composeUrl(urls, index, true);
	}

	private static String composeUrl(String urls, int index, boolean normalize) {
		if (urls == null) {
			return "";
		}
		String[] list = urls.split(HOST_SEPARATOR);
		String url = list[index >= 0 && index < list.length ? index : 0].trim();
		return normalize ? normalizeUrl(url, 0) : url;
	}

	/** @return the URL at the given index of a list, with a protocol and a closing slash */
	public static String normalizeUrl(String urls, int index) {
		String url = urls == null ? "" : urls.split(HOST_SEPARATOR)[Math.max(0, Math.min(index, urls.split(HOST_SEPARATOR).length - 1))].trim();
		if (url.isEmpty()) {
			return url;
		}
		if (url.indexOf("://") < 0) {
			url = "http://" + url;
		}
		return url.endsWith("/") ? url : url + "/";
	}

	/** Remembers which of the profile's servers answered last, and since when */
	public void setPreferredHost(int index, long since) {
		set("preferredHost", index);
		set("preferredSince", since);
	}

	public int getPreferredHost() {
		return getInt("preferredHost", 0);
	}

	/** The account's login on the server */
	public String getLoginId() {
		return getString("loginId");
	}

	public void setLoginId(String loginId) {
		set("loginId", loginId);
	}

	public String getUser() {
		return getLoginId();
	}

	public String getUserName() {
		return getString("userName");
	}

	public void setUserName(String userName) {
		set("userName", userName);
	}

	public String getPassword() {
		return getString("password");
	}

	public void setPassword(String password) {
		set("password", password);
	}

	public String getUserEmail() {
		return getString("userEmail");
	}

	public void setUserEmail(String userEmail) {
		set("userEmail", userEmail);
	}

	public String getEmail() {
		return getUserEmail();
	}

	/** Keeps the token the server handed out for the account in the client's settings */
	public void storeToken(String token) {
		ClientConfig.getInstance().setSecretKey(token);
		ClientConfig.getInstance().saveConfiguration();
	}

	// ---------------------------------------------------------------- folders

	/** @return the profile's folders, which a caller may change */
	public List<FolderEntry> getLocations() {
		return locations;
	}

	public List<FolderEntry> getFolderEntries() {
		return locations;
	}

	public void setFolderEntries(List<FolderEntry> entries) {
		locations.clear();
		locations.addAll(entries);
	}

	public List<FolderEntry> getIncludedFolders() {
		return locations;
	}

	public List<FolderEntry> getIncludedLocations() {
		return locations;
	}

	public List<FolderEntry> getFolders() {
		return locations;
	}

	public List<FolderEntry> getEntries() {
		return locations;
	}

	/** @return the files and folders left out of the backup */
	public List<ExcludedFileEntry> getExcludedFiles() {
		return exclusions;
	}

	public List<ExcludedFileEntry> getBackupSets() {
		return exclusions;
	}

	public List<BackupPlugin> getPlugins() {
		return plugins;
	}

	/** @return whether a folder is disabled or left out of the runs */
	public boolean isFolderSkipped(FolderEntry fe) {
		return !fe.isEnabled() || fe.isExcluded();
	}

	/**
	 * @return whether a folder met during a run is to be skipped: left out by the profile, or a
	 * folder the run itself writes (the session's folder)
	 */
	public boolean shouldSkip(String path, File dir, String sessionKey) {
		for (ExcludedFileEntry ex : exclusions) {
			if (ex.isEnabled() && (path.equals(ex.getName()) || dir.getAbsolutePath().equals(ex.getName()))) {
				return true;
			}
		}
		return sessionKey != null && !sessionKey.isEmpty() && dir.getName().equals(sessionKey);
	}

	/** @return the folders under a location that a scan leaves out */
	public List<String> getScanSettings(FolderEntry location) {
		List<String> dirs = new ArrayList<String>();
		for (ExcludedFileEntry ex : exclusions) {
			if (ex.isEnabled() && (ex.getPrefix() == null || ex.getPrefix().isEmpty() || ex.getPrefix().equals(location.getName()))) {
				dirs.add(ex.getName());
			}
		}
		return dirs;
	}

	/** @return the folder of a location's file signature database */
	public File getSignatureDirectory(String locationName) {
		File dir = new File(new File(dataDir(), name + EXTENSION + ".sig"), locationName);
		dir.mkdirs();
		return dir;
	}

	/** @return a name for a new location of the folder that none of the others has */
	public static String createLocationName(File folder, List<FolderEntry> others) {
		String base = folder.getName().isEmpty() ? folder.getAbsolutePath().replaceAll("[^A-Za-z0-9]", "") : folder.getName();
		String candidate = base;
		for (int i = 2; ; i++) {
			boolean taken = false;
			for (FolderEntry fe : others) {
				if (candidate.equalsIgnoreCase(fe.getName())) {
					taken = true;
					break;
				}
			}
			if (!taken) {
				return candidate;
			}
			candidate = base + "_" + i;
		}
	}

	public static String generateFolderName(File folder, List<FolderEntry> others) {
		return createLocationName(folder, others);
	}

	/** @return the path on the server of a file under the named location */
	public static String getRelativePath(List<FolderEntry> locations, String locationName, File file) {
		for (FolderEntry fe : locations) {
			if (fe.getName().equals(locationName)) {
				String rel = fe.relativeTo(file);
				if (rel != null) {
					return rel.isEmpty() ? locationName : locationName + "/" + rel.replace('\\', '/');
				}
			}
		}
		return null;
	}

	/** @return the local path of an entry that the server lists under the named location */
	public static String resolveLocalPath(List<FolderEntry> locations, String locationName, String entryPath) {
		for (FolderEntry fe : locations) {
			if (fe.getName().equals(locationName)) {
				return fe.resolveFile(entryPath).getAbsolutePath();
			}
		}
		return new File(entryPath).getAbsolutePath();
	}

	/** @return the first folder's path, the one a one-folder profile backs up */
	public String getLocalPath() {
		return locations.isEmpty() ? "" : locations.get(0).getBasePath();
	}

	public String getSourceDir() {
		return getLocalPath();
	}

	/** @return the folder on the server the profile backs up to */
	public String getRemotePath() {
		return getString("targetPath");
	}

	public void setTargetPath(String targetPath) {
		set("targetPath", targetPath);
	}

	public String getBackupPath() {
		return getRemotePath();
	}

	public String getFolder() {
		return getRemotePath();
	}

	/** @return the local folder the server's copies of this profile's files are restored under */
	public File getBackupRoot() {
		return new File(getLocalPath());
	}

	public String getRootFolder() {
		return getLocalPath();
	}

	/** Makes the profile back up a SyncriBox's home folder, or all of it */
	public void setHomePath(String homePath) {
		locations.clear();
		File home = new File(homePath);
		locations.add(new FolderEntry(home.getAbsolutePath(), createLocationName(home, locations), ""));
	}

	public void setHomeOnly(boolean homeOnly) {
		set("homeOnly", homeOnly);
	}

	public void setFullSync(boolean fullSync) {
		set("fullSync", fullSync);
	}

	public void setRecursive(boolean recursive) {
		set("recursive", recursive);
	}

	public void setIncludeHidden(boolean includeHidden) {
		set("includeHidden", includeHidden);
	}

	/** @return the filter expression all folders share, null when there is none */
	public GlobalFilter getGlobalFilter() {
		return getString("filter").isEmpty() ? null : globalFilter;
	}

	public void setFilter(String filter) {
		set("filter", filter);
	}

	// ---------------------------------------------------------------- options

	public boolean isCompressionEnabled() {
		return getBool("compress", true);
	}

	public void setCompressionEnabled(boolean compress) {
		set("compress", compress);
	}

	public boolean isCompressData() {
		return isCompressionEnabled();
	}

	public boolean isPreserveFileTime() {
		return getBool("preserveTime", true);
	}

	public void setPreserveFileTime(boolean preserve) {
		set("preserveTime", preserve);
	}

	public boolean isPreserveFileSettings() {
		return getBool("preserveSettings", false);
	}

	public void setPreserveFileSettings(boolean preserve) {
		set("preserveSettings", preserve);
	}

	/** @return the largest file size the profile backs up, 0 for no limit */
	public int getMaxFileSize() {
		return getInt("maxFileSize", 0);
	}

	public void setMaxFileSize(int maxFileSize) {
		set("maxFileSize", maxFileSize);
	}

	public String getEncryptionKey() {
		return getString("encryptionKey");
	}

	public void setEncryptionKey(String key) {
		set("encryptionKey", key);
	}

	public String getEncryptionPassword() {
		return getString("encryptionPassword");
	}

	public void setEncryptionPassword(String password) {
		set("encryptionPassword", password);
	}

	public boolean isEncryptionEnabled() {
		return !getEncryptionPassword().isEmpty() || !getEncryptionKey().isEmpty();
	}

	/** @return the backup mode: 0 incremental, 1 mirror, 2 archive */
	public int getBackupMode() {
		return getInt("mode", 0);
	}

	public void setBackupMode(int mode) {
		set("mode", mode);
	}

	public int getMode() {
		return getBackupMode();
	}

	public void setMode(int mode) {
		setBackupMode(mode);
	}

	/** @return the name of the backup mode */
	public String getBackupModeName() {
		switch (getBackupMode()) {
		case 1:
			return Messages.getInstance().get(unnamed.F.c(""));
		case 2:
			return Messages.getInstance().get(unnamed.F.c(""));
		default:
			return Messages.getInstance().get(unnamed.F.c(""));
		}
	}

	/** @return the option flags: 1 keeps archives, 2 compresses a plug-in's dumps */
	public long getOptionFlags() {
		return getLong("flags", 0L);
	}

	public void setFlags(long flags) {
		set("flags", flags);
	}

	/** @return the direction: 0 to the server, 1 both ways, 2 from the server */
	public int getDirection() {
		return getInt("direction", 0);
	}

	public void setDirection(int direction) {
		set("direction", direction);
	}

	public boolean isDeleteOldFiles() {
		return getBool("deleteOld", false);
	}

	public void setDeleteOldFiles(boolean delete) {
		set("deleteOld", delete);
	}

	/** Whether the client cleans up what a run leaves behind */
	public boolean isCleanupEnabled() {
		return isDeleteOldFiles();
	}

	public boolean isUseVss() {
		return getBool("vss", false);
	}

	public void setUseVss(boolean vss) {
		set("vss", vss);
	}

	/** @return how many versions of a file the server keeps, 0 for none */
	public int getVersionsToKeep() {
		return getInt("versions", 0);
	}

	public void setVersioningLimit(int versions) {
		set("versions", versions);
	}

	public void setVersioning(boolean versioning) {
		setVersioningLimit(versioning ? 10000000 : 0);
	}

	public boolean isActive() {
		return getBool("enabled", true);
	}

	public void setEnabled(boolean enabled) {
		set("enabled", enabled);
	}

	public int getThreadCount() {
		return getInt("threads", ClientConfig.getInstance().getClientThreads());
	}

	public void setThreadCount(int threads) {
		set("threads", threads);
	}

	public int getBufferSize() {
		return getInt("bufferSize", ClientConfig.DEFAULT_CHUNK_SIZE);
	}

	public void setBufferSize(int size) {
		set("bufferSize", size);
	}

	public int getPort() {
		return getInt("port", ClientConfig.getInstance().getServerPort());
	}

	public int getTimeout() {
		return getInt("timeout", 60);
	}

	public void setTimeout(int timeout) {
		set("timeout", timeout);
	}

	public boolean isEncrypted() {
		return getBool("ssl", false);
	}

	public void setEncrypted(boolean ssl) {
		set("ssl", ssl);
	}

	public boolean isVerbose() {
		return getBool("verbose", false);
	}

	public void setVerbose(boolean verbose) {
		set("verbose", verbose);
	}

	public boolean isCompressed() {
		return getBool("compressTransfer", false);
	}

	public void setCompressed(boolean compressed) {
		set("compressTransfer", compressed);
	}

	public boolean isDebug() {
		return getBool("debug", false);
	}

	public void setDebug(boolean debug) {
		set("debug", debug);
	}

	/** @return the options a run of the profile starts with: 1 verbose, 2 debug, 4 compressed transfer */
	public int getRunOptions() {
		return (isVerbose() ? 1 : 0) | (isDebug() ? 2 : 0) | (isCompressed() ? 4 : 0);
	}

	/** @return the longest a run may take in minutes, 0 for no limit */
	public int getTimeLimit() {
		return getInt("timeLimit", 0);
	}

	/** @return whether a run started at the given time has run past a limit in minutes */
	public static boolean isTimeExceeded(long startTime, int limitMinutes) {
		return limitMinutes > 0 && System.currentTimeMillis() - startTime > limitMinutes * 60000L;
	}

	/** @return the difference of this computer's clock to the server's, in minutes */
	public int getTimeOffset() {
		return getInt("timeOffset", 0);
	}

	/** @return the time zone offset the profile's runs record their times in, in milliseconds */
	public int getTimeZoneOffset() {
		return getInt("timeZone", TimeZone.getDefault().getOffset(System.currentTimeMillis()));
	}

	/** @return the ransomware prevention of the profile */
	public RwPreventionState getRwPreventionState() {
		return new RwPreventionState(getInt("rwpMode", 0), getString("rwpPattern"));
	}

	public int getRwpMode() {
		return getInt("rwpMode", 0);
	}

	/** @return 1 when the ransomware prevention stopped the profile and waits for a reset */
	public int getResetState() {
		return getInt("rwpReset", 0);
	}

	// ---------------------------------------------------------------- notification

	public boolean isEmailNotification() {
		return getBool("notify", false);
	}

	public void setEmailNotification(boolean notify) {
		set("notify", notify);
	}

	public boolean isSendEmail() {
		return isEmailNotification();
	}

	public void setSendEmail(boolean notify) {
		setEmailNotification(notify);
	}

	public boolean isNotifyEnabled() {
		return isEmailNotification();
	}

	/** @return where the profile's reports go */
	public String getNotificationEmail() {
		return getString("recipients");
	}

	public void setNotificationEmail(String recipients) {
		set("recipients", recipients);
	}

	public String getEmailRecipients() {
		return getNotificationEmail();
	}

	public void setEmailRecipients(String recipients) {
		setNotificationEmail(recipients);
	}

	public String getNotificationRecipient() {
		return getNotificationEmail();
	}

	public String getNotificationSender() {
		return getUserEmail();
	}

	/** @return the name of the template of the profile's reports */
	public String getReportTemplate() {
		return getString("template");
	}

	public String getTemplateName() {
		return getReportTemplate();
	}

	public String getNotificationFormat() {
		return getReportTemplate();
	}

	// ---------------------------------------------------------------- schedule

	public int getScheduleType() {
		return getInt("scheduleType", SCHEDULE_NONE);
	}

	public void setScheduleType(int type) {
		set("scheduleType", type);
	}

	/** @return the interval in minutes, or the minute of the day of a daily schedule */
	public int getScheduleMinutes() {
		return getInt("scheduleMinutes", 60);
	}

	public void setScheduleMinutes(int minutes) {
		set("scheduleMinutes", minutes);
	}

	public int getScheduleValue() {
		return getScheduleMinutes();
	}

	public void setInterval(int minutes) {
		setScheduleMinutes(minutes);
	}

	public void setIntervalMinutes(int minutes) {
		setScheduleMinutes(minutes);
	}

	public void setScheduleTime(int hour, int minute) {
		setScheduleMinutes(hour * 60 + minute);
	}

	public void setTime(int hour, int minute) {
		setScheduleTime(hour, minute);
	}

	/** Sets the week days of a daily schedule, Sunday first */
	public void setScheduleDays(boolean sun, boolean mon, boolean tue, boolean wed, boolean thu, boolean fri, boolean sat) {
		boolean[] days = { sun, mon, tue, wed, thu, fri, sat };
		int mask = 0;
		for (int i = 0; i < days.length; i++) {
			if (days[i]) {
				mask |= 1 << i;
			}
		}
		set("days", mask);
	}

	public void setDays(boolean sun, boolean mon, boolean tue, boolean wed, boolean thu, boolean fri, boolean sat) {
		setScheduleDays(sun, mon, tue, wed, thu, fri, sat);
	}

	public void setWeekDays(boolean sun, boolean mon, boolean tue, boolean wed, boolean thu, boolean fri, boolean sat) {
		setScheduleDays(sun, mon, tue, wed, thu, fri, sat);
	}

	/**
	 * @param day a day's bit: 1 Sunday, 2 Monday ... 64 Saturday
	 * @throws InvalidInputException when the argument is no single day's bit
	 */
	public boolean isDayEnabled(int day) throws InvalidInputException {
		if (day <= 0 || day > 64 || Integer.bitCount(day) != 1) {
			throw new InvalidInputException("" + day);
		}
		return (getInt("days", 127) & day) != 0;
	}

	/** @param day the bit of one day of the week, from Sunday (1) to Saturday (64) */
	public boolean isDayOfWeekSet(int day) throws InvalidInputException {
		if (Integer.bitCount(day) != 1 || day > 64) {
			throw new InvalidInputException("" + day);
		}
		return (getInt("days", 127) & day) != 0;
	}

	/** @return whether the profile runs on a schedule of its own */
	public boolean isScheduled() {
		return getScheduleType() == SCHEDULE_DAILY || getScheduleType() == SCHEDULE_INTERVAL;
	}

	public void setScheduled(boolean scheduled) {
		if (!scheduled) {
			setScheduleType(SCHEDULE_MANUAL);
		}
	}

	/**
	 * @param now the time to count from, the current time when 0
	 * @return the milliseconds until the profile's next scheduled run, {@link #NO_SCHEDULE} without a schedule
	 */
	public long getNextBackupDelay(long now) {
		if (now == 0) {
			now = System.currentTimeMillis();
		}
		if (getScheduleType() == SCHEDULE_INTERVAL) {
			long last = getLastRunTime();
			long next = (last > 0 ? last : now) + getScheduleMinutes() * 60000L;
			return Math.max(0, next - now);
		}
		if (getScheduleType() != SCHEDULE_DAILY || (getInt("days", 127) & 127) == 0) {
			return NO_SCHEDULE;
		}
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		c.set(Calendar.HOUR_OF_DAY, getScheduleMinutes() / 60);
		c.set(Calendar.MINUTE, getScheduleMinutes() % 60);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		for (int i = 0; i < 8; i++) {
			if (c.getTimeInMillis() > now && (getInt("days", 127) & (1 << (c.get(Calendar.DAY_OF_WEEK) - 1))) != 0) {
				return c.getTimeInMillis() - now;
			}
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		return NO_SCHEDULE;
	}

	public long getNextRunDelay(int now) {
		return getNextBackupDelay(now);
	}

	/** @return the time of the profile's next run after the given time, 0 without a schedule */
	public long getNextRun(long now) {
		long delay = getNextBackupDelay(now);
		return delay == NO_SCHEDULE ? 0 : (now == 0 ? System.currentTimeMillis() : now) + delay;
	}

	// ---------------------------------------------------------------- runs and their state

	public long getLastRunTime() {
		return getLong("lastRun", 0L);
	}

	public long getLastBackupTime() {
		return getLastRunTime();
	}

	public long getLastRun() {
		return getLastRunTime();
	}

	/** Records the end of a run: its time, status and log file */
	public void setLastRun(long time, int status, String logSuffix) {
		set("lastRun", time);
		set("status", status);
		set("lastLog", logSuffix);
	}

	/** @return the status of the profile's last run, or of its last check: below 0 is a failure */
	public int getStatus() {
		return getInt("status", 0);
	}

	public int getResultCode() {
		return getStatus();
	}

	public int getErrorCode() {
		return getStatus();
	}

	public int getReportMode() {
		return getStatus();
	}

	public boolean isSuccessful() {
		return getStatus() >= 0 && errorMessage.isEmpty();
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/** @return whether the profile can run: it has a name, a server and a folder or plug-in */
	public boolean isValid() {
		if (name == null || (!loaded && !exists() && persistent)) {
			errorMessage = "" + name;
			return false;
		}
		if (getServerUrl().isEmpty() || (locations.isEmpty() && plugins.isEmpty())) {
			errorMessage = getConfigFile().getName();
			return false;
		}
		return true;
	}

	/** @return the process that holds the profile's lock, null when no live run holds it */
	public String getLockOwner() {
		File lock = getLockFile();
		if (!lock.exists() || locked) {
			return null;
		}
		try {
			return new String(java.nio.file.Files.readAllBytes(lock.toPath()), StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			return lock.getName();
		}
	}

	/** Takes the profile's lock for a run; false when another run holds it */
	public synchronized boolean lock() {
		if (locked) {
			return true;
		}
		File lock = getLockFile();
		try {
			if (!lock.createNewFile()) {
				errorMessage = lock.getAbsolutePath();
				return false;
			}
			try (FileOutputStream out = new FileOutputStream(lock)) {
				out.write(java.lang.management.ManagementFactory.getRuntimeMXBean().getName().getBytes(StandardCharsets.UTF_8));
			}
			locked = true;
			return true;
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}

	/** Gives back the lock of the run */
	public synchronized boolean unlock() {
		if (!locked) {
			return false;
		}
		locked = false;
		return getLockFile().delete();
	}

	/**
	 * Readies the profile for a run: it must be valid and take its lock.
	 * @param checkOnly whether only the files a list names run, which needs no folder of the profile
	 */
	public boolean prepare(boolean checkOnly) {
		if (!checkOnly && !isValid()) {
			return false;
		}
		return lock();
	}

	public boolean checkLocations(boolean checkOnly) {
		return prepare(checkOnly);
	}

	public boolean checkFiles(boolean checkOnly) {
		return prepare(checkOnly);
	}

	public boolean isReady(boolean checkOnly) {
		return prepare(checkOnly);
	}

	/** Readies the profile for a run and checks that its server answers */
	public boolean connect(boolean checkOnly) {
		if (!prepare(checkOnly)) {
			return false;
		}
		if (new BackupExecutor().getRemoteBuildNumber(new BackupExecutor().buildUrl(getHost(), "")) <= 0) {
			errorMessage = getHost();
			unlock();
			return false;
		}
		return true;
	}

	/** @return whether the last run ended and gave back the profile's lock */
	public boolean isComplete() {
		return !locked;
	}

	/** @return the id of a run of a profile that is not saved, which {@link #cleanupRun(int)} ends */
	public synchronized int getRunId() {
		if (runId == 0) {
			synchronized (runs) {
				runId = ++lastRunId;
				runs.put(runId, this);
			}
		}
		return runId;
	}

	/** Ends a run of a profile that is not saved: gives back its lock */
	public static void cleanupRun(int runId) {
		BackupProfile p;
		synchronized (runs) {
			p = runs.remove(runId);
		}
		if (p != null) {
			p.unlock();
		}
	}

	/** Hands the profile a header that marks the XML built for one request, until it is cleared */
	public void setHeader(String header) {
		set("header", header);
		synchronized (headers) {
			headers.put(header, System.currentTimeMillis());
		}
	}

	public static void clearHeader(String header) {
		synchronized (headers) {
			headers.remove(header);
		}
	}

	/**
	 * Lists a folder of the profile with the state of each file against the server's copy.
	 * @param what the listing the server is asked for
	 * @param folder the local folder
	 * @param fetchSize whether the server's sizes are compared too
	 * @param depth the depth of sub-folders to list, 0 for the folder only
	 */
	public List<FileEntry> listFiles(String what, File folder, boolean fetchSize, int depth) throws VelroniaException, IOException {
		return new BackupExecutor().listFiles(this, what, folder, fetchSize, depth);
	}

	/**
	 * @param basePath the profile's folder the local folder is under
	 * @param hostIndex the server host the report asks, below 0 for the profile's preferred one
	 * @return the files of a local folder with their state against the server's copy, null when the server could not list them
	 */
	public List<FileEntry> getFileEntries(String basePath, File folder, int hostIndex) {
		try {
			return listFiles(unnamed.F.c(""), folder, true, 0);
		} catch (VelroniaException | IOException e) {
			LoggingFW.log(40000, this, basePath + ": " + e.getMessage());
			return null;
		}
	}
}
