package com.velronia.wefmanager.webaccess;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.DirectoryCleaner;
import com.velronia.commons.util.FileScanResult;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.webdav.FileWebResource;
import com.velronia.sradef.webdav.WebDavPermissions;
import com.velronia.wefmanager.recycler.RecycleBin;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserFolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.catalina.WebResourceRoot;

public class UserWebResource extends FileWebResource {

	private static final String logTag = "SynaManWebResource";

    private static final String TEMP_FOLDER_ATTR = "TempFolderForWebdavRoot";

	private boolean homeRequested;
    protected String login;

    private FolderHolder sharedFolder;

    private static final String HOME_FOLDER_NAME = "Home";


	/**
	 * Delete the folders under the temp folder whose name timestamp is older than <code>days</code>
	 *
	 * @param days If a folder is older than days, it will be removed
	 */
	public static void purgeOldFolders(final int days) {
		try {
			File tempRoot = new File(TempFileManager.getInstance().getBaseDirectory(), unnamed.I.d(""));
			if ( !tempRoot.exists() ) return;

			final long xDays   = System.currentTimeMillis() - ((long) 86400000 * days);
			final File[] files = tempRoot.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						try {
							long t = FileUtils.parseTimestamp(name);
							if (t < xDays) {
								return true;
							} else {
								return false;
							}
						} catch (VelroniaException e) {
							return false;
						}
					}
				});

			int size = files.length;
			for ( int i=0; i<size; i++) {
				File f = files[i];
				if ( f.isDirectory() ) {
					DirectoryCleaner.deleteDirectory(f);
				}
			}
		} catch(Throwable t) {
			LoggingFW.log(30000, logTag, unnamed.I.d(""));
		}
	}


	/**
	 * Create a folder under the temp folder, holding the user's top-level folders and a README file
	 * @param request
	 * @return File representing the temp folder
	 */
	private File createTempFolder(HttpServletRequest request, UserHolder user) {

		// Get temp folder under base directory. The base directory comes from
		// TempFileManager.getInstance().getBaseDirectory()
		File baseDirectory = new File(TempFileManager.getInstance().getBaseDirectory(), unnamed.I.d(""));
		if ( !baseDirectory.exists() ) {
			baseDirectory.mkdirs();
		}


		boolean ENCRYPT_AT_REST_ENABLED = AppConfig.getInstance().getBooleanValue("atRestEncryption");

		// Name the new folder after the current time
		String temp = System.currentTimeMillis() + "" + FileUtils.randomString(5);
        File tempFolder = new File(baseDirectory, temp);
        List<UserFolder> list = user.getFolderMappings();

        List<FolderHolder> publicFolders = UserManager.getInstance().getPublicFolders();
        //***********  Create Home folder
        if ( !ENCRYPT_AT_REST_ENABLED || !user.isHfEncrypted()) {
        	new File(tempFolder, HOME_FOLDER_NAME).mkdirs();
        }

        for ( FolderHolder f : publicFolders ) {
			// Don't offer if encryption at rest is enabled and folder is encrypted
        	if ( !ENCRYPT_AT_REST_ENABLED || !f.isEncrypted() ) {
				File mappedFolder = new File(tempFolder,  f.getSharedName() );
				mappedFolder.mkdirs();
			}
        }

		for(Iterator it = list.iterator(); it.hasNext(); ) {
			UserFolder mappedFolder = (UserFolder) it.next();
			FolderHolder f = UserManager.getInstance().getFolderByName(mappedFolder.getSharedFolderNamePk());
			if ( !ENCRYPT_AT_REST_ENABLED || (f != null && !f.isEncrypted() )) {
				new File(tempFolder, mappedFolder.getSharedFolderName()).mkdirs();
			}
		}


        // Create a README file
        writeReadme(tempFolder);

        LoggingFW.log(10000, logTag, unnamed.I.d("") + tempFolder);

        return tempFolder;
    }


	/**
	 * @return boolean
	 */
	@Override
	public boolean delete() {

		// The recycler receives the logged-in user, the folder key
		// ("SYNAMAN_USER_HOME" for the home folder) and the file to delete

		String folderPk = null;
		if ( homeRequested ) {
			folderPk = "SYNAMAN_USER_HOME";
		} else if ( sharedFolder == null ) { //  We are at Root level
			LoggingFW.log(40000, this, unnamed.I.d("") + this.file );
			return false;
		}  else  {
			folderPk = sharedFolder.getPkNameNeverNull();
		}

		FileScanResult result;
		if ( (result = RecycleBin.getInstance().recycle(login, folderPk, file, true)) == null
		|| result.getCount() <= 0 ) {
			return false;
		}

		return true;
	}


	/**
	 * Constructor
	 * @param request
	 * @param path
	 */
    public UserWebResource(HttpServletRequest request, WebResourceRoot root, String path)
    	throws VelroniaException {

		super(request, root, path);

	}


    /**
     * Checks whether the logged-in user may perform <code>perm</code> on <code>path</code>.
     * Creating, uploading, deleting and zipping are refused at the root and on its top-level entries.
     */
	public boolean checkPermission(HttpServletRequest request, String path, WebDavPermissions.WebResPerm perm) {

        UserManager manager = UserManager.getInstance();

        int endIx = 0;
        String[] pathTokens = FileUtils.splitPath(path);
        if ( pathTokens == null ) {
        	endIx = 0;
        } else {
        	endIx = pathTokens.length;
        }

		if ( (perm == WebDavPermissions.WebResPerm.allowDelete || perm == WebDavPermissions.WebResPerm.allowCreateFolder || perm == WebDavPermissions.WebResPerm.allowUpload || perm == WebDavPermissions.WebResPerm.allowZipUnzip) && endIx <= 1 ) {
			LoggingFW.log(10000, logTag, unnamed.I.d("") + path);
			return false;
		}

        // ***** ORDER OF THE FOLLOWING CODE IS IMPORTANT *****

		if (homeRequested) {
			return true;
		}

        HttpSession session = request.getSession();
        String login = (String) session.getAttribute("");


        UserHolder holder = manager.fetchUserByLogin(login);

		//  ************** Only authorized users can access shared projects
        if ( sharedFolder == null ){
        	return false;
        } else if ( sharedFolder.isPublicWrite() ) {
        	return true;
        } else {
        	boolean allowed = holder.isAllowed(sharedFolder.getPkName(), perm );
        	LoggingFW.log(10000, logTag, unnamed.I.d("") + allowed + unnamed.I.d("") + perm + unnamed.I.d("") + path);
        	return allowed;
        }
	}


    public static String getReadmeFileName() {
    	return System.getProperty("dummy.readme.filename.for.mapped.drives", unnamed.I.d(""));
    }

    private File getDefaultReadmeFile() {
    	File f = new File("config", unnamed.I.d(""));
    	if ( !f.exists() ) {
    		FileUtils.writeFile(f, unnamed.I.d(""));
    	}

    	return f;
    }

	/**
	 * Resolves the requested path to the user's home folder, a shared folder,
	 * the README file or the session's temp root folder.
	 * */
	@Override
	protected void load(HttpServletRequest request, String path)
		throws VelroniaException {

		// When enabled by a system property, matching requests for the root get the default readme file
		if (System.getProperty(unnamed.I.d(""), "false").equals(unnamed.I.d("")) && path.equals(unnamed.I.d(""))) {
			String userAgent = request.getHeader(unnamed.I.d(""));
			if (userAgent != null && userAgent.toLowerCase().indexOf(unnamed.I.d("")) >= 0 ) {
				baseFile = getDefaultReadmeFile();
				this.file = baseFile;
				return;
			}
		}

        HttpSession session = request.getSession();
        login = (String) session.getAttribute("");

        UserManager manager = UserManager.getInstance();
        UserHolder holder = manager.fetchUserByLogin(login);

		// If this is root
		if ( path == null || path.equals("") || path.trim().length() == 0) {
			File rootFolder = (File) session.getAttribute(TEMP_FOLDER_ATTR);
			if ( rootFolder == null ) {
				rootFolder = createTempFolder(request, holder);
				session.setAttribute(TEMP_FOLDER_ATTR, rootFolder);
			}
			baseFile = rootFolder.getAbsoluteFile();
			this.file = baseFile ;
			return;
		}

		if ( path.startsWith("") ) path = path.substring(1);


		String[] pathTokens = FileUtils.splitPath(path);


		if ( pathTokens[0].equals(HOME_FOLDER_NAME)){
			baseFile = holder.getHomeDirectory();
			homeRequested = true;
		} else {

			// If file with the dummy README name is being requested, then return the README file
			// from session with the name properly attached to it
			if ( pathTokens[0].equals(getReadmeFileName()) ) {
				File tempFolder = (File) session.getAttribute(TEMP_FOLDER_ATTR);
				baseFile = new File(tempFolder, getReadmeFileName());
				this.file = baseFile ;
				return;
			}

			// ********** pathTokens[0] is a shared folder

			 sharedFolder = manager.fetchFolderByPk(pathTokens[0], holder.getLogin());

			if ( sharedFolder == null )
				throw new VelroniaException(
					unnamed.I.d("") + holder.getLogin() + unnamed.I.d("") + pathTokens[0],
					20001);

			baseFile = new File(sharedFolder.getPath());
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 1, length = pathTokens.length; i < length; i++) {
			if (i > 1) {
				sb.append("");
			}

			sb.append(pathTokens[i]);
		}

		file = new File(baseFile, sb.toString() );
		if ( baseFile != null && !isWithinBase(baseFile, file) ) {
			throw new VelroniaException("Path is outside of the folder: " + path, 20001);
		}
		LoggingFW.log(10000, logTag, unnamed.I.d("") + path + unnamed.I.d("") + baseFile + unnamed.I.d("") + file);

	}


	private static boolean isWithinBase(File base, File target) {
		try {
			Path basePath = base.toPath().toAbsolutePath().normalize();
			Path targetPath = target.toPath().toAbsolutePath().normalize();
			return targetPath.startsWith(basePath);
		} catch (InvalidPathException e) {
			return false;
		}
	}


	protected void writeReadme(File destFolder) {

		String dummyREAMDFileName = UserWebResource.getReadmeFileName();
		String README_TEXT = unnamed.I.d("");

		// Use the readme text from the config folder, if present
		File customReadmeText = new File(StaticConfig.getInstance().getConfigFolder(), unnamed.I.d(""));
		if ( customReadmeText.exists() ) {
			try {
				README_TEXT = FileUtils.readFile(customReadmeText);
			} catch (IOException e) {
				LoggingFW.log(30000, this, unnamed.I.d("") + customReadmeText + unnamed.I.d("") + e.getMessage());
			}
		}


		FileUtils.writeFile(new File(destFolder, dummyREAMDFileName), README_TEXT);
	}


}
