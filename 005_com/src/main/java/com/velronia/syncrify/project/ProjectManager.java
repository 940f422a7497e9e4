/*
 * Keeps the in-memory project list, loaded from and saved to XML through ProjectXmlStore, and
 * answers membership, share and path questions for logins. A single instance is created lazily and
 * loads the list in its constructor. reload clears and reloads the list, and save sorts it by
 * name, writes it and then backs up core files. Many lookups go through findProject, which returns
 * a project only when the login is one of its users, so file resolution and log entries give
 * nothing for non-members. resolveFile turns a project name and relative path into a file and
 * refuses any path that normalizes to a place outside the project folder.
 */
package com.velronia.syncrify.project;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.Base64FileUtil;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.bean.ProjectLogHolder;
import com.velronia.syncrify.bean.ProjectUserBean;
import com.velronia.syncrify.backup.BackupManager;
import com.velronia.syncrify.backup.ConfigPathResolver;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

public class ProjectManager {

	private static final String EMPTY_STRING = "";
	private static ProjectManager instance = null;
	/**
	 * Live list shared by all callers; getProjects returns it directly, so changes made through it
	 * are what save writes.
	 */
	private List<Project2> projects = new ArrayList<Project2>();

	// ----------------------------------------------------------------------
	
	public List<String> getLoginsForProject(String projectName) {
		List<String> logins = new ArrayList<String>();
		for (Project2 p : projects) {
			// Every project whose name matches case-insensitively adds its logins, not just the
			// first match.
			if ( p.getName().equalsIgnoreCase(projectName) ) {
				for (ProjectUserBean pub : p.getUsers()) {
					logins.add(pub.getLogin());
				}
			} 
		}
		return logins;
	}

	// ----------------------------------------------------------------------
	public void addProject(Project2 project2) {
		projects.add(project2);		
	}
	// ----------------------------------------------------------------------
	public void reload() {
		loadProjects();
	}

	// ----------------------------------------------------------------------
	public List<Project2> getProjects() {
		return projects;
	}

	// ----------------------------------------------------------------------
	public String stripSeparators (String path) {
		if ( path == null ) return null ;
		
		// At most one character is removed from each end; a null path comes back as null.
		if ( path.startsWith("") || path.startsWith(StringDecoder.xorDecode("")) ) {
			path = path.substring(1);
		} 
		if ( path.endsWith("") || path.endsWith(StringDecoder.xorDecode("")) ) {
			path = path.substring(0, path.length() -1);
		} 
		return path;
	}
	// ----------------------------------------------------------------------
	public boolean isProjectEncrypted(String projectName) {	
		for (Project2 p : projects) {
			if ( p.getName().equalsIgnoreCase(projectName) ) {
				// The first project with a matching name decides the answer; no match counts as
				// not encrypted.
				return p.isEncrypted();
			} 			
		}
		return false;
	}


	// ----------------------------------------------------------------------
	public void addLogEntry(String projectName, String login, String hostname, String ipAddress) {		
		// findProject checks membership, so an entry for a login that is not a user of the project
		// is dropped without notice.
		Project2 p = findProject(login, projectName);
		if ( p != null ) {
			p.addLogHolder (new ProjectLogHolder(ipAddress, login, hostname));			
		}
	}
	// ----------------------------------------------------------------------
	public String readSystemProperty(boolean base64) {	
		String secret = System.getProperty(EMPTY_STRING, EMPTY_STRING);
		if ( ! base64 ) return secret;
		// The value is turned into bytes with the platform default charset and then
		// Base64-encoded; getSharesForUser passes this encoded form into each share.
		return new String(Base64FileUtil.encodeBase64(secret.getBytes()));
	}

