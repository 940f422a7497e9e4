package com.velronia.wefmanager.auth;

import com.velronia.ajaxfe.client.PublicLinkMeta;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.sradef.servlet.helper.AdminWorker;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * The public links made so far, each record kept under its id, and stored in a file of the data folder so that
 * they outlive a restart (001 calls the same store PathUtil, 006 DiagnosticsReport). Written from its callers:
 * the links are listed (listSessions), removed (switchSession), saved (saveSessions) and looked up by id; the mail
 * filter makes one for the files it takes out of a message (scan).
 */
public class FileStore {

	private static final String STORE_FILE = "publicLinks.ser";

	/** Put between a work folder's name and the time in the name of the archive the mail filter keeps of it. */
	public static final String ARCHIVE_PREFIX = "_archive_";

	private static FileStore instance = null;

	private LinkedHashMap<String, Object> records = new LinkedHashMap<String, Object>();

	private FileStore() {
		load();
	}

	public static synchronized FileStore getInstance() {
		if (instance == null) instance = new FileStore();
		return instance;
	}

	private File getStoreFile() {
		return new File(ServerConfig.getInstance().getHomeDirectoryPath(), STORE_FILE);
	}

	@SuppressWarnings("unchecked")
	private void load() {
		File file = getStoreFile();
		if (!file.exists()) return;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			records = (LinkedHashMap<String, Object>) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			LoggingFW.log(40000, this, file + ": " + e.getMessage());
		}
	}

	/** The public links, in the order they were made. */
	public synchronized List<Object> listSessions() {
		return new ArrayList<Object>(records.values());
	}

	/** Removes the public link with the id. */
	public synchronized void switchSession(String id) {
		records.remove(id);
	}

	/** Writes the links to the store file; false when it cannot be written. */
	public synchronized boolean saveSessions() {
		File file = getStoreFile();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(records);
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, this, file + ": " + e.getMessage());
			return false;
		}
	}

	/** The link with the id; null when there is none or it has expired. */
	public synchronized Object getRecord(String id) {
		Object o = records.get(id);
		if (o instanceof PublicLink && ((PublicLink) o).expiry > 0 && ((PublicLink) o).expiry < System.currentTimeMillis()) return null;
		return o;
	}

	/** The backup copy of the file: the file's path with the suffix, when there is one; null otherwise. */
	public File findBackup(File file, String suffix) {
		File backup = new File(file.getPath() + suffix);
		return backup.exists() ? backup : null;
	}

	/** Whether a link with the id was made (it may have expired since). */
	public synchronized boolean isKnownId(String id) {
		return records.containsKey(id);
	}

	/**
	 * Makes a public link to the files of a folder, kept until the expiry time, and saves the store.
	 *
	 * @return the link's id
	 * @throws ErrorCodeException when the folder does not exist or the store cannot be written
	 */
	public synchronized String scan(String creator, String folderPath, String[] fileNames, boolean folderOnly,
			boolean notifyCreator, long expiry, String creatorEmail, String subject, String endUserName,
			String endUserEmail, String passwordHash, boolean downloadFolders) throws ErrorCodeException {
		if (folderPath == null || !new File(folderPath).isDirectory()) {
			throw new ErrorCodeException("no such folder: " + folderPath);
		}
		PublicLink link = new PublicLink();
		link.id = FileUtils.randomString(24);
		link.creator = creator;
		link.folderPath = folderPath;
		link.fileNames = fileNames == null ? new ArrayList<String>() : new ArrayList<String>(java.util.Arrays.asList(fileNames));
		link.folderOnly = folderOnly;
		link.notifyCreator = notifyCreator;
		link.expiry = expiry;
		link.creatorEmail = creatorEmail;
		link.subject = subject;
		link.endUserName = endUserName;
		link.endUserEmail = endUserEmail;
		link.passwordHash = passwordHash == null || passwordHash.isEmpty() ? 0 : passwordHash.hashCode();
		link.downloadFolders = downloadFolders;
		records.put(link.id, link);
		if (!saveSessions()) {
			records.remove(link.id);
			throw new ErrorCodeException("public links not saved: " + getStoreFile());
		}
		return link.id;
	}

	/** A public link: who made it, the folder and files it gives, to whom, and until when. */
	public static class PublicLink implements Serializable {
		private static final long serialVersionUID = 1L;

		String id;
		String creator;
		String folderPath;
		List<String> fileNames;
		boolean folderOnly;
		boolean notifyCreator;
		long expiry;
		String creatorEmail;
		String subject;
		String endUserName;
		String endUserEmail;
		int passwordHash;
		boolean downloadFolders;

		public String getCreator() {
			return creator;
		}

		public String getFolderPath() {
			return folderPath;
		}

		public List<String> getFileNames() {
			return fileNames;
		}

		public boolean containsName(String name) {
			return name != null && fileNames.contains(name);
		}

		/** The link's folder, where the whole folder is given. */
		public File getFolder() {
			return downloadFolders ? new File(folderPath) : null;
		}

		/** The link's files, then its folder: a download names one by its index. */
		public List<File> getDownloadFolders() {
			List<File> list = new ArrayList<File>();
			for (String name : fileNames) list.add(new File(folderPath, name.trim()));
			list.add(new File(folderPath));
			return list;
		}

		/** The name the link's folder is shown under. */
		public String getMountingPoint() {
			return new File(folderPath).getName();
		}

		public boolean isFolderOnly() {
			return folderOnly;
		}

		public boolean isNotifyCreator() {
			return notifyCreator;
		}

		public String getCreatorEmail() {
			return creatorEmail;
		}

		public String getEndUserName() {
			return endUserName;
		}

		public String getEndUserEmail() {
			return endUserEmail;
		}

		/** The name the link is shown under: the subject it was made with. */
		public String getLabel() {
			return subject;
		}

		/** The hash (String.hashCode) of the link's password; 0 when it has none. */
		public int getPasswordHash() {
			return passwordHash;
		}
	}

	/**
	 * The server's address as its users reach it, from AppConfig's httpIP and httpPort (httpsPort and https
	 * where secure is asked for and such a port is set), ending in a slash. Fails when no address is set.
	 */
	public static String getServerPath(boolean secure) throws VelroniaException {
		AppConfig config = AppConfig.getInstance();
		String host = config.getStringValue("httpIP");
		if (host == null || host.trim().length() == 0) throw new VelroniaException("The server address (httpIP) is not set");
		int httpsPort = secure ? config.getIntValue("httpsPort", -1) : -1;
		if (httpsPort > 0) return "https://" + host.trim() + ":" + httpsPort + "/";
		return "http://" + host.trim() + ":" + config.getIntValue("httpPort", 80) + "/";
	}

	/** As getServerPath, or "/" (the server's own root) when no address is set. */
	public static String getBaseUrl(boolean secure) {
		try {
			return getServerPath(secure);
		} catch (VelroniaException e) {
			return "/";
		}
	}

	/**
	 * Makes a public link (see scan) to the files of the folder, or to the whole folder, for the logged-in user of
	 * the request, expiring after expDays days (never for 0 or less), fills plm with its expiry, password and notice
	 * flags and answers the link's id; on failure plm gets the error and the answer is empty.
	 */
	public String generateLinkWithMeta(HttpServletRequest req, String mountingPoint, String folder, String[] files,
			boolean wholeFolder, int expDays, boolean notifyOnView, String password, String emailRel, String emailCc,
			String subject, String body, String locale, boolean searchable, PublicLinkMeta plm) {
		// the worker in the session, under the name the file server's own classes read it by
		AdminWorker worker = (AdminWorker) req.getSession().getAttribute(StringDecoder.decode(""));
		String login = worker == null ? null : worker.getCurrentUserName();
		UserHolder user = login == null ? null : UserManager.getInstance().fetchUserByLogin(login);
		long expiresOn = expDays > 0 ? System.currentTimeMillis() + expDays * 86400000L : 0;
		String endUserEmail = emailRel == null ? "" : emailRel.trim();
		try {
			String id = scan(login, folder, wholeFolder ? null : files, false, notifyOnView, expiresOn,
					user == null ? null : user.getEmail(), subject, JavaMailWrapper.extractUserName(endUserEmail), endUserEmail,
					password, wholeFolder);
			plm.setExpiresOn(expiresOn);
			plm.setPassword(password != null && password.length() > 0);
			plm.setNotify(notifyOnView);
			plm.setSuccess(true);
			return id;
		} catch (ErrorCodeException e) {
			plm.setErrorMessage(e.getMessage());
			return "";
		}
	}
}
