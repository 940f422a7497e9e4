/*
 * ProjectConfigStore maps the project list to and from an XML file. A root element holds one
 * Project element per project, with name, repository path, encrypted flag and a Users element
 * whose User children carry login and readonly. saveProjects rebuilds the whole inherited document
 * from scratch and writes it, while loadProjects reads the file and fills a list the caller
 * supplies. Which file is used depends on a system property, so tests can use a separate file.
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

public class ProjectConfigStore extends XmlConfigFile {

	/**
	 * Test-mode switch checked by both getConfigFile and deleteTestConfig.
	 */
	static final String JUNIT_TEST_PROPERTY = "under.junit.testing.project";
	
	// Tags
	private static final String PROJECT_TAG 		= "Project";
	private static final String PROJECT_PATH_TAG 	= "ProjectPath";
	private static final String PROJECT_NAME_TAG 	= "ProjectName";
	private static final String USERS_TAG			= "Users";
	private static final String LOGIN_TAG 			= "login";
	private static final String ROOT_TAG 			= "SyncrifyProjects";
	private static final String READONLY_TAG		= "readonly";
	private static final String USER_TAG			= "User";
	private static final String ENCRYPTED_TAG		= "Encrypted";

	private File getConfigFile(){
		// The property is read with a "false" default and compared to a decoded constant to choose
		// which file name is used.
		if (System.getProperty(JUNIT_TEST_PROPERTY, "false").equals(StringDecoder.decode("")))
			return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
		else
			return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
	}
	
	public boolean saveProjects(List<Project2> projects){
		// Replacing document discards anything read earlier, so the saved file holds exactly the
		// projects passed in, in list order.
		document = createNewDocument();

		// Root element of the document
		Element rootElement = document.createElement(ROOT_TAG);
		document.appendChild(rootElement);
		
		for(Project2 project : projects){
			appendProject(rootElement, project);
		}
		
		return savePretty(getConfigFile());
	}


	private void loadUsers(Node parentNode, Project2 project){
		// A project without a Users element keeps its user list untouched.
		Node usersNode = goDeepAndGetElementNode(parentNode, USERS_TAG, 2);
		
		if (usersNode == null) {
			return;
		}

		NodeList children = usersNode.getChildNodes();
		for(int i=0; i<children.getLength(); i++){
			Node node = children.item(i);
			// Only element children become users, so whitespace text nodes left by pretty printing
			// are ignored.
			if(node.getNodeType() == Node.ELEMENT_NODE){
				ProjectUser user = new ProjectUser(
						getEmbeddedNodeValue(node, LOGIN_TAG), getEmbeddedNodeValue(node, READONLY_TAG).equals(StringDecoder.decode("")));
				project.getUsers().add(user);
			}
		}
	}
	
	public void loadProjects(List<Project2> projects){
		File configFile = getConfigFile();
		// A missing file returns before clearing and leaves the caller's list as it was; a file
		// that fails to read leaves it empty.
		if (!configFile.exists()){
			return;
		}

		projects.clear();
		if (!readConfigFile(configFile)) 
			return;

		Node rootElement = goDeepAndGetElementNode(document, ROOT_TAG, 2);
		if (rootElement == null) {
			return;
		}

		// Root node
		NodeList projectList = rootElement.getChildNodes();
		for(int i=0; i<projectList.getLength(); i++){
			Node projectNode = projectList.item(i);
			if(projectNode.getNodeType() == Node.ELEMENT_NODE){
				Project2 project = new Project2();
				project.setName(getEmbeddedNodeValue(projectNode, PROJECT_NAME_TAG));
				project.setRepostoryPath(getEmbeddedNodeValue(projectNode, PROJECT_PATH_TAG));
				// The three-argument lookup is given "false" for the case where Encrypted is
				// absent; the flag is set only on an exact match with the decoded constant.
				project.setEncrypted(getEmbeddedNodeValue(projectNode, ENCRYPTED_TAG, "false").equals(StringDecoder.decode("")));

				loadUsers(projectNode, project);
				projects.add(project);
			}
		}
	}
	
	/** use for testing only */
	void deleteTestConfig() {
		if (System.getProperty(JUNIT_TEST_PROPERTY, "false").equals(StringDecoder.decode("")))
			new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode("")).delete();
	}

	

	private Element appendUser(Element parent, ProjectUserBean user){
		Element userNode = document.createElement(USER_TAG);
		addElementWithValue(userNode, LOGIN_TAG, user.getLogin());
		// Booleans are written in their string form and read back in loadUsers by string
		// comparison.
		addElementWithValue(userNode, READONLY_TAG,""+user.isReadonly());
		parent.appendChild(userNode);
		return userNode;
	}
	
	private Element appendProject(Element parent, Project2 project){
		Element projectNode = document.createElement(PROJECT_TAG);
		addElementWithValue(projectNode, PROJECT_NAME_TAG, project.getName());
		addElementWithValue(projectNode, PROJECT_PATH_TAG, project.getRepostoryPath());
		addElementWithValue(projectNode, ENCRYPTED_TAG, ""+project.isEncrypted());

		Element usersNode = document.createElement(USERS_TAG);
		for(ProjectUserBean user : project.getUsers()){
			appendUser(usersNode, user);
		}
		projectNode  .appendChild(usersNode);
		parent.appendChild(projectNode);
		return projectNode;
	}
	
	
}
