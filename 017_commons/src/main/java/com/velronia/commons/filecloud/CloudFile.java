package com.velronia.commons.filecloud;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A template which we can use for cloud file. The other methods can be filled in as and when needed.
 */
public class CloudFile extends File {

	private static final String THIS_METHOD_IS_NOT_SUPPORTED_FOR_CLOUD_FILE = "This method is not supported for CloudFile.";
	protected String fileShareName;
	protected FileCloudServiceProvider provider;
	protected RemoteFile remoteFile;
	
	/**
	 * Creates an instance that wraps the file on the cloud system. No file will actually be accessed or created
	 * on the client machine. 
	 * 
	 * @param provider Reference to the FileCloudServiceProvider. This is referenced later on for the actual implementation of methods.
	 * @param fileShareName Name of the file share where the file seats 
	 * @param remoteFile Reference to the remote file.
	 */
	public CloudFile( FileCloudServiceProvider provider, String fileShareName, RemoteFile remoteFile ) {
		// The File path is the remote relative path joined to the file name with a slash, for
		// example "docs" and "a.txt" give "docs/a.txt"; later path splitting depends on this.
		super( remoteFile.getRelativePath() + "/" + remoteFile.getFileName() );
		this.provider = provider;
		this.fileShareName = fileShareName;
		this.remoteFile = remoteFile;
	}
	
	/**
	 * The superclass constructor must run first, so the object is built and then rejected; this
	 * constructor and the three below always throw.
	 */
	public CloudFile( File theFile, String str ){ 
		super( theFile, str ); 
		throw new RuntimeException( THIS_METHOD_IS_NOT_SUPPORTED_FOR_CLOUD_FILE );
	}
	
	public CloudFile( String str ){ 
		super( str ); 
		throw new RuntimeException( THIS_METHOD_IS_NOT_SUPPORTED_FOR_CLOUD_FILE );
	}
	
	public CloudFile( String theFile, String str){ 
		super( theFile, str ); 
		throw new RuntimeException( THIS_METHOD_IS_NOT_SUPPORTED_FOR_CLOUD_FILE );
	}
	
	public CloudFile( URI uri ) {
		super( uri );
		throw new RuntimeException( THIS_METHOD_IS_NOT_SUPPORTED_FOR_CLOUD_FILE );
	}
	
