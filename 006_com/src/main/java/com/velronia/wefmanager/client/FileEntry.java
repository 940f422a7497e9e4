/*
 * Holds one listed file or folder: its path, name, nesting level, root path, modification time,
 * MIME type and folder flag. Setters store values as given and getters return them, except
 * getType, which derives a label, and stripRootPath, which compares the root path with a URL.
 */
package com.velronia.wefmanager.client;

public class FileEntry {

	private boolean folder;
	public static final String FOLDER_LABEL = "Folder";
	private String path;
	private int level;
	private String rootPath;
	private String name;
	private long lastModified;
	private String mimeType;

	public String getType() {
		if (folder) return FOLDER_LABEL;
		int p = 0;
		// The type comes from the text after the last dot. For "docs/a.txt", lastIndexOf gives 6
		// and substring(7) yields "txt". A null path or a path without a dot falls through to the
		// line below.
		if (path != null && (p=path.lastIndexOf('.')) >= 0) return path.substring(p+1) + unnamed.I.d("");
		return unnamed.I.d("");
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String stripRootPath(String entryUrl) {
		// The tail after entryUrl comes back only when the root path begins with it; any other
		// case returns the argument unchanged.
		if (rootPath != null && rootPath.startsWith(entryUrl))  return rootPath.substring(entryUrl.length());
		return entryUrl;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public int getLevel() {
		return level;
	}

	public String getName() {
		return name;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getRootPath() {
		return rootPath;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public long getLastModified() {
		return lastModified;
	}

}
