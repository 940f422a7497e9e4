package com.velronia.wefmanager.users;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.velronia.commons.util.DirDeleteHolder;
import com.velronia.commons.util.DirectoryIO;
import com.velronia.commons.util.DirectoryMetadata;
import com.velronia.commons.util.FileMatcher;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.webdav.WebDavPermissions;
import com.velronia.util.FileUtils;

import unnamed.StringDecoder;

/**
 * One user of the file-sharing server: login, name, e-mail, level, quota, home folder and the shared
 * folders mapped to the user with their permissions. Written from what the program's callers use.
 */
public class UserHolder implements Comparable<UserHolder> {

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
	private int autoCleanDays;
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

	/** Recomputes the disk usage in a thread of its own. */
	public void calculateDiskUsageMT() {
		new Thread(this::calculateDiskUsage).start();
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

	/**
	 * Whether this user may do the given WebDAV action in the folder of the mounting point: the home
	 * folder allows everything, a folder mapped to the user what its mapping allows, a public folder
	 * what it allows everyone.
	 */
	public boolean isAllowed(String mountingPoint, WebDavPermissions.WebResPerm perm) {
		if (HOME_FOLDER_KEY.equals(mountingPoint)) {
			return true;
		}
		for (UserFolder uf : folderMappings) {
			if (uf.getSharedFolderNamePk().equals(mountingPoint)) {
				return perm.isGrantedBy(uf.getPermFlag());
			}
		}
		for (FolderHolder fh : UserManager.getInstance().getPublicFolders()) {
			if (fh.getPkNameNeverNull().equals(mountingPoint)) {
				return perm.isGrantedBy(fh.getPermissionsForPublicFolders());
			}
		}
		return false;
	}

	/** Files in the home folder older than this many days are deleted by autoCleanHomeFolder; 0 turns it off. */
	public int getAutoCleanDays() { return autoCleanDays; }

	public void setAutoCleanDays(int autoCleanDays) { this.autoCleanDays = autoCleanDays; }

	/**
	 * Deletes the files of the home folder (subfolders included) older than the auto-clean days.
	 * @return the bytes deleted; -1 when the home folder does not exist, -2 when no auto-clean days are set
	 */
	public long autoCleanHomeFolder() {
		File home = getHomeDirectory();
		if (home == null || !home.isDirectory()) {
			return -1;
		}
		if (autoCleanDays <= 0) {
			return -2;
		}
		long cutoff = System.currentTimeMillis() - autoCleanDays * 86400000L;
		DirDeleteHolder deleted = DirectoryIO.delete(home, DirectoryIO.getFileFilterByDate(cutoff, -1));
		return deleted == null ? 0 : deleted.getTotalBytes();
	}

	/** Puts two files into the home folder dated older than the auto-clean days, to try the cleaning. */
	public void simulateOlderFiles() {
		File home = getHomeDirectory();
		if (home == null) {
			return;
		}
		home.mkdirs();
		long old = System.currentTimeMillis() - (autoCleanDays + 1) * 86400000L;
		for (int i = 1; i <= 2; i++) {
			File f = new File(home, "older-file-" + i + ".txt");
			FileUtils.writeFile(f, login);
			f.setLastModified(old);
		}
	}

	/**
	 * Writes one line for each file of the home folder older than the given days: its path (relative
	 * to basePath when given), size and date.
	 * @return the count and bytes of those files
	 */
	public DirectoryMetadata showOlderFiles(final OutputStream outputStream, int days, boolean includeSubfolders, final Path basePath) {
		File home = getHomeDirectory();
		if (home == null) {
			return new DirectoryMetadata(0, 0L);
		}
		final long cutoff = System.currentTimeMillis() - days * 86400000L;
		final boolean deeper = includeSubfolders;
		return DirectoryIO.getFolderMetadata(home, (dir, name) -> {
			File f = new File(dir, name);
			return f.isDirectory() ? deeper : f.lastModified() < cutoff;
		}, false, new FileMatcher() {
			@Override
			public boolean matchingFileFound(File f) {
				String str = StringDecoder.decode("") + FileUtils.formatSize((long)f.length()) + StringDecoder.decode("") + FileUtils.formatDate((long)f.lastModified());
				if (basePath == null) {
					String str2 = String.valueOf(f.getAbsolutePath()) + str + "\r\n";
					try {
						outputStream.write(str2.getBytes(StandardCharsets.UTF_8));
					}
					catch (IOException ioE) {
						// write failures are ignored
					}
				} else {
					String str3 = String.valueOf(basePath.relativize(f.toPath()).toString()) + str + "\r\n";
					try {
						outputStream.write(str3.getBytes(StandardCharsets.UTF_8));
					}
					catch (IOException ioE) {
						return false;
					}
				}
				return false;
			}
		});
	}

	/** Users sort by login, case ignored. */
	@Override
	public int compareTo(UserHolder other) {
		return other == null ? 0 : login.compareToIgnoreCase(other.login);
	}
}
