package com.velronia.wefmanager.webdav;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.ActiveId;
import com.velronia.util.FileChecksum;
import com.velronia.util.FileUtils;
import com.velronia.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.resources.AccessType;
import com.velronia.sradef.resources.ResourceBase;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.wefmanager.config.ConfigKeys;
import com.velronia.wefmanager.config.SettingKeys;
import com.velronia.wefmanager.files.FileEntry;
import com.velronia.wefmanager.files.FileInfo;
import com.velronia.wefmanager.files.FileLink;
import com.velronia.wefmanager.files.LicenseCatalog;
import com.velronia.wefmanager.recyclebin.RecycleBin;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.catalina.WebResourceRoot;

import unnamed.StringDecoder;

public class WebdavResource extends ResourceBase {
	
	@Override
	public boolean delete() {
		boolean result = false;
		
		// Set the key
		String key = null;
		if (homeSelected ){
			key = "SYNAMAN_USER_HOME"; 
		} else if ( currentFolder == null ) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + resolvedFile);
			return result;
		} else {
			key = currentFolder.resolveKey();
		}
		
		// Now recycle this entry
		ActiveId idBank = RecycleBin.getInstance().recycle(userId, key, resolvedFile, true );
		if( idBank != null && idBank.getCount()>0){
			result = true;
		}		
		return result;
	}


	private static final String TEMP_FOLDER_ATTR = "TempFolderForWebdavRoot";
	protected String userId;
	private static final String HOME_FOLDER = "Home";
	private static final String SERVICE_NAME = "SynaManWebResource"; 
	
	// If home folder, then should be allowed to access based on user authorization
	private boolean homeSelected;

	private FileInfo currentFolder;
	
	
	public WebdavResource( HttpServletRequest request, WebResourceRoot root, String path) throws ErrorCodeException {
		super( request, root, path );
	}
	
	protected void writeReadme( File activeDir ){
		// Find the name of the dummy file
		final String name = getReadmeFileName();
		
		// Get the content to be placed inside the dummy file
		String content = StringDecoder.decode("");
		File file = new File( ServerConfig.getInstance().getHomeDirectoryPath(), StringDecoder.decode("") );
		if( file.exists() ){
			try {
				content = FileUtils.readText( file );
			} catch (IOException e) {
				LoggingFW.log( 30000, this, new StringBuilder(StringDecoder.decode("")).append(file).append(StringDecoder.decode("")).append(e.getMessage()).toString());
			}
		}
		
		// Now write the file
		FileUtils.writeFile( new File( activeDir, name), content );
	}
	
	private File createTempFolder(HttpServletRequest request, FileEntry entry) {
		
		// Create main temp folder
		File tmpdir = new File( TempFileManager.getInstance().getDirectory(), StringDecoder.decode(""));
		if( ! tmpdir.exists() ){
			tmpdir.mkdirs();
		}
		
		// What type of environment are we in?
		boolean isAtRestEncryptionEnable = SettingsRegistry.getInstance().getBoolean( ConfigKeys.atRestEncryptionKey );
		
		// Create specific directory for this user
		// 1. Get the name of the folder
		// 2. Create folders
		File activeDir = new File(tmpdir,  System.currentTimeMillis() + "" + FileUtils.randomString(5) );
		List<FileLink> links = entry.getLinks();
		List<FileInfo> folders = LicenseCatalog.getInstance().getFolders();
		
		// Create Home folder, unless at-rest encryption is enabled and isHomeVisible() is set
		if( ! isAtRestEncryptionEnable || ! entry.isHomeVisible() ){
			File homeFolder = new File( activeDir, HOME_FOLDER );
			homeFolder.mkdirs();
		}
		
		// Enumerate all the folders
		for( FileInfo finfo : folders ){
			// With at-rest encryption, skip folders flagged by isDirectory()
			if( isAtRestEncryptionEnable && finfo.isDirectory() ){
				continue;
			}
			File folderName = new File( activeDir, finfo.getName() );
			folderName.mkdirs();
		}
		
		// Enumerate all the links
		for( FileLink link : links ){
			
			
			// With at-rest encryption, show the link only for a known folder not flagged by isDirectory()
			FileInfo finfo = LicenseCatalog.getInstance().findFolderByKey( link.getName() ); 
			if( isAtRestEncryptionEnable && ( finfo == null || finfo.isDirectory() ) ){
				continue;
			}
			
			File folderName = new File( activeDir, link.getFolderName() );
			folderName.mkdirs();
		}
		
		// Now write a readme file 
		writeReadme( activeDir );
		LoggingFW.log( 20000, this, new StringBuilder(StringDecoder.decode("")).append(activeDir).toString());
		return activeDir;
	}

	@Override
	protected void resolveWebPath(HttpServletRequest request, String path) throws ErrorCodeException {
		// Special case at the root: serve a default file for matching requests when configured
		boolean serveStatusOnRootFolder = System.getProperty(StringDecoder.decode(""), "false").equals(StringDecoder.decode(""));
		String lockToken;
				
		if( serveStatusOnRootFolder && path.equals(StringDecoder.decode("")) && ( lockToken = request.getHeader(StringDecoder.decode("")) ) != null && lockToken.toLowerCase().indexOf(StringDecoder.decode("")) >= 0 ) {
			baseDir = createDefaultFile();
			resolvedFile= baseDir;
			return;
		} 
		
		// Get the user id
		HttpSession session = request.getSession();
		userId = (String) session.getAttribute( "" );
		FileEntry entry = LicenseCatalog.getInstance().getEntry(userId);
		
		
		if( path == null || path.equals( "" ) || path.trim().length() == 0) {
			// On tree root: baseDir and resolvedFile are the temp folder specific to this user session
			File tempFolder = (File) request.getSession().getAttribute( TEMP_FOLDER_ATTR );
			if( tempFolder == null ){
				tempFolder = createTempFolder(request, entry);
				request.getSession().setAttribute(TEMP_FOLDER_ATTR, tempFolder );
			}
			baseDir = tempFolder.getAbsoluteFile();
			resolvedFile = baseDir;
			return;
		}  

		
		// Adjust the path name. Strip out the initial separator, if there
		if(path.startsWith("")){
			path = path.substring(1);
		}
		
		// Home is a special case
		String[] p = FileUtils.splitPath(path);
		
		// Resolve the base directory
		if (p[0].equals(HOME_FOLDER)) {
			baseDir = entry.getHomeDir();
			homeSelected = true;
		} else {
			if (p[0].equals( WebdavResource.getReadmeFileName()) ) {
				File tempFolder = (File) request.getSession().getAttribute( TEMP_FOLDER_ATTR );
				resolvedFile= new File( tempFolder, WebdavResource.getReadmeFileName() );
				baseDir = resolvedFile;
				return;
			}
			
			// Find the folder for the first element of the path
			currentFolder = LicenseCatalog.getInstance().findFolder(p[0], entry.getUserName() );
			if( currentFolder == null ){
				throw new ErrorCodeException(new StringBuilder(StringDecoder.decode("")).append(entry.getUserName()).append(StringDecoder.decode("")).append(p[0]).toString(), 20001);
			}
			baseDir = new File(currentFolder.getRoot());
		}

		// Create the path, starting from the first element
		StringBuffer sb = new StringBuffer();
		for (int j = 1; j < p.length; j++){
			if (j > 1){
				sb.append("");
			}
			sb.append(p[j]);
		}
		
		// Now the file, relative to baseDir is		
		resolvedFile = new File(baseDir, sb.toString());
		if( ! isWithin( baseDir, resolvedFile ) ){
			throw new ErrorCodeException(new StringBuilder("Path is outside of the folder: ").append(path).toString(), 20001);
		}
		LoggingFW.log(10000, SERVICE_NAME,
				new StringBuilder(StringDecoder.decode("")).append(path).append(
						StringDecoder.decode("")).append(baseDir).append(
						StringDecoder.decode("")).append(resolvedFile).toString());

	}
	
	private static boolean isWithin( File base, File file ){
		Path basePath = base.toPath().toAbsolutePath().normalize();
		Path filePath = file.toPath().toAbsolutePath().normalize();
		return filePath.startsWith( basePath );
	}
	
	public boolean canAccess(HttpServletRequest request, String path, AccessType accessType) {
		// Check to make sure the access is appropriate.
		boolean canAccess = false;
		if( homeSelected ){
			canAccess = true;
		} else {
			String userId = (String) request.getSession().getAttribute( "" );
			FileEntry entry = LicenseCatalog.getInstance().getEntry(userId);
			if( currentFolder == null ){
				canAccess = false;
			} else if( currentFolder.isWritable() ){
				canAccess = true;
			} else {
				canAccess = entry.checkAccess( currentFolder.getKey(), accessType );
			}
		}
		return canAccess;
	}
	/**
	 * Returns the default file, writing it first if it does not exist yet.
	 * @return
	 */
	private File createDefaultFile(){
		File dummyFile = new File( StringDecoder.decode(""), StringDecoder.decode("") );
		if( dummyFile.exists() ){
			return dummyFile;
		}
		
		FileUtils.writeFile(dummyFile, StringDecoder.decode(""));
		return dummyFile;
	}
	
	/**
	 * This is a cleanup method for the webdav tree
	 * 
	 * @param numDays
	 */
	public static void purgeOldFiles( final int numDays ){
		try{
			File rootDir = new File( TempFileManager.getInstance().getDirectory(), StringDecoder.decode(""));
			if( !rootDir.exists() ){
				return;
			}
			final long cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000 * numDays;
			File[] files = rootDir.listFiles( new FilenameFilter(){
				@Override
				public boolean accept(File dir, String name) {
					try {
						if( FileUtils.parseTimestamp(name) >= cutoff) return false;
						return true;
					} catch (ErrorCodeException e) {
						return false;
					}
				}});
			
			// Iterate and delete the files
			for( File file : files ){
				if( file.isDirectory() ){
					FileChecksum.deleteRecursively( file );
				}
			}
		} catch ( Throwable t ){
			LoggingFW.log( 30000, SERVICE_NAME, StringDecoder.decode(""));
		}
	}
	public static String getReadmeFileName(){
		return System.getProperty(SettingKeys.dummyReadmeFilenameKey, StringDecoder.decode(""));
	}
}
