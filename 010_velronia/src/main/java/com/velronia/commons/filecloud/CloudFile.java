/*
 * Presents an entry held by a FileCloudServiceProvider as a java.io.File so that file-based code
 * can handle it. The File path is the remote file's relative path joined to its name with '/', and
 * name, parent, delete, rename and listing are derived from that path and sent to the provider
 * together with the share name. Type, size and modification time come from the wrapped RemoteFile.
 * Permission setters, mkdir and the space queries return fixed values, and a set of methods throw
 * RuntimeException. Provider failures are logged and become false or null.
 */
package com.velronia.commons.filecloud;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Instances of this class acts as files representing the files available in the
 * cloud. The CloudFile maintains an instance of the service provider and the
 * {@link RemoteFile} making up this CloudFile.
 * <BR>
 * <BR>Methods that are not supported for cloud files throw a {@link RuntimeException}.
 */
public class CloudFile extends File {

	private static final String THIS_METHOD_IS_NOT_SUPPORTED_FOR_CLOUD_FILE = "This method is not supported for CloudFile.";

	// The service provider
	protected FileCloudServiceProvider provider;

	// The share name
	protected String fileShareName ;
	
	// The remote file that is being wrapped by this CloudFile
	protected RemoteFile remoteFile ;
	
	/**
	 * This is the only constructor that yields an instance; for example, relative path "docs" and
	 * name "a.txt" give the path "docs/a.txt".
	 */
	public CloudFile(FileCloudServiceProvider aProvider, String aShareName, RemoteFile remoteFile){
		super(remoteFile.getRelativePath() + "/" + remoteFile.getFileName());
		provider = aProvider;
		fileShareName = aShareName;
		this.remoteFile = remoteFile ;
	}
	
	@Override
    public boolean canExecute() {
		return false;
    }

	@Override
    public boolean createNewFile() {
		throw new RuntimeException(THIS_METHOD_IS_NOT_SUPPORTED_FOR_CLOUD_FILE);
    }

	@Override
    public boolean delete() {
		try{
			// The path is split into its parent part and its last token, so "docs/a.txt" asks the
			// provider to delete "a.txt" in "docs" of this share.
			return provider.deleteFile(fileShareName, getStartingPath(getPath()), getJustName(getPath()));
		}catch(FileCloudException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
		}
		return false;
    }

	@Override
    public void deleteOnExit() {
		throw new RuntimeException(THIS_METHOD_IS_NOT_SUPPORTED_FOR_CLOUD_FILE);
    }

	/**
	 * Two cloud files are equal when share and path match; hashCode uses the path alone, which
	 * stays consistent because equal objects have equal paths.
	 */
	@Override
    public boolean equals(Object obj) {
		if(obj instanceof CloudFile == false) {
			return false;
		}
		CloudFile cf = (CloudFile)obj ; 
		
		if(!cf.fileShareName.equals(fileShareName)) {
			return false;
		}
		if(!cf.getPath().equals(getPath())) {
			return false ;
		}
		return true ;
    }

	/**
	 * The absolute and canonical forms are this object and its stored path, with no resolution
	 * against any file system.
	 */
	@Override
    public File getAbsoluteFile() {
	    return this ;
    }

	@Override
    public String getAbsolutePath() {
	    return getPath();
    }

	@Override
    public File getCanonicalFile() {
	    return getAbsoluteFile();
    }

	@Override
    public String getCanonicalPath() {
	    return getAbsolutePath();
    }

	@Override
    public long getFreeSpace() {
	    return 0;
    }

	/**
	 * Returns a path upto, but not including the last entity.
	 * @param aPath The full path
	 * @return Returns a path upto, but not including the last entity.
	 */
	protected String getStartingPath(String aPath){
		
		if(aPath == null || aPath.isEmpty()) {
			return "";
		}
		
		String[] paths = FileUtil.splitPath(aPath);
		if(paths.length == 1) {
			return "";
		}
		
		StringBuffer token = new StringBuffer() ;
		for(int i=0; i<paths.length - 1; i++) {
			if(token.length() > 0) {
				token.append("/");
			}
			token.append(paths[i]);
		}
		
	    return token.toString();
    }
	
	/**
	 * Returns the last token of the path.
	 * @param aPath The full path
	 * @return the last token of the path.
	 */
	protected String getJustName(String aPath) {
		
		if(aPath == null || aPath.isEmpty()) {
			return "";
		}

		String[] tokens = FileUtil.splitPath(aPath);
		return tokens[tokens.length - 1];
	}

	@Override
    public String getName() {
		return getJustName(getPath());
    }

	/**
	 * getParent returns the parent as a string computed from the path, while getParentFile throws.
	 */
	@Override
    public String getParent() {
		return getStartingPath(getPath());
    }

	@Override
    public File getParentFile() {
		throw new RuntimeException(THIS_METHOD_IS_NOT_SUPPORTED_FOR_CLOUD_FILE);
    }

	@Override
    public String getPath() {
	    return super.getPath();
    }

	@Override
    public long getTotalSpace() {
	    return 0;
    }

	@Override
    public long getUsableSpace() {
	    return 0;
    }

	@Override
    public int hashCode() {
	    return getPath().hashCode();
    }

	@Override
    public boolean isAbsolute() {
	    return false;
    }

	/**
	 * Anything the RemoteFile does not report as a file counts as a directory; existence is not
	 * checked.
	 */
	@Override
    public boolean isDirectory() {
		if(isFile()) {
	    	return false ;
	    }else {
	    	return true;
	    }
    }

	@Override
    public boolean isFile() {
	    return remoteFile.isFile();
    }

	@Override
    public boolean isHidden() {
	    return false;
    }