	// ----------------------------------------------------------------------
	public File prepareUserFolder(String user) {
		File parentFolder = new File (TempFileManager.getInstance().getTempFolderLocation(), new StringBuilder().append(StringDecoder.xorDecode("")).append(user).toString()) ;
		// Earlier contents are wiped first, so the folder ends up holding only one empty subfolder
		// for each current share of the user.
		FileUtils.deleteRecursively(parentFolder);
		// If mkdirs fails, no subfolders are made and the failure is logged, but the folder path
		// is still returned.
		if ( parentFolder.mkdirs()) {
			for (ShareSpec spec : getSharesForUser(user)) {
				new File (parentFolder, spec.name).mkdir() ;
			}
		} else {
			LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.xorDecode("")).append(parentFolder).toString()) ;
		}
		return parentFolder;
	}
	// ----------------------------------------------------------------------
	public boolean save() {
		// Sort before saving
		Collections.sort(projects) ;
		
		ProjectXmlStore projectXmlStore = new ProjectXmlStore() ;
		// The backup below runs whether or not the write succeeded; only the result of the write
		// is returned.
		boolean saved = projectXmlStore.save(projects);
		
		BackupManager.getInstance().backupCoreFiles();
		
		return saved;		
	}

	// ----------------------------------------------------------------------
	private ProjectManager() {
		// Projects are loaded here once, when getInstance first creates the instance.
		loadProjects() ;
	}
	// ----------------------------------------------------------------------
	public File resolveFile(String loginName, String projectName, String path) {
		
		/*
		 * If projectName contains more than one folder, then correct it and adjust path.
		 * E.g. /Client/FooClient/foo1
		 * 
		 * In the above case, move FooClient and foo1 into path, and keep Client folder in projectName.
		 */ 
		String mProjectName, mPath;
		String[] chunks = CommonUtil.splitPath(projectName) ;
		// Example: if splitPath gives [Client, FooClient, foo1] and path is a.txt, the project
		// becomes Client and the path becomes FooClient, foo1 and a.txt joined by SEPARATOR. Empty
		// chunks after the first are skipped, and a null or empty path leaves only the joined
		// chunks.
		if ( chunks != null && chunks.length > 1 ) {
			int i ;
			StringBuffer sb = new StringBuffer();
			String oldPN = projectName;
			String oldPath = path;
			mProjectName = chunks[0];
			for (i=1; i<chunks.length; i++) {
				if ( ! chunks[i].isEmpty() ) {
					if ( sb.length() > 0 ) {
						sb.append(CommonUtil.SEPARATOR);
					}		
					sb.append(chunks[i]);
				}
			}
			if ( path != null && !path.isEmpty() ) {
				mPath = new StringBuilder().append(sb.toString()).append(CommonUtil.SEPARATOR).append(path).toString() ;
			} else {
				mPath = sb.toString();
			}
			if ( LoggingFW.isDebugEnabled(EMPTY_STRING)) {
				LoggingFW.log(10000, this, new StringBuilder().append(StringDecoder.xorDecode("")).append(oldPN).append(StringDecoder.xorDecode("")).append(mProjectName).append(StringDecoder.xorDecode("")).append(oldPath).append(StringDecoder.xorDecode("")).append(mPath).toString());
			}
			projectName = mProjectName;
			path = mPath;
		}
		
		// Stripping runs after the split, on the one remaining project name, and before the
		// membership lookup.
		projectName = stripSeparators(projectName);
		
		Project2 p = findProject(loginName, projectName);
		if ( p == null ) {
			LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.xorDecode("")).append(projectName).append(StringDecoder.xorDecode("")).append(loginName).append(StringDecoder.xorDecode("")).append(path).toString()) ;
			return null;
		}
		// The project's stored repository path is the base, and the project name forms the project
		// folder under it.
		File projectFolder = new File (p.getRepostoryPath(), projectName);
		File requestedFile = new File (projectFolder, path) ;
		// This check runs before ConfigPathResolver is applied, so a path that uses .. to leave
		// the project folder gets null.
		if ( !isInsideFolder(projectFolder, requestedFile) ) {
			LoggingFW.log(40000, this, new StringBuilder().append("Path is outside of project folder: ").append(path).toString()) ;
			return null;
		}
		return new File(ConfigPathResolver.getInstance().resolvePath(requestedFile.getPath(), ConfigPathResolver.FLAG_NONE));
	}
	// ----------------------------------------------------------------------
	private static boolean isInsideFolder(File folder, File file) {
		try {
			// normalize removes . and .. segments, and Path.startsWith compares whole name
			// elements, so /repo/proj2 does not count as inside /repo/proj; a path that cannot be
			// parsed counts as outside.
			Path base = folder.toPath().toAbsolutePath().normalize();
			return file.toPath().toAbsolutePath().normalize().startsWith(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	// ----------------------------------------------------------------------
	public static ProjectManager getInstance() {		
		// Created on the first call; later calls return the same instance with its loaded list.
		if ( instance == null ) {			
			instance = new ProjectManager();
		}
		return instance;
	}
	// ----------------------------------------------------------------------
	private void loadProjects() {
		// The list is cleared here as well because load returns early, without touching the list,
		// when the config file does not exist.
		projects.clear() ;
		ProjectXmlStore projectXmlStore = new ProjectXmlStore() ;
		projectXmlStore.load(projects);					
		Collections.sort(projects) ;
	}
	// ----------------------------------------------------------------------
	public Project2 findProject(String login, String projectName) {
		for (Project2 p : projects) {
			for (ProjectUserBean user : p.getUsers()) {
				// Both login and project name are compared case-insensitively; the first project
				// found in list order wins.
				if ( user.getLogin().equalsIgnoreCase(login) &&
						p.getName().equalsIgnoreCase(projectName)) {
					return p;
				}
			}
		}
		return null;
	}
	// ----------------------------------------------------------------------
	public File resolveFileByPath(String loginName, String path) {
		String[] chunks = CommonUtil.splitPath(path) ;
		StringBuffer sb = new StringBuffer();
		// Example: chunks [P, a, b] give project P and path a, SEPARATOR, b; with a single chunk
		// the path is empty.
		for (int i=1; i<chunks.length; i++){
			if ( i > 1 ) {
				sb.append(CommonUtil.SEPARATOR);
			}
			sb.append(chunks[i]);
		}
		return resolveFile(loginName, chunks[0], sb.toString());
	}
	// ----------------------------------------------------------------------
	public List<ShareSpec> getSharesForUser(String loginName) {
		List<ShareSpec> list = new ArrayList<ShareSpec>();
		for (Project2 p : projects) {
			for (ProjectUserBean user : p.getUsers()) {				
				if ( user.getLogin().equalsIgnoreCase(loginName)) {
					// One share is added for each membership, and every share gets the same Base64
					// secret.
					list.add(new ShareSpec(p.getName(), user.isReadonly(), p.isEncrypted(), readSystemProperty(true))) ;
				}
			}
		}
		return list;
	}
}
