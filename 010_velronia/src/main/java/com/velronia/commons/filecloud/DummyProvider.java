/*
 * Serves the provider operations from the local disk: a share is a folder under basePath, and
 * folderPath is a folder below it. Each operation builds its target with getFolder (or the same
 * logic inline) and passes it through inBase, which throws unless the canonical path stays under
 * basePath; only then does it list, copy, rename, delete or test the file. basePath is the only
 * state and setConfiguration may replace it, so configuration must come before the other calls for
 * them to use the new root.
 */
package com.velronia.commons.filecloud;

import com.velronia.commons.util.config.ConfigParameter;
import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class DummyProvider implements FileCloudServiceProvider {

	private String basePath =  "X:/Temp/Cloud" ;
	
	@Override
	public List<RemoteFile> getFolderContent(String shareName, String folderPath) throws FileCloudException {
		File parent = new File(basePath, shareName) ;
		if( folderPath != null && folderPath.isEmpty() == false) {
			 parent = new File( parent,  folderPath) ;
		}
		// The return value is ignored; the call is made only for its exception when the folder
		// resolves outside basePath, e.g. share "s" with folderPath "../../x".
		inBase(parent) ;
		File[] listFiles;

		Path relativePath ;
		Path absPath = parent.toPath();

		RemoteFile l;

		List<RemoteFile> files = new ArrayList<RemoteFile>() ;
		// listFiles returns null when the folder does not exist or is not a directory, and that
		// case yields an empty list rather than an error.
		if( (listFiles = parent.listFiles()) == null) {
			return files ;
		}
		for (File f : listFiles) {
			// Each entry is a direct child of the listed folder, so its relative path is just its
			// name, e.g. "a.txt", not a path from the share root.
			relativePath = absPath.relativize(f.toPath()) ;
			relativePath.toString() ;
			l = new RemoteFile(f.getName(), relativePath.toString(), f.length(),f.lastModified(), f.isFile()) ;
			files.add(l) ;
		}
		return files;
	}

	/**
	 * Returns the folder of the share, or the given folder inside it when folderPath is not empty.
	 */
	private File getFolder(String shareName, String folderPath) {
		File parent = new File(basePath, shareName) ;
		if( folderPath != null && folderPath.isEmpty() == false) {
			return new File(parent, folderPath) ;
		}
		return parent ;
	}

	/**
	 * Returns the given file if it lies inside the base folder; throws otherwise.
	 */
	private File inBase(File f) throws FileCloudException {
		try {
			Path base = new File(basePath).getCanonicalFile().toPath() ;
			// Canonical paths resolve ".." and "." segments, and Path.startsWith compares whole
			// name elements, so a sibling folder such as Cloud2 next to Cloud does not count as
			// inside.
			if( f.getCanonicalFile().toPath().startsWith(base) ) {
				return f ;
			}
		}
		catch(IOException ex) {
			throw new FileCloudException(ex.getMessage(), ErrorCodes.GENERIC_IO_ERROR) ;
		}
		throw new FileCloudException(f.getPath(), ErrorCodes.INVALID_PARAMATERS) ;
	}
	
	@Override
	public void uploadFile(String shareName, String folderPath, File fileToUpload) throws FileCloudException {
		File parent = getFolder(shareName, folderPath) ;
		// Only the source's file name is kept, so a local "/tmp/x/report.pdf" lands as report.pdf
		// in the target folder.
		parent = inBase(new File(parent, fileToUpload.getName())) ;
		FileInfoTool.getInstance().copyFile(fileToUpload, parent) ;
	}

	@Override
	public void uploadFile(String shareName, String folderPath, String fileName, InputStream inputstream, long size)
			throws FileCloudException {

		File parent = getFolder(shareName, folderPath) ;
		parent = inBase(new File(parent, fileName)) ;
		FileUtil.writeToFile(parent, inputstream) ;
	
	}

	@Override
	public String getVersion() {
		return "1.0" ;
	}

	@Override
	public boolean downloadFile(String shareName, String folderPath, String fileName, File targetLocaltion)
			throws FileCloudException {
		File parent = getFolder(shareName, folderPath) ;
		parent = inBase(new File(parent, fileName)) ;
		return FileInfoTool.getInstance().copyFile(parent, targetLocaltion) ;
	}

	@Override
	public boolean renameFile(String shareName, String folderPath, String oldName, String newName)
			throws FileCloudException {
		File parent = getFolder(shareName, folderPath) ;
		File f1 = inBase(new File(parent, oldName)) ;
		// Both names are checked, so a rename cannot move the file out of basePath through
		// newName.
		File f2 = inBase(new File(parent, newName)) ;
		return FileInfoTool.getInstance().renameFile(f1, f2) ;
	}

	@Override
	public boolean downloadFile(String shareName, String folderPath, String fileName, OutputStream outputStream)
			throws FileCloudException {
		File parent = getFolder(shareName, folderPath) ;
		parent = inBase(new File(parent, fileName)) ;
        try {
        	FileUtil.copyToStream(parent, outputStream) ;
        	return true ;
        }
        catch(IOException ex) {
        	throw new FileCloudException(ex.getMessage(), ErrorCodes.GENERIC_IO_ERROR) ;
        }
	}

	/**
     * Returns true if there's a file with the specified name in the specified
     * folder of the shared folder.
	 */
	@Override
	public boolean exists(String shareName, String folderPath, String fileName) throws FileCloudException {
		File parent = getFolder(shareName, folderPath) ;
		parent = inBase(new File(parent, fileName)) ;
        return parent.exists() ;
	}

	@Override
	public void validateConnection() throws FileCloudException {
		return ;
	}

	@Override
	public void setConfiguration(List<ConfigParameter> config) {
		for(ConfigParameter cp : config) {
			// The parameter name that selects the root folder is matched ignoring case; when
			// several parameters match, the last one wins.
			if( cp.getName().equalsIgnoreCase(StringDecoder.decode("")) ) {
				basePath = cp.getValue() ;
			}
		}
		
	}

	/**
	 * @return true if the file was deleted
	 */
	@Override
	public boolean deleteFile(String shareName, String folderPath, String filePath) throws FileCloudException {
		File parent = getFolder(shareName, folderPath) ;
		parent = inBase(new File(parent, filePath)) ;
		// File.delete returns false rather than throwing when the file is missing or is a
		// non-empty folder.
		return parent.delete() ;
	}

	@Override
	public boolean deleteShare(String shareName) throws FileCloudException {
		return true;
	}

	@Override
	public boolean createShare(String shareName) throws FileCloudException {
		
		File f = inBase(new File(basePath, shareName)) ;
		// An existing entry counts as success; mkdirs also creates any missing parent folders of
		// the share.
		if( f.exists() == false) {
			return f.mkdirs() ;
		}
		return true;
	}
}
