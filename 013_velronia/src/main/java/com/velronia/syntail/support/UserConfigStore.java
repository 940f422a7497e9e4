/*
 * In-memory registry of users and file bundles backed by UserMappings.xml in the config folder.
 * The singleton loads that file once when first created, first calling restoreLastBackup on it,
 * then rebuilding bundles and then users, whose folder links are resolved by key against the
 * bundles already loaded. The save, find and delete methods change only the two lists and never
 * touch the disk; saveConfig rebuilds the whole XML document from the lists and stores it with a
 * backup. New bundles get keys from the FolderKey sequence of the key generator.
 */
package com.velronia.syntail.support;

import com.velronia.commons.util.KeyGenerator;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syntail.bean.FileBundleHolder;
import com.velronia.syntail.bean.UserHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A configuration store which stores a set of users and file bundles. Each user can be
 * associated with file bundles.
 * 
 */
public final class UserConfigStore extends com.velronia.commons.util.config.ConfigurationAdapter {

	private static UserConfigStore instance = null;
	/**
	 * Raw lists of UserHolder and FileBundleHolder objects; users hold references to the same
	 * bundle objects kept in fileBundles, so a bundle edited in place is seen through every user
	 * linked to it.
	 */
	private List users = new ArrayList();
	private List fileBundles = new ArrayList();
	
	public static UserConfigStore getInstance(){
		if( instance == null){
			instance = new UserConfigStore();
		}
		return instance;
	}
	
	private UserConfigStore(){
		loadConfig();
	}

	
	/**
	 * A key of zero or below marks a new bundle: it gets the next FolderKey, the key generator is
	 * saved at once, and the caller's object is stored. An existing key copies the fields into the
	 * stored object instead, so user links keep pointing at it; an unknown key is logged and the
	 * caller's object is added with that key.
	 */
	public final void saveFileBundle( FileBundleHolder fileBundle){
		
		if( fileBundle.getPkNumber() <= 0){
			fileBundle.setPkNumber( KeyGenerator.getInstance().nextKey( "FolderKey"));
			KeyGenerator.getInstance().save();
			fileBundles.add( fileBundle);
			
		} else {
			// This is modifying an existing file bundle
			FileBundleHolder temp = findFileBundle( fileBundle.getPkNumber());
			if( temp != null){
				temp.copy( fileBundle);
			} else {
				LoggingFW.log( 30000, this, "Wanted to modify a file bundle with PK " + fileBundle.getPkNumber() + ", but unable to find it. Adding a new one.");
				fileBundles.add( fileBundle);
			}
		}
	}
	
	/**
	 * Users are matched by email ignoring case through findUser with no password; a match is
	 * updated in place with copy( u, false), otherwise the caller's object is appended.
	 */
	public final void saveUser( UserHolder u){
		UserHolder temp = findUser( u.getEmail(), null);
		if( temp != null){
			temp.copy( u, false);
		} else {
			users.add( u);
		}
	}
	
	public final FileBundleHolder findFileBundle( long pkNum){
		for (int i = 0; i < fileBundles.size(); i++) {
			if( ((FileBundleHolder)fileBundles.get( i)).getPkNumber() == pkNum){
				return ((FileBundleHolder)fileBundles.get( i));
			}
		}
		return null;
	}
	
	/**
	 * Returns the first user whose email matches ignoring case. With a non-empty password the
	 * stored password must match exactly, else null is returned without searching further; a null
	 * or empty password skips the check, so findUser( email, null) looks up by email alone. A null
	 * email matches nothing, since equalsIgnoreCase(null) is false.
	 */
	public final UserHolder findUser( String email, String password){
		for (int i = 0; i < users.size(); i++) {
			if( ((UserHolder)users.get( i)).getEmail().equalsIgnoreCase( email)){
				
				if( password != null && password.length() > 0 ){
					if( ((UserHolder)users.get( i)).getPassword().equals( password)){
						return (UserHolder)users.get( i);
					} else {
						return null;
					}
				}
				
				return (UserHolder)users.get( i);
			}
		}
		return null;
	}
	
	/**
	 * Returns the live list, not a copy, so callers' changes go straight into the store and are
	 * written by the next saveConfig; getUsers works the same way.
	 */
	public final List getFileBundles(){
		return fileBundles;
	}

	private static String getUserConfigFile(){ return StaticConfig.getInstance().getConfigFolder() + "UserMappings.xml"; }
		
	public final List getUsers(){ return users; }
	
