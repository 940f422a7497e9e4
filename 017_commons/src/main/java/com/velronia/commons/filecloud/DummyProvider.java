/*
 * Implements the cloud provider contract on the local file system: each share is a directory under
 * virtualRoot and each folder path is a subdirectory of it. Methods that touch the disk build the
 * path from share, folder and file name, usually through getSharedFile, and pass it through
 * insideRoot. insideRoot rejects any path whose canonical form leaves the root. virtualRoot can be
 * replaced by setConfiguration, and because it is read on every call, the new root applies to all
 * later operations.
 */
package com.velronia.commons.filecloud;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.config.ConfigParameter;
import com.velronia.commons.util.fileio.FileIOFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Example cloud provider that keeps its shares as folders under a local virtual root.
 */
public class DummyProvider implements FileCloudServiceProvider {

	/**
	 * If configuration sets this to null, insideRoot measures paths against the current working
	 * directory.
	 */
	private String virtualRoot = "X:/Temp/Cloud"; // default, can be replaced through setConfiguration

	@Override
	public boolean createShare(String fileShareName) throws FileCloudException {
		File root = insideRoot(new File(virtualRoot, fileShareName));
		if (!root.exists()) {
			// Returns false when mkdirs cannot create the directory; a share that already exists
			// counts as success.
			return root.mkdirs();
		}
		return true;
	}

	/**
	 * A null or empty folderPath yields the share directory itself; the result is not yet checked
	 * against the root, so callers pass it through insideRoot.
	 */
	private File getSharedFile(String fileShareName, String folderPath) {
		File rootFile = new File(virtualRoot, fileShareName); // Virtual root
		if (folderPath != null && !folderPath.isEmpty()) {
			return new File(rootFile, folderPath);
		}

		return rootFile;
	}

	/**
	 * Both paths are canonicalized first, so ".." steps are resolved before the check, and
	 * Path.startsWith compares whole name elements, so X:/Temp/Cloud2 is not inside X:/Temp/Cloud.
	 * For example, share "a" with file "../../x" resolves to X:/Temp/x and is rejected with
	 * INVALID_PARAMATERS.
	 */
	private File insideRoot(File candidate) throws FileCloudException {
		try {
			Path root = new File(virtualRoot == null ? "" : virtualRoot).getCanonicalFile().toPath();
			Path target = candidate.getCanonicalFile().toPath();
			if (!target.startsWith(root)) {
				throw new FileCloudException("Path is outside of the virtual root: " + candidate.getPath(), ErrorCodes.INVALID_PARAMATERS);
			}
		} catch (IOException e) {
			// A failure to canonicalize is reported as GENERIC_IO_ERROR, not as a path outside the
			// root.
			throw new FileCloudException(e.getMessage(), ErrorCodes.GENERIC_IO_ERROR);
		}
		return candidate;
	}

	@Override
	public boolean deleteFile(String fileShareName, String folderPath, String fileName) throws FileCloudException {
		File candidate = insideRoot(new File(getSharedFile(fileShareName, folderPath), fileName));
		// File.delete reports false rather than throwing when the file is missing or cannot be
		// removed.
		return candidate.delete();
	}

	@Override
	public boolean downloadFile(String fileShareName, String folderPath, String fileName, OutputStream output) throws FileCloudException {
		File source = insideRoot(new File(getSharedFile(fileShareName, folderPath), fileName));
		try {
			// Copy errors surface as GENERIC_IO_ERROR; otherwise the method reports true.
			TGlob.file2OutputStream(source, output);
		} catch (IOException e) {
			throw new FileCloudException(e.getMessage(), ErrorCodes.GENERIC_IO_ERROR);
		}
		return true;
	}

	@Override
	public boolean downloadFile(String fileShareName, String folderPath, String fileName, File localFile) throws FileCloudException {
		File source = insideRoot(new File(getSharedFile(fileShareName, folderPath), fileName));
		return FileIOFactory.createFileIO().copyFile(source, localFile);
	}

	@Override
	public boolean exists(String fileShareName, String folderPath, String fileName) throws FileCloudException {
		File source = insideRoot(new File(getSharedFile(fileShareName, folderPath), fileName));
		return source.exists();
	}

	@Override
	public List<RemoteFile> getFolderContent(String fileShareName, String folderPath) throws FileCloudException {
		File source = insideRoot(getSharedFile(fileShareName, folderPath));
		Path sourcePath = source.toPath();

		List<RemoteFile> children = new ArrayList<>();
		// listFiles gives null when the path is not a directory or cannot be read, which yields an
		// empty list instead of an error.
		File[] files = source.listFiles();
		if (files == null) {
			return children;
		}

		for (File oneFile : files) {
			// Each entry is a direct child of the listed folder, so the relative path is just its
			// name, e.g. "report.txt".
			Path relativePath = sourcePath.relativize(oneFile.toPath());
			relativePath.toString();
			RemoteFile candidate = new RemoteFile(oneFile.getName(), relativePath.toString(), oneFile.length(), oneFile.lastModified(),
					oneFile.isFile());
			children.add(candidate);

		}

		return children;
	}

	@Override
	public boolean renameFile(String fileShareName, String folderPath, String existingFileName, String newFileName) throws FileCloudException {
		File source = insideRoot(new File(getSharedFile(fileShareName, folderPath), existingFileName));
		// The new name is checked too, so a rename cannot place the file outside the root.
		File target = insideRoot(new File(getSharedFile(fileShareName, folderPath), newFileName));
		return FileIOFactory.createFileIO().renameFile(source, target);
	}

	@Override
	public void uploadFile(String fileShareName, String folderPath, String fileName, InputStream inputStream, long fileLength)
			throws FileCloudException {
		File targetFile = insideRoot(new File(getSharedFile(fileShareName, folderPath), fileName));
		TGlob.inputStreamToFile(targetFile, inputStream);
	}

	@Override
	public void uploadFile(String fileShareName, String folderPath, File localFile) throws FileCloudException {
		// Only the last name component of the local file is kept, so it lands directly in the
		// target folder.
		File targetFile = insideRoot(new File(getSharedFile(fileShareName, folderPath), localFile.getName()));
		FileIOFactory.createFileIO().copyFile(localFile, targetFile);
	}

	@Override
	public void validateConnection() throws FileCloudException {
	}

	@Override
	public String getVersion() {
		return "1.0";
	}

	@Override
	public void setConfiguration(List<ConfigParameter> parameters) {
		for (ConfigParameter oneParam : parameters) {
			// The name match ignores case, and when several parameters match, the last one wins.
			if (oneParam.getName().equalsIgnoreCase("virtualRoot")) {
				virtualRoot = oneParam.getValue();
			}
		}

	}

	@Override
	public boolean deleteShare(String fileShareName) throws FileCloudException {
		return true;
	}

}
