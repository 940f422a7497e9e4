package com.velronia.syncrify.client;

import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.api.FileEntry;
import com.velronia.syncrify.util.AccountInfo;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the client's requests against the backup server's pages: its build, the account, the
 * listings of its folders. Each request is one call of the server's front controller, whose
 * operation and parameter names are the server's hidden strings. Written from its callers.
 */
public class BackupExecutor {

	/** The server's page that dispatches the operations, and the parameter that names one */
	private static final String FRONT_CONTROLLER = "FrontController";
	private static final String OPERATION = unnamed.F.c("");

	/** The parameters of the account's login and password; the server names the login plainly */
	private static final String LOGIN = "uid";
	private static final String PASSWORD = unnamed.F.c("");

	/** The separator of the fields of a line of the server's answers */
	private static final String FIELD_SEPARATOR = "\t";

	/**
	 * @param serverUrl the server's base URL
	 * @param serviceName the name of the server's service to call
	 * @return the URL of the service on the server
	 */
	public String buildUrl(String serverUrl, String serviceName) {
		if (serverUrl.endsWith("/")) {
			return serverUrl + serviceName;
		}
		return serverUrl + "/" + serviceName;
	}

	/**
	 * @param updateUrl the address at which the server answers its build number
	 * @return the server's build number, 0 when it could not be read
	 */
	public int getRemoteBuildNumber(String updateUrl) {
		try {
			return Integer.parseInt(new ResolvingConnector().fetchTextWithTimeout(updateUrl, ResolvingConnector.ONE_MINUTE).trim());
		} catch (IOException | NumberFormatException e) {
			LoggingFW.log(40000, this, updateUrl + ": " + e.getMessage());
			return 0;
		}
	}

	/**
	 * Calls one operation of the server with the account's credentials.
	 * @param params further parameter names and values, in pairs
	 * @return the server's answer
	 */
	String call(String serverUrl, String operation, String login, String password, String... params) throws IOException {
		return new ResolvingConnector().fetchTextWithTimeout(commandUrl(serverUrl, operation, login, password, params), ResolvingConnector.TEN_MINUTES);
	}

	/** @return the address of one operation of the server with the account's credentials and the parameters */
	private String commandUrl(String serverUrl, String operation, String login, String password, String... params) {
		StringBuilder url = new StringBuilder(buildUrl(BackupProfile.normalizeUrl(serverUrl, 0), FRONT_CONTROLLER));
		url.append('?').append(OPERATION).append('=').append(encode(operation));
		url.append('&').append(LOGIN).append('=').append(encode(login));
		url.append('&').append(PASSWORD).append('=').append(encode(password));
		for (int i = 0; i + 1 < params.length; i += 2) {
			url.append('&').append(params[i]).append('=').append(encode(params[i + 1]));
		}
		return url.toString();
	}