	/**
	 * Returns false when the file is absent, unreadable or parsing throws, and the lists keep
	 * whatever was added before the failure. Bundles must load before users, because user folder
	 * links are looked up in fileBundles.
	 */
	private boolean loadConfig(){ 

		restoreLastBackup( getUserConfigFile());
		
		if( new File( getUserConfigFile()).exists() == false){
			return false;
		}
		
		if( readConfigFile( getUserConfigFile()) == false){
			return false;
		}
		
		try {
			Node n = goDeepAndGetElementNode( "sharedFolders", 2);			
	  		
			if( n != null){
				
	       		FileBundleHolder uh;
	       		Node currentNode = null;
				NodeList nodeList = n.getChildNodes();
				for ( int i = 0; i < nodeList.getLength(); i++) {
					currentNode = nodeList.item( i);
					if( currentNode.getNodeType() == Node.ELEMENT_NODE){

						uh = new FileBundleHolder();
						
						uh.setFriendlyName( getEmbeddedNodeValue( currentNode, "friendlyName"));						
						uh.setPath( getEmbeddedNodeValue( currentNode, "path"));
						uh.setMaxSizeThreshold( getEmbeddedNodeValue( currentNode, "maxSize"));
						uh.setMaxTimeThreshold( getEmbeddedNodeValue( currentNode, "maxTime"));
						uh.setPkNumber( getEmbeddedNodeValueLong( currentNode, "pkNumber", 0));					
						uh.setValid( true);						
						// Bundles without a positive pkNumber, including those lacking the tag,
						// which defaults to 0, are dropped, since links and findFileBundle work by
						// key.
						if( uh.getPkNumber() > 0){
							fileBundles.add( uh);
						}
					}
				}
			}

			n = goDeepAndGetElementNode( "users", 2);			
	  		
			if( n != null){
				
	       		UserHolder uh;
	       		Node currentNode = null;
				NodeList nodeList = n.getChildNodes();				
				Element element = null;

				for ( int i = 0; i < nodeList.getLength(); i++) {
					currentNode = nodeList.item( i);
					if( currentNode.getNodeType() == Node.ELEMENT_NODE){

						String email = getEmbeddedNodeValue( currentNode, "email");
						// Entries with a blank email are skipped entirely, along with their folder
						// links.
						if( email.trim().length() == 0) { continue; }
						
						uh = new UserHolder();
						
						uh.setEmail( email);
						uh.setFullName(	getEmbeddedNodeValue( currentNode, "fullName"));
						uh.setPassword(	getEmbeddedNodeValue( currentNode, "password"));
						
						Node assocFldrNode = goDeepAndGetElementNode( currentNode, "userFolders", 2);
		
						// Load up the associations as well
						if( assocFldrNode != null){
							NodeList folderNodes = assocFldrNode.getChildNodes();
							for( int j = 0; j < folderNodes.getLength(); j++) {
							    if( folderNodes.item( j).getNodeType() != Node.ELEMENT_NODE){ continue;}
							    
						        element = (Element)folderNodes.item( j);		        						        

						        // A link whose key names no loaded bundle is ignored; a pkNumber
						        // attribute that is missing (getAttribute gives an empty string)
						        // or not numeric makes parseLong throw, which ends the whole load
						        // through the catch below.
						        FileBundleHolder bundle = findFileBundle( Long.parseLong( element.getAttribute( "pkNumber")));
						        if( bundle != null){
						        	uh.getAssociatedFolders().add( bundle);
						        }
						    }
						}
						
						users.add( uh);
					}
				}
			}
	        
			return true;
			
		} catch( Exception e) {
			LoggingFW.log( 40000, this, e.getMessage());
			return false;
		}
	}
	
	
	/**
	 * Removes the bundle from the list, then strips links with the same key from each user's
	 * associated folders; returns whether the list held it.
	 */
	public final boolean deleteFileBundle( long pkNum){
		
		boolean deleted = false;
		
		for (int i = 0; i < fileBundles.size(); i++) {
			if( ((FileBundleHolder)fileBundles.get( i)).getPkNumber() == pkNum){
				fileBundles.remove( i);
				deleted = true;
			}
		}
		
		// Now delete the association
		for (int i = 0; i < users.size(); i++) {
			for (int j = 0; j < ((UserHolder)users.get( i)).getAssociatedFolders().size(); j++){
				if( ((FileBundleHolder)((UserHolder)users.get( i)).getAssociatedFolders().get( j)).getPkNumber() == pkNum){
					((UserHolder)users.get( i)).getAssociatedFolders().remove( j);
				}
			}
		}
		
		return deleted;
	}
	
	/**
	 * Only the first user whose email matches ignoring case is removed; bundles linked to that
	 * user stay in the store.
	 */
	public final boolean deleteUser( String email){
		
		for (int i = 0; i < users.size(); i++) {
			if( ((UserHolder)users.get( i)).getEmail().equalsIgnoreCase( email)){
				users.remove( i);
				return true;				
			}
		}
		return false;
	}
	