	@Override
    public long lastModified() {
	    return remoteFile.getLmd();
    }

	@Override
    public long length() {
	    return remoteFile.getFileSize();
    }

	@Override
    public String[] list() {
	    return list(null);
    }

	/**
	 * The filter receives null as its directory argument, so filters must decide on the name
	 * alone; a provider failure returns null, which differs from an empty array for an empty
	 * folder.
	 */
	@Override
    public String[] list(FilenameFilter filter) {
		
		try{
			List<RemoteFile> list = provider.getFolderContent(fileShareName, getPath());
			List<RemoteFile> filteredResults = new ArrayList<RemoteFile>();
			if(filter != null) {
				for(Iterator<RemoteFile> itr = list.iterator(); itr.hasNext() ; ){
					RemoteFile rf = itr.next();
					if(filter.accept(null, rf.getFileName())){
						filteredResults.add(rf);
					}
				}
			}else {
				filteredResults = list;
			}
			
			String[] out = new String[filteredResults.size()];
			
			for(int i=0; i<filteredResults.size(); ){
				// The index is incremented inside the subscript, so each pass fills one slot and
				// advances.
				out[i] = filteredResults.get(i++).getFileName() ;
			}
			
			return out;
		}catch(FileCloudException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + getPath() + StringDecoder.decode("") + ex.getMessage());
		}
	    return null;
    }

	@Override
    public File[] listFiles() {
	    // The cast picks the FilenameFilter overload; the FileFilter overload throws.
	    return listFiles((FilenameFilter)null);
    }

	@Override
    public File[] listFiles(FileFilter filter) {
		throw new RuntimeException(THIS_METHOD_IS_NOT_SUPPORTED_FOR_CLOUD_FILE);
    }

	@Override
    public File[] listFiles(FilenameFilter filter) {
		
		try{
			List<RemoteFile> list = provider.getFolderContent(fileShareName, getPath());
			List<RemoteFile> filteredResults = new ArrayList<RemoteFile>();
			if(filter != null) {
				for(Iterator<RemoteFile> itr = list.iterator(); itr.hasNext() ; ){
					RemoteFile rf = itr.next();
					if(filter.accept(null, rf.getFileName())){
						filteredResults.add(rf);
					}
				}
			}else {
				filteredResults = list;
			}
			
			CloudFile[] out = new CloudFile[filteredResults.size()];
			
			for(int i=0; i<filteredResults.size(); ){
				// Each child becomes a new CloudFile that shares this object's provider and share
				// name.
				out[i] = new CloudFile(provider, fileShareName, filteredResults.get(i++)) ;
			}
			
			return out;
		}catch(FileCloudException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + getPath() + StringDecoder.decode("") + ex.getMessage());
		}
	    return null;
    }

	@Override
    public boolean mkdir() {
	    return false;
    }

	@Override
    public boolean mkdirs() {
	    return false;
    }

	@Override
    public boolean renameTo(File aDest) {
		try{
			// Only the destination's name is used, so the entry is renamed in its current folder;
			// renaming "docs/a.txt" to a File "x/b.txt" sends "docs", "a.txt" and "b.txt".
			boolean status = provider.renameFile(fileShareName, getStartingPath(getPath()), getJustName(getPath()), aDest.getName()); ;
			return status;
		}catch(FileCloudException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
		}
	    return false;
    }

	@Override
    public boolean setExecutable(boolean executable) {
	    return false;
    }

	@Override
    public boolean setExecutable(boolean executable, boolean ownerOnly) {
	    return false;
    }

	@Override
    public boolean setLastModified(long time) {
	    return false;
    }

	@Override
    public boolean setReadOnly() {
	    return false;
    }

	@Override
    public boolean setReadable(boolean readable) {
	    return false;
    }

	@Override
    public boolean setReadable(boolean readable, boolean ownerOnly) {
	    return false;
    }

	@Override
    public boolean setWritable(boolean writable) {
	    return false;
    }

	@Override
    public boolean setWritable(boolean writable, boolean ownerOnly) {
	    return false;
    }

	@Override
    public Path toPath() {
		throw new RuntimeException(THIS_METHOD_IS_NOT_SUPPORTED_FOR_CLOUD_FILE);
    }

	@Override
    public URI toURI() {
		throw new RuntimeException(THIS_METHOD_IS_NOT_SUPPORTED_FOR_CLOUD_FILE);
    }

	@Override
    @Deprecated
    public URL toURL() {
		throw new RuntimeException(THIS_METHOD_IS_NOT_SUPPORTED_FOR_CLOUD_FILE);
    }

	/**
	 * Read and write access are reported as granted without asking the provider.
	 */
	@Override
    public boolean canRead() {
		return true;
    }

	@Override
    public boolean canWrite() {
	    return true;
    }

	/**
	 * These constructors let File build its path, then throw, so they never produce a usable
	 * instance.
	 */
	public CloudFile(File aFile, String aPath) {
		super(aFile, aPath);
		throw new RuntimeException(THIS_METHOD_IS_NOT_SUPPORTED_FOR_CLOUD_FILE);
	}

	public CloudFile(String aString, String aString2) {
		super(aString, aString2);
		throw new RuntimeException(THIS_METHOD_IS_NOT_SUPPORTED_FOR_CLOUD_FILE);
	}

	public CloudFile(String aString) {
		super(aString);
		throw new RuntimeException(THIS_METHOD_IS_NOT_SUPPORTED_FOR_CLOUD_FILE);
	}

	public CloudFile(URI aUri) {
		super(aUri);
		throw new RuntimeException(THIS_METHOD_IS_NOT_SUPPORTED_FOR_CLOUD_FILE);
	}
}
