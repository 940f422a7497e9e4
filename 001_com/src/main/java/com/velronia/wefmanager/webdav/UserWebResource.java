package com.velronia.wefmanager.webdav;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FlaggedValue;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.TempFiles;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.webdav.FileWebResource;
import com.velronia.sradef.webdav.WebDavPermissions;
import com.velronia.wefmanager.recyclebin.RecycleBin;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserFolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.WebResourceRoot;

import unnamed.StringDecoder;

/**
 * WebDAV resource that maps a virtual path of the logged in user to the home
 * folder, a shared folder or a temporary root folder of the session.
 */
public class UserWebResource extends FileWebResource {

	/**
	 * This is the attribute used in the session to store a folder that is unique
	 * for the session.
	 */
	private final static String TEMP_ROOT_ATTRIBUTE = "TempFolderForWebdavRoot";

	/**
	 * Name of the virtual folder that provides access to the home folder
	 */
	private final static String HOME_FOLDER_NAME = "Home";

	/**
	 * Shared folder resolved from the virtual path.
	 */
	private FolderHolder sharedFolder;

	/** If true, we are accessing files under home */
	private boolean inHomeFolder;

	/**
	 * The user login name off the session
	 */
	protected String userLogin;

	private final static String LOG_TAG = "SynaManWebResource";

	public static String getDummyReadmeFilename() {
		return System.getProperty("dummy.readme.filename.for.mapped.drives", StringDecoder.decode(""));
	}

	public UserWebResource(HttpServletRequest request, WebResourceRoot loginCtx, String extraPath) throws VelroniaException {
		super(request, loginCtx, extraPath);
	}

	private File getOrCreateRootFolder() {
		File root = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		if (root.exists())
			return root;
		FileUtil.writeFile(root, StringDecoder.decode(""));
		return root;
	}

	/**
	 * Move files to recycle bin
	 */
	@Override
	public boolean delete() {
		String pkName;
		if (inHomeFolder)
			pkName = "SYNAMAN_USER_HOME";
		else {
			if (sharedFolder == null) {
				// No shared folder was resolved for this resource
				LoggingFW.log(40000, this, StringDecoder.decode("") + file);
				return false;
			}
			pkName = sharedFolder.getPkNameNeverNull();
		}
		FlaggedValue result = RecycleBin.getInstance().recycle(userLogin, pkName, file, true);
		if (result == null || result.getTotalFiles() <= 0)
			return false;
		return true;
	}

	/**
	 * Create a temporary root folder for the session, with a subfolder for the
	 * home folder and for each shared folder the user can access. The folder
	 * name is made of the current time and a random string.
	 */
	private File createSessionFolder(HttpServletRequest request, UserHolder userHolder) {
		File root = new File(TempFiles.getInstance().getTempFolder(), StringDecoder.decode(""));
		if (!root.exists())
			root.mkdirs();

		boolean removeEncryptedFolders = AppConfig.getInstance().getBooleanValue("atRestEncryption");

		File x = new File(root, System.currentTimeMillis() + "" + com.velronia.commons.util.FileUtil.randomString(5));

		List<UserFolder> folderMappings = userHolder.getFolderMappings();
		List<FolderHolder> publicFolders = UserManager.getInstance().getPublicFolders();

		if (!removeEncryptedFolders || !userHolder.isHfEncrypted())
			new File(x, HOME_FOLDER_NAME).mkdirs();

		for (Iterator<FolderHolder> i = publicFolders.iterator(); i.hasNext();) {
			FolderHolder fh = i.next();
			if (!removeEncryptedFolders || !fh.isEncrypted()) {
				File y = new File(x, fh.getSharedName());
				y.mkdirs();
			}
		}

		for (Iterator<UserFolder> i = folderMappings.iterator(); i.hasNext();) {
			UserFolder fm = i.next();
			FolderHolder fh = UserManager.getInstance().getFolderByName(fm.getSharedFolderNamePk());
			if (!removeEncryptedFolders || (fh != null && !fh.isEncrypted())) {
				File y = new File(x, fm.getSharedFolderName());
				y.mkdirs();
			}
		}

		writeReadme(x);

		/*
		 * Emit a log
		 */
		LoggingFW.log(20000, this, StringDecoder.decode("") + x);
		return x;
	}