	/**
	 * Rebuilds the inherited document from scratch on every call, with a Configuration root
	 * holding sharedFolders and then users, and returns true.
	 */
	public synchronized final boolean saveConfig() { 		

		LoggingFW.log( 10000, this, "About to a save user config file. File name is " + getUserConfigFile());
	
		document = this.createNewDocument();
				
		Element node = document.createElement( "Configuration");
		document.appendChild( node);
		
		Element sharedFolders = document.createElement( "sharedFolders");
		
		for (int i = 0; i < fileBundles.size(); i++) {
			
			Element fBundle = document.createElement( "sharedFolder");
			
			// Invalid bundles and bundles with a null or blank friendly name are left out of the
			// file, though they stay in the in-memory list.
			if( (((FileBundleHolder)fileBundles.get( i)).isValid() == false) ||
				(((FileBundleHolder)fileBundles.get( i)).getFriendlyName() == null) ||
				(((FileBundleHolder)fileBundles.get( i)).getFriendlyName().trim().length() == 0)) {
				continue;
			}
						

			writeFileBundle( ((FileBundleHolder)fileBundles.get( i)), fBundle);

			// Add the bundle to the shared folders node
			sharedFolders.appendChild( extraPadding( 2));
			sharedFolders.appendChild( fBundle);
			// Padding after the last bundle uses extraPadding(1) rather than 2, so the closing
			// sharedFolders tag sits one level further out.
			sharedFolders.appendChild( extraPadding( ((i == fileBundles.size() - 1) ? 1 : 2)));
		}

		node.appendChild( sharedFolders);
		node.appendChild( extraPadding( 2));

		
		Element sysUsersNode = document.createElement( "users");
		
		for (int i = 0; i < users.size(); i++) {

			// Users with a null or blank email are not written, matching the load rule that skips
			// blank emails.
			if( ((UserHolder)users.get( i)).getEmail() == null || ((UserHolder)users.get( i)).getEmail().trim().length() == 0){
				continue;
			}
			
			Element userNode = document.createElement( "user");

			writeUser( ((UserHolder)users.get( i)), userNode);

			// Add the user node to the users node
			sysUsersNode.appendChild( extraPadding( 2));
			sysUsersNode.appendChild( userNode);
			sysUsersNode.appendChild( extraPadding( ((i == users.size() - 1) ? 1 : 2)));
		}
		
		node.appendChild( sysUsersNode);
		node.appendChild( extraPadding( 0));
		
		// The file written is the same path loadConfig reads, so the next load rebuilds these
		// lists from it.
		saveDocumentWithBackup( getUserConfigFile());
		return true;

	}
	
	/**
	 * The key is written as text so loading can read it back with getEmbeddedNodeValueLong; null
	 * friendly names never reach here, because saveConfig skips them.
	 */
	private boolean writeFileBundle( FileBundleHolder fb, Node fBundle){
		
		Element node = document.createElement( "pkNumber");		
		node.appendChild( document.createTextNode( fb.getPkNumber() + ""));
		fBundle.appendChild( extraPadding( 3));
		fBundle.appendChild( node);
		
		node = document.createElement( "friendlyName");		
		node.appendChild( document.createTextNode( fb.getFriendlyName()));
		fBundle.appendChild( extraPadding( 3));
		fBundle.appendChild( node);

		node = document.createElement( "path");
		node.appendChild( document.createTextNode( fb.getPath()));
		fBundle.appendChild( extraPadding( 3));
		fBundle.appendChild( node);
		
		node = document.createElement( "maxSize");
		node.appendChild( document.createTextNode( fb.getMaxSizeThreshold()));
		fBundle.appendChild( extraPadding( 3));
		fBundle.appendChild( node);
		
		node = document.createElement( "maxTime");
		node.appendChild( document.createTextNode( fb.getMaxTimeThreshold()));
		fBundle.appendChild( extraPadding( 3));
		fBundle.appendChild( node);
		
		fBundle.appendChild( extraPadding( 2));
				
		return true;
	}

	/**
	 * Each folder link is written as an empty userFolder element carrying only the bundle key
	 * attribute, which loading resolves back to the shared bundle object; the bundles' other
	 * fields are stored only under sharedFolders.
	 */
	private boolean writeUser(UserHolder u, Node userNode){
		
		Element node = document.createElement( "email");
		node.appendChild( document.createTextNode( u.getEmail()));
		userNode.appendChild( extraPadding( 3));
		userNode.appendChild( node);
		
		node = document.createElement( "fullName");
		node.appendChild( document.createTextNode( u.getFullName()));
		userNode.appendChild( node);
		userNode.appendChild( extraPadding( 3));
		
		node = document.createElement( "password");
		node.appendChild( document.createTextNode( u.getPassword()));
		userNode.appendChild( node);
		userNode.appendChild( extraPadding( 3));
		
		Node dbFolders = document.createElement( "userFolders");

		FileBundleHolder dbf;
		Element elem;
		for (int j = 0; j < u.getAssociatedFolders().size(); j++) {
			
			dbf = (FileBundleHolder)u.getAssociatedFolders().get( j);			

			elem = document.createElement( "userFolder");
			elem.setAttribute( "pkNumber", dbf.getPkNumber() + "");
			    
		    dbFolders.appendChild( extraPadding( 4));
		    dbFolders.appendChild( elem);
		}
		
		userNode.appendChild( extraPadding( 3));
		userNode.appendChild( dbFolders);
		userNode.appendChild( extraPadding( 3));
		
		return true;
	}

}
