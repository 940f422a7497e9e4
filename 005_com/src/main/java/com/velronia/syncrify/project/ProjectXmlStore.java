/*
 * Reads and writes the project list as an XML document: a root element holds one element per
 * project with its name, repository path, encrypted flag and a list of users, each user with a
 * login and readonly flag. save builds a new document from the given projects and writes it
 * pretty-printed. load parses the file back into Project2 and ProjectUser objects and adds them to
 * the caller's list. A testing system property switches both methods to another file name in the
 * same config folder.
 */
package com.velronia.syncrify.project;

import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.bean.ProjectUserBean;

import java.io.File;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class ProjectXmlStore extends XmlConfigFile {
	
    private static final String PROJECTS_TAG = "SyncrifyProjects";
    private static final String READONLY_TAG = "readonly";
    private static final String PROJECT_PATH_TAG = "ProjectPath";
    private static final String PROJECT_TAG = "Project";
    private static final String LOGIN_TAG = "login";
	/**
	 * Package-visible, unlike the other constants; both getConfigFile and deleteTestFile check it.
	 */
	static final String TESTING_PROPERTY = "under.junit.testing.project";
	private static final String PROJECT_NAME_TAG = "ProjectName";
	private static final String USERS_TAG = "Users";
	private static final String ENCRYPTED_TAG = "Encrypted" ;
	private static final String USER_TAG = "User";
		
	// ----------------------------------------------------------------------------------------------------
	void deleteTestFile() {		
		// The file is deleted only when the testing property matches; otherwise the method does
		// nothing.
		if ( System.getProperty(TESTING_PROPERTY, "false").equals(StringDecoder.xorDecode("")) ) {
			new File (StaticConfig.getInstance().getConfigFolder(), StringDecoder.xorDecode("")).delete() ;
		}
	}
	// ----------------------------------------------------------------------------------------------------
	public boolean save(List<Project2> projects) {
		// Each save starts from an empty document, so the file holds only the list passed in, in
		// the list's order.
		document = createNewDocument();		
		Element eConfig = document.createElement(PROJECTS_TAG);
		
		document.appendChild(eConfig);
		// --------------------------------------------------

		for (Project2 p : projects) {
			writeProject(eConfig, p) ;
		}
		
		return savePretty(getConfigFile()) ;
		
	}
	// ----------------------------------------------------------------------------------------------------
	private Element writeProject(Element parent, Project2 project) {
		Element eProject = document.createElement(PROJECT_TAG);		
		addElementWithValue(eProject, PROJECT_NAME_TAG, project.getName());
		addElementWithValue(eProject, PROJECT_PATH_TAG, project.getRepostoryPath());
		
		// Booleans are stored as their text form, and load reads them back by string comparison.
		addElementWithValue(eProject, ENCRYPTED_TAG, ""+project.isEncrypted());
		
		Element eUsers = document.createElement(USERS_TAG);
		for (ProjectUserBean user : project.getUsers()) {
			writeUser(eUsers, user) ;
		}
		eProject.appendChild(eUsers);
		parent.appendChild(eProject);
		return eProject;
	}
	// ----------------------------------------------------------------------------------------------------
	public void load(List<Project2> projects) {
		File configFile = getConfigFile();
		// A missing file leaves the caller's list as it was, not cleared.
		if ( !configFile.exists() ) return;
		
		projects.clear() ;
		
		// If parsing fails, the list stays empty because it was already cleared.
		if (!readConfigFile(configFile)) {
			return;
		}
		Node n = goDeepAndGetElementNode(document, PROJECTS_TAG, 2);
		if (n != null) {
			Node nn;
			NodeList nl = n.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				nn = nl.item(i);
				// Every element child of the root becomes a project, whatever its tag; text and
				// whitespace nodes are skipped.
				if (nn.getNodeType() == Node.ELEMENT_NODE) {
					Project2 project = new Project2() ;
					
					project.setName(getEmbeddedNodeValue(nn, PROJECT_NAME_TAG));
					project.setRepostoryPath(getEmbeddedNodeValue(nn, PROJECT_PATH_TAG));
					// A missing Encrypted element defaults to false before the comparison.
					project.setEncrypted( getEmbeddedNodeValue(nn, ENCRYPTED_TAG, "false").equals(StringDecoder.xorDecode("")));
					readUsers(nn, project) ;					
					projects.add(project) ;					
				}
			}
		}
	}
	// ----------------------------------------------------------------------------------------------------
	private File getConfigFile() {
		// Both branches use the same config folder; only the file name differs.
		if ( System.getProperty(TESTING_PROPERTY, "false").equals(StringDecoder.xorDecode("")) ) {
			return new File (StaticConfig.getInstance().getConfigFolder(), StringDecoder.xorDecode("")) ;
		} else {
			return new File (StaticConfig.getInstance().getConfigFolder(), StringDecoder.xorDecode(""));
		}
		
	}
	// ----------------------------------------------------------------------------------------------------
	private Element writeUser(Element parent, ProjectUserBean user) {
		Element eProject = document.createElement(USER_TAG);		
		addElementWithValue(eProject, LOGIN_TAG, user.getLogin());
		addElementWithValue(eProject, READONLY_TAG, ""+user.isReadonly());
		parent.appendChild(eProject);
		return eProject;
	}
	// ----------------------------------------------------------------------------------------------------
	private void readUsers(Node nn, Project2 project) {
		Node n = goDeepAndGetElementNode(nn, USERS_TAG, 2);		
		if ( n != null ) {
			Node nn2;
			NodeList nl = n.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				nn2 = nl.item(i);
				if ( nn2.getNodeType() == Node.ELEMENT_NODE ) {
					// Every element under Users is read as one user, with login and readonly taken
					// from its child elements.
					ProjectUser user = new ProjectUser(getEmbeddedNodeValue(nn2, LOGIN_TAG),
							getEmbeddedNodeValue(nn2, READONLY_TAG).equals(StringDecoder.xorDecode(""))) ;
					
					// Users are added to the list returned by getUsers, which the project holds.
					project.getUsers().add(user) ;
				}
			}
		}		
	}
}
