package com.velronia.wefmanager.client;

/**
 * Holds one server folder's name plus its writable and shared flags, all set through setters.
 * toString returns the display form, so any list showing these objects shows that form.
 */
public class FolderEntry {
	private String name;
	private boolean writable;
	private boolean shared;

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return FolderEntry.toDisplayName(name);
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public boolean isWritable() {
		return writable;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setWritable(boolean writable) {
		this.writable = writable;
	}

	public static final String HOME_FOLDER_LABEL = "Home Folder";

	/**
	 * One reserved folder name is mapped to HOME_FOLDER_LABEL. Every other value, including null,
	 * is returned unchanged.
	 */
	public static String toDisplayName(String folderName) {
		if (folderName != null && folderName.equals("SYNAMAN_USER_HOME")) {
			return HOME_FOLDER_LABEL;
		}
		return folderName;
	}
}