	/**
	 * Downloads a file of a profile's backup.
	 * @param remotePath the file's path on the server under the profile
	 * @param encryptionPassword the password the files are encrypted with, empty for none
	 * @return whether the server sent it
	 */
	public boolean download(BackupProfile profile, String remotePath, File target, String encryptionPassword) throws IOException {
		if (target.getParentFile() != null) {
			target.getParentFile().mkdirs();
		}
		return new ResolvingConnector().downloadFile(target, commandUrl(profile.getServerUrl(), unnamed.F.c(""),
				profile.getLoginId(), profile.getPassword(), unnamed.F.c(""), profile.getProfileName() + "$" + remotePath.replace('\\', '/'),
				unnamed.F.c(""), encryptionPassword == null ? "" : encryptionPassword));
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/** @return the lines of an answer, each split into its fields */
	private static List<String[]> lines(String answer) {
		List<String[]> result = new ArrayList<String[]>();
		if (answer == null) {
			return result;
		}
		for (String line : answer.split("\r?\n")) {
			if (!line.trim().isEmpty()) {
				result.add(line.split(FIELD_SEPARATOR, -1));
			}
		}
		return result;
	}

	/**
	 * Asks the server about an account.
	 * @return its name, id and repository key; null when the server refused the login
	 */
	public AccountInfo fetchAccountInfo(String login, String password, String serverUrl) {
		try {
			List<String[]> answer = lines(call(serverUrl, unnamed.F.c(""), login, password));
			if (answer.isEmpty() || answer.get(0).length < 3) {
				return null;
			}
			String[] f = answer.get(0);
			return new AccountInfo(f[0], Integer.parseInt(f[1].trim()), f[2]);
		} catch (IOException | NumberFormatException e) {
			LoggingFW.log(40000, this, serverUrl + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Lists a local folder of a profile with the state of each file against the server's copy.
	 * @param what the listing the server is asked for
	 * @param folder the local folder, under one of the profile's folders
	 * @param fetchSize whether the server's sizes are compared too
	 * @param depth the depth of sub-folders the server lists, 0 for the folder only
	 */
	public List<FileEntry> listFiles(BackupProfile profile, String what, File folder, boolean fetchSize, int depth) throws IOException {
		String remotePath = null;
		for (FolderEntry fe : profile.getLocations()) {
			String rel = fe.relativeTo(folder);
			if (rel != null) {
				remotePath = profile.getProfileName() + "$" + (rel.isEmpty() ? fe.getName() : fe.getName() + "/" + rel.replace('\\', '/'));
				break;
			}
		}
		Map<String, String[]> remote = new HashMap<String, String[]>();
		if (remotePath != null) {
			for (String[] f : lines(call(profile.getServerUrl(), what, profile.getLoginId(), profile.getPassword(),
					unnamed.F.c(""), remotePath, unnamed.F.c(""), depth == 0 ? "1" : "0"))) {
				if (f.length >= 3) {
					remote.put(new File(f[2]).getName(), f);
				}
			}
		}
		List<FileEntry> result = new ArrayList<FileEntry>();
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					result.add(entry(file, remote.remove(file.getName()), fetchSize));
				}
			}
		}
		for (String[] f : remote.values()) {
			result.add(entry(new File(folder, new File(f[2]).getName()), f, fetchSize));
		}
		java.util.Collections.sort(result);
		return result;
	}

	/**
	 * Asks the server for the listing of a folder of a profile's backup, as {@link ConfigBase} lines.
	 * @param path the folder under the profile, empty for all of it
	 * @param recursive whether the sub-folders are listed too
	 * @param hashes whether the server adds each file's digest
	 */
	private String listing(String serverUrl, String login, String password, String profileName, String path,
			boolean recursive, boolean hashes, int maxAge) throws IOException {
		return call(serverUrl, unnamed.F.c(""), login, password, unnamed.F.c(""), profileName + "$" + (path == null ? "" : path),
				unnamed.F.c(""), recursive ? "" : "1", unnamed.F.c(""), hashes ? "1" : "", unnamed.F.c(""), "" + maxAge);
	}

	/**
	 * Lists the files of a plug-in's folder of a profile on the server.
	 * @param clientId the computer the profile belongs to
	 * @param folderName the folder, the plug-in's name
	 */
	public String requestFileList(String serverUrl, String login, String password, String profileName, String clientId,
			String folderName, boolean recursive, boolean hashes, boolean encrypted, boolean dynamic, int maxAge) throws IOException {
		return listing(serverUrl, login, password, profileName, folderName, recursive, hashes, maxAge);
	}

	/**
	 * Lists the files of a folder of a profile on the server that a restore fetches.
	 * @param encryptionPassword the password the files are encrypted with, empty for none
	 * @param relPath the folder under the profile
	 */
	public String fetchRestoreData(String serverUrl, String profileName, String login, String password,
			String encryptionPassword, String relPath, boolean recursive, boolean hashes, boolean encrypted, boolean dynamic,
			int maxAge) throws IOException {
		return listing(serverUrl, login, password, profileName, relPath, recursive, hashes, maxAge);
	}

	/** @return the entries of a listing of the server; a line it can't read is left out */
	public List<ConfigBase> parseFileList(String listing) {
		List<ConfigBase> result = new ArrayList<ConfigBase>();
		for (String line : listing == null ? new String[0] : listing.split("\r?\n")) {
			try {
				if (!line.trim().isEmpty()) {
					result.add(new ConfigBase(line));
				}
			} catch (com.velronia.commons.exception.VelroniaException e) {
				LoggingFW.log(30000, this, line);
			}
		}
		return result;
	}

	/**
	 * Has the server e-mail a message on the account's behalf (its Mailer page).
	 * @param recipients the addresses the message goes to
	 * @param html whether the body is HTML
	 * @param encoded whether the body is sent Base64-encoded
	 * @return whether the server took the message
	 */
	public boolean sendNotification(String serverUrl, String login, String password, String recipients, String subject,
			String body, boolean html, boolean encoded) {
		String text = encoded ? new String(com.velronia.commons.util.Base64FileUtil.encodeBase64(body.getBytes())) : body;
		try {
			call(serverUrl, unnamed.F.c(""), login, password, unnamed.F.c(""), recipients, unnamed.F.c(""), subject,
					unnamed.F.c(""), text, unnamed.F.c(""), html ? "1" : "", unnamed.F.c(""), encoded ? "1" : "");
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, this, serverUrl + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Posts a support report (the logs zipped and Base64-encoded in the body) to the page the target names.
	 * @return whether the page took it
	 */
	public boolean sendReport(String targetUrl, String hostOs, String requestCode, String subject, String user,
			String systemInfo, String body, String kind, boolean html, boolean encoded) {
		Map<String, String> form = new HashMap<String, String>();
		String[] names = { unnamed.F.c(""), unnamed.F.c(""), unnamed.F.c(""), unnamed.F.c(""), unnamed.F.c(""), unnamed.F.c(""),
				unnamed.F.c(""), unnamed.F.c(""), unnamed.F.c("") };
		String[] values = { hostOs, requestCode, subject, user, systemInfo, body, kind, html ? "1" : "", encoded ? "1" : "" };
		for (int i = 0; i < names.length; i++) {
			form.put(names[i], values[i]);
		}
		try {
			new ResolvingConnector().postForm(targetUrl, form);
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, this, targetUrl + ": " + e.getMessage());
			return false;
		}
	}

	/** @return the URL of a page of the server whose address the host names */
	public String formatServerName(String host, String page) {
		return buildUrl(BackupProfile.normalizeUrl(host, 0), page);
	}

	/** @return the resolver of the subjects of the profile's report e-mails, with the templates the setting names */
	public TemplateResolver getTemplates(String templates) {
		TemplateResolver resolver = new TemplateResolver();
		String[] t = (templates == null ? "" : templates).split(FIELD_SEPARATOR, -1);
		resolver.setLocalTemplate(t[0]);
		resolver.setRemoteTemplate(t.length > 1 ? t[1] : "");
		resolver.setFallbackTemplate(t.length > 2 ? t[2] : "");
		return resolver;
	}

	/** @return the server's HTML template of the backup reports, null when it could not be read */
	public String getReportTemplate(String serverUrl) {
		try {
			return new ResolvingConnector().fetchTextWithTimeout(formatServerName(serverUrl, unnamed.F.c("")), ResolvingConnector.ONE_MINUTE);
		} catch (IOException e) {
			LoggingFW.log(30000, this, serverUrl + ": " + e.getMessage());
			return null;
		}
	}

	/** @return the server's totals of a profile: its bytes, those copied and those skipped by the last run; null when unknown */
	public BackupStats getStats(String serverUrl, String login, String password, String profileName) {
		try {
			List<String[]> answer = lines(call(serverUrl, unnamed.F.c(""), login, password, unnamed.F.c(""), profileName));
			if (answer.isEmpty() || answer.get(0).length < 3) {
				return null;
			}
			BackupStats stats = new BackupStats();
			stats.bytesTotal = Long.parseLong(answer.get(0)[0].trim());
			stats.bytesCopied = Long.parseLong(answer.get(0)[1].trim());
			stats.bytesSkipped = Long.parseLong(answer.get(0)[2].trim());
			return stats;
		} catch (IOException | NumberFormatException e) {
			LoggingFW.log(30000, this, serverUrl + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * The platform's task scheduler that starts the scheduled backups: Windows' task scheduler; elsewhere none, the
	 * client's own service runs them (the Mac one is set up from the main window)
	 */
	private static SettingsAccess scheduler() {
		return PlatformDetector.isOsFamilyA() ? new WindowsTaskScheduling() : new NoOpTaskScheduler();
	}

	/** @return 1 when the platform has a task scheduler to start the scheduled backups, 0 when it has none */
	public int installScheduler() {
		return scheduler().isConfigured() ? 1 : 0;
	}

	/** Registers the profile's scheduled run with the platform's task scheduler */
	public void saveSchedule(BackupProfile profile) throws IOException {
		SettingsAccess scheduler = scheduler();
		if (scheduler.isConfigured() && !scheduler.isSettingEnabled(profile.getName())) {
			throw new IOException(profile.getName());
		}
	}

	/** Removes the profile's scheduled run from the platform's task scheduler */
	public boolean removeSchedule(BackupProfile profile) {
		scheduler().loadFile(profile.getName());
		return true;
	}

	/** @return the account of the connection's login, null when the server refused it */
	public AccountInfo findAccount(com.velronia.syncrify.api.ConnectionInfo connection) {
		return fetchAccountInfo(connection.getLogin(), connection.getPassword(), connection.getServerUrl());
	}

	/** @return the configuration files the server keeps for the account, one for each line of its answer */
	public List<ConfigFileLocator> getConfigFileLocators(String login, String password, String serverUrl) {
		List<ConfigFileLocator> result = new ArrayList<ConfigFileLocator>();
		try {
			for (String line : call(serverUrl, unnamed.F.c(""), login, password).split("\r?\n")) {
				if (!line.trim().isEmpty()) {
					result.add(new ConfigFileLocator(line));
				}
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, serverUrl + ": " + e.getMessage());
		}
		return result;
	}

	/** @return an icon of the client's class path, null when it has none of that name */
	public javax.swing.ImageIcon loadIcon(String name) {
		byte[] bytes = getResourceBytes(name);
		return bytes == null ? null : new javax.swing.ImageIcon(bytes);
	}

	/** @return the address the server publishes for the account's public links, null when it names none */
	public String getPublicLinkUrl(String login, String password, String serverUrl) {
		try {
			List<String[]> answer = lines(call(serverUrl, unnamed.F.c(""), login, password));
			return answer.isEmpty() || answer.get(0)[0].trim().isEmpty() ? null : answer.get(0)[0].trim();
		} catch (IOException e) {
			LoggingFW.log(30000, this, serverUrl + ": " + e.getMessage());
			return null;
		}
	}

	/** @return the bytes of a resource of the client's class path, null when it has none of that name */
	public byte[] getResourceBytes(String name) {
		try (java.io.InputStream in = BackupExecutor.class.getResourceAsStream(name)) {
			return in == null ? null : in.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * @param all whether the server lists every profile of the account, not only those of this computer
	 * @param message where the server's or the connection's error is written
	 * @return the names of the account's backup profiles on the server, null when they could not be listed
	 */
	public List<String> fetchProfiles(String serverUrl, String login, String password, boolean all, StringBuffer message) {
		try {
			List<String> result = new ArrayList<String>();
			for (String[] line : lines(call(serverUrl, unnamed.F.c(""), login, password, unnamed.F.c(""), all ? "1" : ""))) {
				result.add(line[0]);
			}
			return result;
		} catch (IOException e) {
			message.append(e.getMessage());
			return null;
		}
	}

	/** The path with the other platform's separators turned into this one's. */
	public String normalizePath(String path) {
		return path == null ? null : path.replace(File.separatorChar == '/' ? '\\' : '/', File.separatorChar);
	}

	/** @return the server's answer to the listing of the account's backup profiles, one name a line */
	public String fetchProfiles(String serverUrl, String login, String password, boolean all) throws IOException {
		return call(serverUrl, unnamed.F.c(""), login, password, unnamed.F.c(""), all ? "1" : "");
	}

	// ---------------------------------------------------------------- the main window's requests

	/**
	 * Logs in to the server.
	 * @return the password the server keeps for the login in its place, null when it refused the login or keeps the one given
	 */
	public String validateCredentials(String serverUrl, String login, String password) {
		try {
			List<String[]> answer = lines(call(serverUrl, unnamed.F.c(""), login, password));
			return answer.isEmpty() || answer.get(0)[0].equals(password) ? null : answer.get(0)[0];
		} catch (IOException e) {
			LoggingFW.log(40000, this, serverUrl + ": " + e.getMessage());
			return null;
		}
	}

	/** Logs in to the server. @return the refusal, null when the server accepts the login */
	public ErrorResponse verifyCredentials(String serverUrl, String login, String password) {
		try {
			call(serverUrl, unnamed.F.c(""), login, password);
			return null;
		} catch (IOException e) {
			return new ErrorResponse(e.getMessage());
		}
	}

	/** Has the server drop the settings the client uploaded to the address */
	public void removeServerSettings(String uploadUrl) {
		Map<String, String> form = new HashMap<String, String>();
		form.put(OPERATION, unnamed.F.c(""));
		try {
			new ResolvingConnector().postForm(uploadUrl, form);
		} catch (IOException e) {
			LoggingFW.log(30000, this, uploadUrl + ": " + e.getMessage());
		}
	}

	/** @return the note of a file or folder the client can't read, null when it can */
	public String checkFilePermissions(File file) {
		return file.canRead() ? null : unnamed.F.c("") + file.getAbsolutePath();
	}

	/** @return the note of the first file or folder under the folder that the client can't read, null when it reads all */
	public String findPermissionIssue(File folder) {
		String note = checkFilePermissions(folder);
		File[] children = folder.listFiles();
		for (int i = 0; note == null && children != null && i < children.length; i++) {
			note = children[i].isDirectory() ? findPermissionIssue(children[i]) : checkFilePermissions(children[i]);
		}
		return note;
	}

	/** Deletes the backup of a profile on the server. @return whether the server did */
	public boolean deleteFromServer(BackupProfile profile) {
		try {
			call(profile.getServerUrl(), unnamed.F.c(""), profile.getLoginId(), profile.getPassword(), unnamed.F.c(""),
					profile.getProfileName());
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, this, profile.getServerUrl() + ": " + e.getMessage());
			return false;
		}
	}

	/** Deletes the backup of one folder of a profile on the server. @return whether the server did */
	public boolean deleteFromServer(FolderEntry folder, String serverUrl, String login, String password, String profileName) {
		try {
			call(serverUrl, unnamed.F.c(""), login, password, unnamed.F.c(""), profileName + "$" + folder.getName());
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, this, serverUrl + ": " + e.getMessage());
			return false;
		}
	}

	/** @return 1 when the account has the profile on the server, 0 when it has not, -1 when the server could not say */
	public int checkProfileOnServer(String profileName, String serverUrl, String login, String password) {
		List<String> names = fetchProfiles(serverUrl, login, password, true, new StringBuffer());
		return names == null ? -1 : names.contains(profileName) ? 1 : 0;
	}

	/** Uploads the profile's settings to the server, which keeps a copy of each profile */
	public void saveProfileToServer(BackupProfile profile) throws IOException {
		call(profile.getServerUrl(), unnamed.F.c(""), profile.getLoginId(), profile.getPassword(), unnamed.F.c(""),
				profile.getProfileName(), unnamed.F.c(""), profile.toXml());
	}

	/** @return the folders a new profile backs up, one a line of the server's page at the address; null when it could not be read */
	public List<String> getFolders(String folderListUrl) {
		try {
			List<String> result = new ArrayList<String>();
			for (String[] line : lines(new ResolvingConnector().fetchTextWithTimeout(folderListUrl, ResolvingConnector.ONE_MINUTE))) {
				result.add(line[0]);
			}
			return result;
		} catch (IOException e) {
			LoggingFW.log(30000, this, folderListUrl + ": " + e.getMessage());
			return null;
		}
	}

	/** @return the build number of the server, 0 when it could not be read */
	public int getServerBuildNumber(String serverUrl) {
		return getRemoteBuildNumber(formatServerName(serverUrl, unnamed.F.c("")));
	}

	/**
	 * Asks the server for the listing of a folder a restore or a backup goes to.
	 * @return the listing, empty when the folder holds nothing
	 */
	public String checkTargetPath(String serverUrl, String profileName, String login, String password, String targetPath,
			String sourcePath, boolean recursive, boolean hashes, int mode, boolean encrypted, boolean dynamic, boolean all,
			int maxAge) throws IOException {
		return listing(serverUrl, login, password, profileName, targetPath.isEmpty() ? sourcePath : targetPath, recursive,
				hashes, maxAge);
	}

	/**
	 * Has the server lift the protection of the profile's backup against ransomware, which a run that changed too many
	 * files set; the profile notes the new state.
	 */
	public void execute(BackupProfile profile, boolean reset, boolean scheduled) {
		try {
			call(profile.getServerUrl(), unnamed.F.c(""), profile.getLoginId(), profile.getPassword(), unnamed.F.c(""),
					profile.getProfileName(), unnamed.F.c(""), reset ? "1" : "");
		} catch (IOException e) {
			LoggingFW.log(40000, this, profile.getServerUrl() + ": " + e.getMessage());
		}
	}

	/** @return the address of a command of the server's page at the address */
	public String buildCommandUrl(String url, String command) {
		return url + (url.indexOf('?') < 0 ? '?' : '&') + OPERATION + '=' + encode(command);
	}

	/** @return the client of the versions that the server keeps of a file of one of the profile's folders */
	public VersionClient createVersionClient(BackupProfile profile, String topLevelFolder, File file) {
		String path = file.getName();
		for (FolderEntry fe : profile.getLocations()) {
			String rel = fe.getName().equals(topLevelFolder) ? fe.relativeTo(file) : null;
			if (rel != null) {
				path = rel.replace('\\', '/');
			}
		}
		return createVersionClient(profile, topLevelFolder, path);
	}

	/** @return the client of the versions that the server keeps of a file, by its path under one of the profile's folders */
	public VersionClient createVersionClient(BackupProfile profile, String topLevelFolder, String path) {
		VersionClient client = new VersionClient();
		client.setUserId(profile.getLoginId());
		client.setSessionKey(profile.getPassword());
		client.setServerHost(profile.getProfileName() + "$" + topLevelFolder);
		client.setVersionUrl(buildUrl(BackupProfile.normalizeUrl(profile.getServerUrl(), 0), FRONT_CONTROLLER));
		client.setServerPath(path);
		return client;
	}

	private static FileEntry entry(File file, String[] remote, boolean fetchSize) {
		FileEntry entry = new FileEntry();
		entry.setFile(file);
		if (remote != null) {
			try {
				entry.setLastModified(Long.parseLong(remote[0].trim()));
				entry.setExpectedSize(fetchSize ? Long.parseLong(remote[1].trim()) : file.length());
			} catch (NumberFormatException e) {
				entry.setExpectedSize(-1);
			}
		}
		return entry;
	}
}
