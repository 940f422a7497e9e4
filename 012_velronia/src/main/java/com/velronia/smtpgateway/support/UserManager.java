/*
 * Keeps SMTP relay user ids and passwords in memory and persists them as users.xml in the config
 * folder. The singleton loads the file once, when it is created. addUser and removeUser change
 * only the in-memory table until saveUsers rewrites the whole file, encrypting each password. Ids
 * are lowercased on add, remove and authenticate, so lookups ignore case for ids stored through
 * addUser. authenticate accepts every caller when the relay configuration does not require
 * authentication.
 */
package com.velronia.smtpgateway.support;


import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.TGlob;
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

import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.smtpgateway.queue.RelayConfig;

public final class UserManager extends XmlConfig
{
	/**
	 * Passed as the logging source from authenticate.
	 */
	private static final 				Object 				logName = UserManager.class.getSimpleName();

	/**
	 * Maps user id to decrypted password; passwords are encrypted only in the file.
	 */
	private 				Hashtable 					users = new Hashtable(11);
	private boolean 									enabled = false;
	
	private static 			UserManager 				instance = null;

	public final boolean addUser(String strUserId, String password, StringBuffer errors)
	{
		if (strUserId == null || strUserId.trim().length() == 0)
		{
			if (errors != null)
				errors.append("User id cannot be blank");
			return false;
		}

		// For an existing id, a message is appended to errors, but the password is still replaced
		// and true is returned.
		strUserId = strUserId.toLowerCase();
		if (users.containsKey(strUserId))
		{
			if (errors != null)
				errors.append("User id already exists");
		}
		this.users.put(strUserId, password);
		return true;
	}
	
	private static String getUsersFilePath()
	{
		return StaticConfig.getInstance().getConfigFolder() + "users.xml";
	}
	
	public final List listUsers()
	{
		List list = new ArrayList();

		// Returns a sorted copy of the ids, so changing the list does not affect the table.
		for (Enumeration e = this.users.keys(); e.hasMoreElements(); )
			list.add((String)e.nextElement());

		Collections.sort(list); // Sort it
		return list;
	}
	
	public static UserManager getInstance()
	{
		if (instance == null)
			instance = new UserManager();
		return instance;
	}
	
	private UserManager()
	{
		loadUsers();
	}
	
	private boolean loadUsers()
	{
		// With no file, the table stays empty and the manager is still usable.
		if (!new File(getUsersFilePath()).exists())
			return false;
		
		users = new Hashtable(11);
		
		if (!readConfigFile(getUsersFilePath()))
			return false;
		
		try
		{
			Node node = goDeepAndGetElementNode("users", 2);
			NodeList childNodes = node.getChildNodes();
			Node child = null;
			for (int i = 0 ; i < childNodes.getLength(); i++)
			{
				// Open the sub node and enumerate through all of its values
				child = childNodes.item(i);
				// Skips non-element nodes such as the whitespace padding that saveUsers inserts.
				if (child.getNodeType() != Node.ELEMENT_NODE)
					continue;
				
				Element element = (Element)child;
				// Entries missing name, password or encrypted are logged and skipped. A parse or
				// decrypt failure ends the load early but keeps the entries already read.
				if (!element.hasAttribute("name") || !element.hasAttribute("password") || !element.hasAttribute("encrypted"))
				{
					LoggingFW.log(30000, this, "Incomplete parameter node found in XML. Will skip it");
					continue;
				}

				String strName = element.getAttribute("name");
				String strValue = element.getAttribute("password");
				// Only the value true, in any case, marks the password as encrypted; any other
				// value leaves it stored as written.
				boolean bEncrypted = element.getAttribute("encrypted").equalsIgnoreCase("true");
				if (bEncrypted)
					strValue = TGlob.decryptPassword(strValue, 32);
				users.put(strName, strValue);
			}
		}
		catch (Exception ex)
		{
			LoggingFW.log(40000, this, ex.getMessage());
			return false;
		}

		return true;
	}

	public final boolean removeUser(String strUserId)
	{
		// A null id throws NullPointerException here.
		strUserId = strUserId.toLowerCase();
		if (users.containsKey(strUserId))
		{
			users.remove(strUserId);
			return true;
		}
		return false;
	}

	public final boolean saveUsers()
	{
		LoggingFW.log(10000, this, "About to a save profile. File name is " + getUsersFilePath());
		
		// Builds a fresh DOM on each save, so the file holds exactly the current table.
		document = createNewDocument();
		Node root = this.document.createElement("userMapping");
		this.document.appendChild(root);

		Element element = document.createElement("enabled");
		element.setNodeValue(new StringBuilder("false").toString());
		root.appendChild(extraPadding(1));
		root.appendChild(element);
		
        Node childRoot = document.createElement("users");
        root.appendChild(extraPadding(1));
        root.appendChild(childRoot);

		// Hashtable key order is unspecified, so users are written in no particular order.
		for (Enumeration e = users.keys(); e.hasMoreElements(); )
		{
			String userId = (String)e.nextElement();
			String pwd = (String)users.get(userId);

			Element subNode = document.createElement("user");
			subNode.setAttribute("name", userId);
			subNode.setAttribute("password", TGlob.encryptPassword(pwd, 32));
			subNode.setAttribute("encrypted", "true");

			childRoot.appendChild(extraPadding(2));
			childRoot.appendChild(subNode);
		}

		childRoot.appendChild(extraPadding(1));
		root.appendChild(extraPadding(0));
		
		saveDocument(getUsersFilePath());

		return true;
	}
	

	public final boolean authenticate(String userId, String password)
	{
		if (!RelayConfig.getInstance().isRequireAuthentication())
		{
			LoggingFW.log(10000, UserManager.logName, "User authentication is not enabled.");
			return true; // User authentication is not required. So allow it
		}

		// Blank ids are refused. The password comparison is exact and case-sensitive, and a null
		// password never matches.
		if (userId == null || userId.trim().length() == 0)
			return false;

		userId = userId.toLowerCase();
		String correctPWD = (String)users.get(userId);
		if (correctPWD == null || !correctPWD.equals(password))
			return false;

		return true;
	}
}
