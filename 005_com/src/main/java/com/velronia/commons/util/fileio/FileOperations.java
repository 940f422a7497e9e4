package com.velronia.commons.util.fileio;

import java.io.File;
import java.io.IOException;
import java.util.List;

public abstract interface FileOperations {
	public abstract File canonicalize(File file);

	public abstract List<File> listFiles(File dir, String filter);

	public abstract boolean setReadOnly(File file, boolean readOnly) throws IOException;

	public abstract boolean setOwnerByName(File file, String owner) throws IOException;

	public abstract long getCreationTime(File file);

	public abstract long getLastModified(File file);

	public abstract long getLastAccessTime(File file);

	public abstract boolean isDirectory(File file);

	public abstract boolean isFile(File file);

	public abstract boolean isHidden(File file);

	public abstract boolean isSymbolicLink(File file);

	public abstract boolean isOther2(File file);

	public abstract boolean isAccessible(File file);

	public abstract boolean canRead(File file);

	public abstract boolean canWrite(File file);

	public abstract boolean canExecute(File file);

	public abstract boolean setPrimaryAttribute(File file) throws IOException;

	public abstract boolean setSecondaryAttribute(File file) throws IOException;

	public abstract boolean grantFullAccess(File file, String principalName);

	public abstract boolean recordOwner(File file) throws IOException;

	public abstract boolean restoreOwner(File file) throws IOException;

	public abstract boolean copyOwner(File file, File source) throws IOException;

	public abstract boolean copyFile(File src, File dest);

	public abstract boolean moveFile(File src, File dest);

	public abstract boolean moveFileWithFallback(File src, File dest, boolean recover);

	public abstract boolean runPlatformCommand(File file) throws IOException;

	public abstract boolean replaceFile(File src, File dest);

	public abstract void deleteFile(File file);

	public abstract String getLastError();

	public abstract int checkAclAccess(File file, String id);

	public abstract boolean createSymbolicLink(File symbolic, File source);
}