	public static void deleteOldSessionFolders(final int numberDaysOld) {

		try {
			File root = new File(TempFiles.getInstance().getTempFolder(), StringDecoder.decode(""));
			if (!root.exists())
				return;
			final long cutoff = System.currentTimeMillis() - (86400 * 1000L * numberDaysOld);
			File[] todelete = root.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					try {
						long date = FileUtil.parseTimestamp(name);
						if (date < cutoff)
							return true;
					} catch (VelroniaException e) {
					}
					return false;
				}

			});

			for (int i = 0; i < todelete.length; i++) {
				if (todelete[i].isDirectory())
					FileUtils.deleteRecursively(todelete[i]);
			}
		} catch (Throwable t) {
			LoggingFW.log(30000, LOG_TAG, StringDecoder.decode(""));
		}
	}

	/**
	 * Writes the dummy readme file into the given folder, using the contents
	 * of the readme in the config folder when it exists.
	 */
	protected void writeReadme(File folder) {
		String readmeFilename = getDummyReadmeFilename();
		String contents = StringDecoder.decode("");

		File readme = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
		if (readme.exists())
			try {
				contents = FileUtil.readFile(readme);
			} catch (IOException e) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + readme + StringDecoder.decode("") + e.getMessage());
			}
		FileUtil.writeFile(new File(folder, readmeFilename), contents);
	}

	@Override
	protected void load(HttpServletRequest request, String virtualPath) throws VelroniaException {

		if (System.getProperty(StringDecoder.decode(""), "false").equals(StringDecoder.decode("")) && virtualPath.equals(StringDecoder.decode(""))) {
			// Matching user agents get a fixed root folder
			String userAgent = request.getHeader(StringDecoder.decode(""));
			if (userAgent != null && userAgent.toLowerCase().indexOf(StringDecoder.decode("")) >= 0) {
				baseFile = getOrCreateRootFolder();
				file = baseFile;
				return;
			}
		}


		userLogin = (String) request.getSession().getAttribute("");
		UserHolder lu = UserManager.getInstance().fetchUserByLogin(userLogin);

		// virtualPath is empty when the root folder is requested
		if (virtualPath == null || virtualPath.equals("") || virtualPath.trim().length() == 0) {
			/*
			 * Each session gets its own folder in the temp folder.
			 */
			File folder = (File) request.getSession().getAttribute(TEMP_ROOT_ATTRIBUTE);
			if (folder == null) {
				folder = createSessionFolder(request, lu);
				request.getSession().setAttribute(TEMP_ROOT_ATTRIBUTE, folder);
			}
			baseFile = folder.getAbsoluteFile();
			file = baseFile;
			return;
		}

		if (virtualPath.startsWith("")) {
			virtualPath = virtualPath.substring(1);
		}

		String tokens[] = FileUtil.splitPath(virtualPath);
		if (tokens[0].equals(HOME_FOLDER_NAME)) {
			// Going into home folder
			baseFile = lu.getHomeDirectory();
			inHomeFolder = true;
		} else if (tokens[0].equals(getDummyReadmeFilename())) {
			// This is the dummy file at the root folder
			File x = (File) request.getSession().getAttribute(TEMP_ROOT_ATTRIBUTE);
			baseFile = new File(x, getDummyReadmeFilename());
			file = baseFile;
			return;
		} else {
			sharedFolder = UserManager.getInstance().fetchFolderByPk(tokens[0], lu.getLogin());
			if (sharedFolder == null)
				throw new VelroniaException(StringDecoder.decode("") + lu.getLogin() + StringDecoder.decode("") + tokens[0], 20001);
			else
				baseFile = new File(sharedFolder.getPath());
		}

		// tokens[0] holds home or the
		// shared folder name.
		StringBuffer sb = new StringBuffer();
		for (int i = 1; i < tokens.length; i++) {
			if (i > 1)
				sb.append("");
			sb.append(tokens[i]);
		}
		file = new File(baseFile, sb.toString());

		Path basePath = baseFile.toPath().toAbsolutePath().normalize();
		Path targetPath = file.toPath().toAbsolutePath().normalize();
		if (!targetPath.startsWith(basePath))
			throw new VelroniaException("Path is outside of its folder: " + virtualPath, 20001);

		LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + virtualPath + StringDecoder.decode("") + baseFile + StringDecoder.decode("") + file);

	}

	public boolean hasPermission(HttpServletRequest request, String extraPath, WebDavPermissions.WebResPerm wrp) {
		if (inHomeFolder)
			return true;

		String userLogin = (String) request.getSession().getAttribute("");
		UserHolder lu = UserManager.getInstance().fetchUserByLogin(userLogin);

		if (sharedFolder == null)
			return false;

		if (sharedFolder.isPublicWrite()){
			return true;
		}
		return lu.isAllowed(sharedFolder.getPkName(), wrp);
	}

}