	@Override
	public boolean canExecute() {
		return false;
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public boolean canWrite() {
		return true;
	}

	@Override
	public boolean createNewFile() {
		throw new RuntimeException( THIS_METHOD_IS_NOT_SUPPORTED_FOR_CLOUD_FILE );
	}
	
	/**
	 * Passes the parent part and the last part of this path separately; a provider error is logged
	 * and reported as false, as File.delete does.
	 */
	@Override
	public boolean delete() {
		try {
			return provider.deleteFile( fileShareName, getStartingPath( getPath() ), getJustName( getPath() ) );
		} catch (FileCloudException e) {
			LoggingFW.log( 40000, this, 
					"Unable to delete cloud file. Error: " + e.getMessage() );
			return false;
		}
	}

	@Override
	public void deleteOnExit() {
		throw new RuntimeException( THIS_METHOD_IS_NOT_SUPPORTED_FOR_CLOUD_FILE );
	}

	/**
	 * Equal only when both the share name and the path match; hashCode uses the path alone, which
	 * keeps equal objects with equal hash codes.
	 */
	@Override
	public boolean equals( Object obj ) {
		
		if ( obj instanceof CloudFile ){
			CloudFile other = (CloudFile) obj;
			if ( other.fileShareName.equals( this.fileShareName ) && other.getPath().equals( this.getPath() ) ){
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
		
	}

	@Override
	public File getAbsoluteFile() {
		return this; 
	}

	/**
	 * Returns the stored path unchanged, with no resolution against a working directory, matching
	 * isAbsolute returning false.
	 */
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
		return this.getAbsolutePath();
	}

	@Override
	public long getFreeSpace() {
		return 0;
	}

	/**
	 * Returns the last component produced by TGlob.getFileComponents, or an empty string for a
	 * null or empty path.
	 */
	protected String getJustName( String theFile ){
		String[] components;
		
		if ( theFile == null || theFile.isEmpty() ){
			return "";
		}
		components = TGlob.getFileComponents( theFile );
		return components[ components.length - 1 ];
	}
	
	@Override
	public String getName() {
		return getJustName( getPath() );
	}

	@Override
	public String getParent() {
		return getStartingPath( getPath() );
	}

	@Override
	public File getParentFile() {
		throw new RuntimeException( THIS_METHOD_IS_NOT_SUPPORTED_FOR_CLOUD_FILE );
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

	/**
	 * The hash code should be based on the full path of the file
	 */
	@Override
	public int hashCode() {
		return getPath().hashCode();
	}

	@Override
	public boolean isAbsolute() {
		return false;
	}

	/**
	 * Anything the RemoteFile does not report as a file is treated as a folder, so this is never
	 * true together with isFile.
	 */
	@Override
	public boolean isDirectory() {
		return !isFile();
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
		return this.list( null );
	}

	/**
	 * Lists the names of this folder's children as reported by the provider for this share and
	 * path; an empty folder gives an empty array.
	 */
	@Override
	public String[] list( FilenameFilter filter ) {
		try {
			List<RemoteFile> children = provider.getFolderContent( fileShareName, getPath() );
			List<RemoteFile> filtered = new ArrayList<RemoteFile>();
			
			if ( filter != null ){
				for ( RemoteFile remoteFile : children ){
					// The filter is called with a null directory, so a filter that reads its
					// directory argument must handle null.
					if ( filter.accept( (File)null, remoteFile.getFileName() ) ){
						filtered.add( remoteFile );
					}
				}
			}
			else {
				filtered = children;
			}
	
			// Now that we have built the filter list, we can now finally build the result
			String[] answer = new String[ filtered.size() ];
			for ( int i = 0; i < filtered.size(); i++ ){
				answer[ i ] = filtered.get( i ).getFileName();
			}
	
			return answer;
		} catch (FileCloudException e) {
			LoggingFW.log( 40000, this, 
				"Unable to fetch folder contents for " + getPath() + ". Error: " + e.getMessage() );
			// As with File.list, null means the listing failed; the provider error is only logged.
			return null;
		}
	}

	@Override
	public File[] listFiles() {
		return this.listFiles((FilenameFilter) null );
	}

	/**
	 * Implementing this method is not straightforward for the cloud because the RemoteFile is just an abstract entity.
	 */
	@Override
	public File[] listFiles( FileFilter filter ) {
		throw new RuntimeException( THIS_METHOD_IS_NOT_SUPPORTED_FOR_CLOUD_FILE );
	}

	/**
	 * This method lists files and folders at the top level only 
	 */
	@Override
	public File[] listFiles( FilenameFilter filter ) {
		
		try {
			List<RemoteFile> children = provider.getFolderContent( fileShareName, getPath() );
			List<RemoteFile> filtered = new ArrayList<RemoteFile>();
			
			// Build the filter list
			if ( filter != null ){
				for ( RemoteFile remoteFile : children ){
					if ( filter.accept( (File)null, remoteFile.getFileName() ) ){
						filtered.add( remoteFile );
					}
				}
			}
			else {
				filtered = children;
			}
	
			// Now that we have built the filter list, we can now finally build the result
			CloudFile[] answer = new CloudFile[ filtered.size() ];
			for ( int i = 0; i < filtered.size(); i++ ){
				answer[ i ] = new CloudFile( provider, fileShareName, filtered.get( i ) );
			}
	
			return answer;
		} catch (FileCloudException e) {
			LoggingFW.log( 40000, this, 
				"Unable to fetch folder contents for " + getPath() + ". Error: " + e.getMessage() );
			return null;
		}
	}

	@Override
	public boolean mkdir() {
		return false;
	}

	@Override
	public boolean mkdirs() {
		return false;
	}

	/**
	 * Only the name of dest is used, so the item is renamed inside its current parent folder and
	 * any folder in dest is ignored; dest must not be null.
	 */
	@Override
	public boolean renameTo( File dest ) {
		try {
			return provider.renameFile( fileShareName, getStartingPath( getPath() ), getJustName( getPath() ), 
				dest.getName() );
		} catch (FileCloudException e) {
			LoggingFW.log( 40000, this, "Unable to rename file on cloud. Error: " + e.getMessage() );
			return false;
		}
	}

	@Override
	public boolean setExecutable( boolean executable ) {
		return false;
	}

	@Override
	public boolean setExecutable( boolean executable, boolean ownerOnly ) {
		return false;
	}
	
	@Override
	public boolean setLastModified( long time ) {
		return false;
	}

	@Override
	public boolean setReadable( boolean readable ) {
		return false;
	}

	@Override
	public boolean setReadable( boolean readable, boolean ownerOnly ) {
		return false;
	}

	@Override
	public boolean setReadOnly() {
		return false;
	}

	@Override
	public boolean setWritable( boolean writable ) {
		return false;
	}

	@Override
	public boolean setWritable( boolean writable, boolean ownerOnly ) {
		return false;
	}

	@Override
	public Path toPath() {
		throw new RuntimeException( THIS_METHOD_IS_NOT_SUPPORTED_FOR_CLOUD_FILE );
	}

	@Override
	public URI toURI() {
		throw new RuntimeException( THIS_METHOD_IS_NOT_SUPPORTED_FOR_CLOUD_FILE );
	}

	@Override
	public URL toURL() {
		throw new RuntimeException( THIS_METHOD_IS_NOT_SUPPORTED_FOR_CLOUD_FILE );
	}

	/**
	 * Rejoins every component except the last with slashes, so components a, b and c.txt give
	 * "a/b"; a single-component path has no parent and gives an empty string.
	 */
	protected String getStartingPath( String theFile ){
		String[] components;
		
		if ( theFile == null || theFile.isEmpty() ){
			return "";
		}
		
		components = TGlob.getFileComponents( theFile );
		if ( components.length == 1 ){
			return "";
		}
		
		StringBuffer buffer = new StringBuffer();
		for ( int i = 0; i < components.length - 1; i++ ){
			if ( buffer.length() > 0 ){
				buffer.append( "/" );
			}
			buffer.append( components[ i ] );
		}
		
		return buffer.toString(); 
	}

}
