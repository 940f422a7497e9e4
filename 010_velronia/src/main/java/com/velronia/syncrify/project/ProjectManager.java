/*
 * ProjectManager holds the single in-memory list of projects. It loads them through
 * ProjectConfigStore when the instance is first requested and writes them back, sorted by name, in
 * saveProjects. Lookups match logins and project names case-insensitively, and a project is
 * visible to a login only if that login is in its user list. resolveFile turns a project-relative
 * path into a file under the project's repository folder and refuses results outside it, while
 * createUserDirectories builds a temporary folder tree mirroring the projects a user can reach.
 */
package com.velronia.syncrify.project;

import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.backup.BackupScheduler;
import com.velronia.syncrify.bean.ProjectLogHolder;
import com.velronia.syncrify.bean.ProjectUserBean;
import com.velronia.syncrify.fileredirect.FileRedirectorHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

public class ProjectManager {
	
	/**
	 * Shared, mutable list that getProjects returns directly, so callers' changes affect every
	 * later lookup and save.
	 */
	private List<Project2> projects = new ArrayList<Project2>();
	private static final String EMPTY = "";
	private static ProjectManager instance = null;

	private ProjectManager() {
		loadProjects();
	}

	public void addLog(String projectName, String userName, String clientIP, String sessionId) {
		// A log is recorded only when userName belongs to the project; otherwise the call does
		// nothing.
		Project2 project = findProject(userName, projectName);
		if(project != null){
			project.addLogHolder(new ProjectLogHolder(sessionId, userName, clientIP));
		}
	}
	
	public List<Project2>getProjects(){
		return projects;
	}
	
	/** Retrieve a list of projects for a user */
	public List<ProjectAccess>getAccessibleProjects(String userName){
		List<ProjectAccess> accessibleProjects = new ArrayList<ProjectAccess>();

		for(Project2 project : projects){
			for(ProjectUserBean user : project.getUsers()){
				if(user.getLogin().equalsIgnoreCase(userName)){
					// Each entry carries the Base64-encoded value from getUserName as owner,
					// matching the Base64 decoding in ProjectAccess's line constructor.
					accessibleProjects.add(new ProjectAccess(project.getName(), user.isReadonly(), project.isEncrypted(), getUserName(true)));
				}
			}
		}
		return accessibleProjects;
	}
	
	public void reload() {
		loadProjects();
	}
	
	public String trimEnds(String x){
		if(x==null)
			return null;

		// Remove the leading character
		if(x.startsWith(EMPTY) || x.startsWith(StringDecoder.decode("")))
			x = x.substring(1);

		// Remove the trailing character
		if(x.endsWith(EMPTY) || x.endsWith(StringDecoder.decode("")))
			x = x.substring(0, x.length()-1);

		return x;
	}
	
	public boolean saveProjects(){
		// Sorting first makes the file order follow compareTo; the backup scheduler is refreshed
		// whether or not the write succeeded.
		Collections.sort(projects);
		boolean saved = new ProjectConfigStore().saveProjects(projects);
		BackupScheduler.getInstance().refresh();
		return saved;
	}
	
	public Project2 findProject(String login, String projectName){
		for(Project2 project : projects){
			for(ProjectUserBean user : project.getUsers()){
				if(user.getLogin().equalsIgnoreCase(login) && project.getName().equalsIgnoreCase(projectName))
					return project;
			}
		}
		return null;
	}
	
	private void loadProjects(){
		// Clearing here too means a missing config file yields an empty list rather than stale
		// entries, since the store returns without touching the list in that case.
		projects.clear();
		ProjectConfigStore store = new ProjectConfigStore();
		store.loadProjects(projects);
		Collections.sort(projects);
	}
		
	public void addProject(Project2 project){
		projects.add(project);
	}

	public static ProjectManager getInstance(){
		// Created lazily on the first call, which also loads the projects from the config file.
		if(instance == null)
			instance = new ProjectManager(); 
		return instance;
	}
	
	public File createUserDirectories(String userName){
		File resourcesDirectory = new File(TempFileManager.getInstance().getSystemTempDirectory(), StringDecoder.decode("")+userName); 
		File userDirectory = resourcesDirectory;
		// Any earlier tree for this user is deleted first, so the folders reflect current access
		// only; if mkdirs fails, no project folders are made but the path is still returned.
		FileUtils.deleteRecursively(resourcesDirectory);
		if(resourcesDirectory.mkdirs()){
			for(ProjectAccess project : getAccessibleProjects(userName)){	// Create a folder named after each project the user has access to.
				File projectUserRoot = new File(resourcesDirectory, project.getProjectName());
				projectUserRoot.mkdir();
			}
		}else{
			LoggingFW.log(40000, this, StringDecoder.decode("")+userDirectory);
		}
		return userDirectory;
	}
	
