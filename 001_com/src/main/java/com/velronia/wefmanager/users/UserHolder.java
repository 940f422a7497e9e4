package com.velronia.wefmanager.users;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.velronia.commons.util.FileUtil;

/**
 * One user of the file-sharing server: login, name, e-mail, level, quota, home folder and the shared
 * folders mapped to the user with their permissions. Written from what the program's callers use.
 */
public class UserHolder {

	/** The folder key that stands for the user's home folder. */
	public static final String HOME_FOLDER_KEY = "SYNAMAN_USER_HOME";

	private String login = "";
	private String fullName = "";
	private String email = "";
	private String quota = "";
	private String homePath;
	private int level;
	private int browserType;
	private boolean hfEncrypted;
	private boolean plex;
	private boolean recyclingBinEnabled;
	private long actualDiskUsage;
	private final List<UserFolder> folderMappings = new ArrayList<UserFolder>();

	public String getLogin() { return login; }

	public void setLogin(String login) { this.login = login; }

	public String getFullName() { return fullName; }

	public void setFullName(String fullName) { this.fullName = fullName; }

	/** The full name, or the login when the name is blank. */
	public String getFullNameNeverBlank() {
		return fullName == null || fullName.trim().length() == 0 ? login : fullName;
	}

	public String getEmail() { return email; }

	public void setEmail(String email) { this.email = email; }

	public boolean isEmailSameAsLogin() {
		return email != null && login != null && email.equalsIgnoreCase(login);
	}

	/** True when name is this user's login (case ignored). */
	public boolean matches(String name) {
		return name != null && login != null && login.equalsIgnoreCase(name);
	}

	public int getLevel() { return level; }

	public void setLevel(int level) { this.level = level; }

	public int getBrowserType() { return browserType; }

	public void setBrowserType(int browserType) { this.browserType = browserType; }

	public boolean isHfEncrypted() { return hfEncrypted; }

	public void setHfEncrypted(boolean hfEncrypted) { this.hfEncrypted = hfEncrypted; }

	public boolean isPlex() { return plex; }

	public void setPlex(boolean plex) { this.plex = plex; }

	public boolean isRecyclingBinEnabled() { return recyclingBinEnabled; }

	public void setRecyclingBinEnabled(boolean recyclingBinEnabled) { this.recyclingBinEnabled = recyclingBinEnabled; }

	public String getHomePath() { return homePath; }

	public void setHomePath(String homePath) { this.homePath = homePath; }

	/** The home folder, or null when the user has none. */
	public File getHomeDirectory() {
		return homePath == null || homePath.length() == 0 ? null : new File(homePath);
	}

	/** The home folder as a shared folder of this user (read and write). */
	public FolderHolder getFolderHolderForHome() {
		FolderHolder f = new FolderHolder(login, homePath, false, false, hfEncrypted, recyclingBinEnabled);
		f.setPkName(HOME_FOLDER_KEY);
		return f;
	}

	/** The quota in megabytes as text; blank or 0 means no quota. */
	public String getQuota() { return quota; }

	public void setQuota(String quota) { this.quota = quota; }

	public long getActualDiskUsage() { return actualDiskUsage; }

	public void setActualDiskUsage(long actualDiskUsage) { this.actualDiskUsage = actualDiskUsage; }

	public String getActualDiskUsageAsStr() {
		return FileUtil.formatSize(actualDiskUsage);
	}

	/** Sums the sizes of the files under the home folder into the disk usage. */
	public long calculateDiskUsage() {
		File home = getHomeDirectory();
		actualDiskUsage = home == null ? 0 : size(home);
		return actualDiskUsage;
	}

	private static long size(File f) {
		if (f.isFile()) {
			return f.length();
		}
		long total = 0;
		File[] files = f.listFiles();
		if (files != null) {
			for (File c : files) {
				total += size(c);
			}
		}
		return total;
	}

	/** True when a quota (megabytes) is set and the disk usage is over it. */
	public boolean isOverQuota() {
		if (quota == null || quota.trim().length() == 0) {
			return false;
		}
		long mb;
		try {
			mb = Long.parseLong(quota.trim());
		} catch (NumberFormatException e) {
			return false;
		}
		return mb > 0 && actualDiskUsage > mb * 1024L * 1024L;
	}

	public List<UserFolder> getFolderMappings() { return folderMappings; }

	/** Maps the shared folder to this user with the given permissions. */
	public void addFolder(FolderHolder folder, boolean read, boolean write, boolean includeFolders, boolean copyPaste,
			boolean delete, boolean newFolder, boolean rename, boolean zipUnzip) {
		UserFolder uf = new UserFolder();
		uf.setUserLogin(login);
		uf.setSharedFolderNamePk(folder.getPkName());
		uf.setAllowRead(read);
		uf.setAllowWrite(write);
		uf.setIncludeFolders(includeFolders);
		uf.setAllowCopyPaste(copyPaste);
		uf.setAllowDelete(delete);
		uf.setAllowNewFolder(newFolder);
		uf.setAllowRename(rename);
		uf.setAllowZipUnzip(zipUnzip);
		folderMappings.add(uf);
	}
}
