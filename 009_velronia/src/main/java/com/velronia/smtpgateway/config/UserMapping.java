package com.velronia.smtpgateway.config;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class UserMapping extends com.velronia.commons.util.xml.XmlConfig {

	private static UserMapping instance = null; 
	private Hashtable users = new Hashtable (11);
	private boolean enabled = false;
	
	/**
	 * Constructor - declared private to enforce singleton property
	 */
	private UserMapping() {
		loadUsers();
	}

	/**
	 * Add a new user to the list of users
	 * @param userName user id to be added.
	 * @return true, if succeeded. False, otherwise.
	 */
	public final boolean addUser (String userName, String password, StringBuffer retVal) {
		if ( userName==null || userName.trim().length() == 0 ) {
			retVal.append ("User id cannot be blank");
			return false;
		}

		// --- User names are always lowercase to make the search case insensitive
		userName = userName.toLowerCase();
		
		if ( users.containsKey(userName) == true ) {
			retVal.append ("User id already exists") ;
		}
		
		users.put (userName, password);
		return true;
	}

	/**
	 * returns the full path of the configuration file that contains all of the user names and passwords
	 * @return full path of the config file
	 */
	private static String getUsersFilePath () {
		return (StaticConfig.getInstance().getConfigFolder() + "users.xml");
	}

	/**
	 * returns the list of existing user names
	 * @return the list of existing user names
	 */
	public final List getUserNames () {
		List userNameList = new ArrayList();
		Enumeration keys = users.keys();
		while (keys.hasMoreElements()) {
			userNameList.add ((String) keys.nextElement() );
		}
		
		Collections.sort (userNameList);
		return userNameList;
	}
	
	public static UserMapping getInstance() {
		if (instance == null) {
			instance = new UserMapping();
		}
		return instance;
	}

	/**
	 * Load the user names and passwords provided by user in the configuration manager
	 */
	private boolean loadUsers() {
		// --- Check if config file exists
		if (new File (getUsersFilePath()).exists() == false ) {
			return false;
		}

		this.users = new Hashtable(11);

		// --- Read rules from XML file
		if (readConfigFile (getUsersFilePath()) == false)
			return false;

		this.enabled = getEmbeddedNodeValue ("enabled").equals ("true");
		
		try {
			Node allowedIPsNode;
			allowedIPsNode  = goDeepAndGetElementNode ("users", 2);

			Node userNode;
			NodeList userNodes = allowedIPsNode.getChildNodes();
			
			for (int intLcv=0; intLcv < userNodes.getLength(); intLcv++) {
				// --- Each element node represents a user with name, password and encrypted attributes
				userNode = userNodes.item(intLcv);
				if (userNode.getNodeType() != Node.ELEMENT_NODE)
					continue;

				Element userNodeTemp = (Element) userNode;
				
				if ( ( userNodeTemp.hasAttribute ("name") == true ) &&
						( userNodeTemp.hasAttribute ("password") == true ) &&
						( userNodeTemp.hasAttribute ("encrypted") == true ) ) {
					String userName = userNodeTemp.getAttribute ("name");
					String password = userNodeTemp.getAttribute ("password");
					boolean encrypted = userNodeTemp.getAttribute ("encrypted").equalsIgnoreCase ("true");
					
					if (encrypted) {
						password = TGlob.decryptPassword (password, 32);
					}
					
					users.put (userName, password);

				} else {
					LoggingFW.log (30000, this, "Incomplete parameter node found in XML. Will skip it");
					continue;
				}

				
			}
			
			return true;
		} catch (Exception ex) {
			LoggingFW.log (40000, this, ex.getMessage());
			return false;
		}
	}

	/**
	 * removes a particular user (String) from the list of users.
	 * @param userName user to be removed.
	 */
	public final boolean removeUser (String userName) {

		// --- User names are always lowercase to make the search case insensitive
		userName = userName.toLowerCase();

		if ( users.containsKey(userName) == true ) {
			users.remove (userName);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Store the user names and passwords 
	 */
	public final boolean saveUsers () {
		LoggingFW.log (10000, this, "About to a save profile. File name is "+ getUsersFilePath());
		
		Element elementData;

		// --- Create a new XML document
		// --------------------------------
		document = createNewDocument();

		// --- Create the root element (one and only)
		// ----------------------------------------
		Node rootElementNode = document.createElement ("userMapping");
		document.appendChild (rootElementNode);

		// -- enabled
		elementData = document.createElement ("enabled");
		elementData.appendChild (document.createTextNode ("" + this.enabled));
		rootElementNode.appendChild (extraPadding(1)); 
		rootElementNode.appendChild (elementData);
		
		// --- Users node
		Node usersNode = document.createElement ("users");
		rootElementNode.appendChild (extraPadding(1));
		rootElementNode.appendChild (usersNode);

		String userName;
		String encryptedUserName;
		Enumeration enumer = users.keys();
		
		while (enumer.hasMoreElements()) {
			userName = (String) enumer.nextElement();
			encryptedUserName = (String) users.get (userName);
			
			// --- user
			Element userNode = document.createElement ("user");
			userNode.setAttribute ("name", userName); 
			userNode.setAttribute ("password", TGlob.encryptPassword (encryptedUserName, 32)); 
			userNode.setAttribute ("encrypted", "true");

			usersNode.appendChild (extraPadding(2));
			usersNode.appendChild (userNode);
		}
		usersNode.appendChild (extraPadding(1));

		// --- Finally add padding at the end (i.e. before the rootElement closes)
		// --------------------------------------------------------------------
		rootElementNode.appendChild (extraPadding(0));


		// --- Save the document
		// ---------------------------------------------------------------------------------------------------------
		saveDocument (getUsersFilePath());
		return true;
	}

	/**
	 * Check the users name and password
	 * @param userName user id 
	 * @param password 
	 * @return true, if the user name and password is verified; false, otherwise.
	 */
	public final boolean checkPassword (String userName, String password) {

		// --- If authentication is disabled, permit everything
		if (this.enabled==false)
			return true;
		
		boolean exists;
		
		if ( userName==null || userName.trim().length() == 0 ) {
			return false; 
		}

		// --- User names are always lowercase to make the search case insensitive
		userName = userName.toLowerCase();

		String storedPassword = (String) users.get (userName);
		
		exists = ( storedPassword != null && storedPassword.equals (password) );
		
		return exists;
	}

	

}