	/** Splits relativeFolder into the project name and the folder path below it. */
	public File resolveFolder(String login, String relativeFolder){
		String parts[] = FileUtil.splitPath(relativeFolder);
		StringBuffer sb = new StringBuffer();
		// x counts appended parts, so a separator goes before every part except the first: parts
		// [P, a, b] give project P and folder a, separator, b.
		for(int i=1, x=1; i<parts.length; i++){
			if(x++ > 1)
				sb.append(FileUtil.PATH_SEPARATOR);
			sb.append(parts[i]);
		}
		return resolveFile(login, parts[0], sb.toString());
	}
	
	/**
	 * This method does not check project/user file level permission, this has
	 * to be checked by the caller
	 * 
	 * @param login
	 *            user name
	 * @param filePath
	 *            project, folder path
	 * @param fileName
	 *            file name
	 * @return reference to the file if the mapping was successful. Null
	 *         otherwise
	 */
	public File resolveFile(String login, String filePath, String fileName) {
		String parts[] = FileUtil.splitPath(filePath);
		
		// When filePath holds more than the project name, move the rest in front of fileName
		if(parts!=null && parts.length > 1){
			String ofilePath = filePath;
			String ofileName = fileName;
			
			filePath = parts[0];
			StringBuffer sb = new StringBuffer();
			for(int i=1; i<parts.length; i++){
				if(parts[i].isEmpty()){
					continue;
				}
				if(sb.length() > 0)
					sb.append(FileUtil.PATH_SEPARATOR);
				sb.append(parts[i]);
			}
			
			if(fileName!=null && !fileName.isEmpty()){
				fileName = sb.toString() + FileUtil.PATH_SEPARATOR + fileName; 	
			}else{
				fileName = sb.toString();
			}
			
			if(LoggingFW.isDebugEnabled(EMPTY))
				LoggingFW.log(10000, this, StringDecoder.decode("")+ofilePath+StringDecoder.decode("")+filePath+StringDecoder.decode("")+ofileName+StringDecoder.decode("")+fileName);
		}
		

		filePath = trimEnds(filePath);
		Project2 project = findProject(login, filePath);
		if (project == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+filePath+StringDecoder.decode("")+login+StringDecoder.decode("")+fileName);
			return null;
		}

		File projectFolder = new File(project.getRepostoryPath(), filePath);
		File documentFile = new File(projectFolder, fileName);
		// Canonical paths resolve any ".." segments in fileName, so a file that climbs out of the
		// project folder yields null instead of a redirected file.
		if (!isWithinFolder(projectFolder, documentFile)) {
			return null;
		}
		return FileRedirectorHolder.getInstance().redirect(documentFile);
	}
	
	private boolean isWithinFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The trailing separator stops a sibling such as /repo/Prod/x from matching the folder
			// /repo/P; an IOException counts as outside.
			String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
			return filePath.equals(folderPath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	public List<String> getProjectUsers(String projectName){
		List<String> users = new ArrayList<String>();

		for(Project2 project : projects){
			// Every project whose name matches contributes its logins, so names that differ only
			// in case merge into one list.
			if(project.getName().equalsIgnoreCase(projectName)){
				for(ProjectUserBean user : project.getUsers()){
					users.add(user.getLogin());
				}
			}
		}

		return users;
	}
	
	public boolean isProjectEncrypted(String projectName){
		for(Project2 project : projects){
			if(project.getName().equalsIgnoreCase(projectName)){
				// The first matching project decides; an unknown name reports false.
				return project.isEncrypted();
			}
		}
		return false;
	}
	
	/**
	 * Retrieve the user name from a system property
	 * 
	 * @param reconstruct
	 *            boolean indicating if the name is returned Base64 encoded
	 * @return the user name, encoded if reconstruct is true
	 */
	public String getUserName(boolean reconstruct) {
		String userName = System.getProperty(EMPTY, EMPTY);

		if (!reconstruct)
			return userName;

		// getBytes uses the platform default charset before the Base64 encoding.
		return new String(Base64Codec.encode(userName.getBytes()));
	}
	
}
