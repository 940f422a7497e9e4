package com.velronia.wefmanager.auth;

import static unnamed.StringCipher.decode;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.velronia.crypto.AppCheckedException;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.files.FileEntry;
import com.velronia.wefmanager.files.LicenseCatalog;
import com.velronia.wefmanager.util.FileLock2;
import com.velronia.xml.XmlConfigBase;

/**
 * Keeps a list of all the files that are currently locked. This list
 * is maintained in a file.
 */
public class LockedFileRegistry extends XmlConfigBase {
	// Tag names for the file (XML)
	private static final String ENTRIES_TAG = "LockedFileEntries";
	private static final String LOCKED_FILE = "lockedFile";
	private static final String MOUNTING_POINT = "mountingPoint";
	private static final String PATH_ATTR = "path";
	private static final String LOCKED_BY = "lockedBy";
	private static final String LOCKED_AT = "lockedAt";
	private static final String EXPIRES_ON = "expiresOn";

	Map<File, FileLock2> entries = new Hashtable<File, FileLock2>();
	private static LockedFileRegistry instance  = null;
	
	private LockedFileRegistry() {
		load();
	}

	/**
	 * Returns the file that contains the file list
	 */
	private File lockFile(){
		return new File( ServerConfig.getInstance().getHomeDirectoryPath(), decode("") );
	}


	/**
	 * Save the lock entries to the file.
	 */
	public boolean save(){
		document = createDocument();
		
		Node root = document.createElement(decode(""));
		Node entriesNode = document.createElement(ENTRIES_TAG);
		Iterator<FileLock2> it = entries.values().iterator();
		while( it.hasNext() ){
			FileLock2 entry = it.next();
			if( !entry.isValid() ){
				continue;
			}
			if( entry.isExpired() ){
				continue;
			}
			Element elm = document.createElement(LOCKED_FILE);
			setValue(elm, LOCKED_AT, entry.getLockedAt() + "");
			setValue(elm, LOCKED_BY, entry.getOwner());
			setValue(elm, EXPIRES_ON, entry.getExpiresAt() + "");
			setValue(elm, MOUNTING_POINT, entry.getFolderId());
			setValue(elm, PATH_ATTR, entry.getFileName());
			entriesNode.appendChild(elm);
		}
		root.appendChild(entriesNode);
		document.appendChild(root);
		return writeDocument(lockFile());
	}
	
	/**
	 * Loads the file from the disk and adds it into the hashtable.
	 */
	private void load(){
		File file = lockFile();		
		if( !file.exists() ){
			return ;
		}
		
		if( !parseFile(file) ){
			LoggingFW.log(40000, this, decode("") + file + decode(""));
			return ;
		}
		
		// Convert to FileLock2.
		Node root = findNode(ENTRIES_TAG, 2);
		if( root == null ){
			return ;
		}
		
		NodeList nl = root.getChildNodes();
		for(int i = 0; i < nl.getLength(); i++){
			Node node = nl.item(i);
			if( node.getNodeType() == Node.ELEMENT_NODE ){
				FileLock2 entry = new FileLock2();
				entry.setLockedAt( getLongValue(node, LOCKED_AT, 0) );
				entry.setOwner( getTextValue(node, LOCKED_BY) );
				entry.setExpiresAt( getLongValue(node, EXPIRES_ON, 0) );
				entry.setFolderId( getTextValue(node, MOUNTING_POINT) );
				entry.setFileName( getTextValue(node, PATH_ATTR) );
				
				File theFile = entry.getLockedFile();
				if( entry.isValid() && theFile != null ){
					entries.put(theFile, entry);					
				}
			}
		} // End for each node
	}

	
	/**
	 * Singleton interface. Returns a single instance of this class
	 * @return instance
	 */
	public static LockedFileRegistry getInstance(){
		if( instance == null ){
			instance = new LockedFileRegistry();
		}
		return instance;
	}

	/**
	 * Returns the locked file entry for a specific file
	 * @param lockedFile
	 * @return entry for the locked file
	 */
	public FileLock2 getEntry(File lockedFile){
		if( lockedFile == null ){
			return null;
		}
		return entries.get(lockedFile);
	}

	/**
	 * Creates a lock entry for the file.
	 * @param lockedFile File to be locked
	 * @param newEntry the entry to store for lockedFile
	 * @return true if the entry was stored
	 */
	public boolean lock(File lockedFile, FileLock2 newEntry ) throws AppCheckedException{
		if( lockedFile == null ){
			throw new AppCheckedException(decode(""));
		}

		FileLock2 existingEntry = getEntry(lockedFile);

		if( existingEntry != null ){
			// An existing lock is only replaced when its owner can no longer be found.
			FileEntry ownerEntry = LicenseCatalog.getInstance().findUser(existingEntry.getOwner());
			if( ownerEntry != null ){
				throw new AppCheckedException(decode("") + ownerEntry.getName());
			}
			
			release(newEntry.getFolderId(), newEntry.getFileName(), null);
		}
		if( newEntry.isValid() ){
			entries.put(lockedFile, newEntry );
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Release the lock for the given mounting point and path. Without an owner
	 * name the lock is always released, otherwise only when the owner matches.
	 * @return true if the lock was released, false otherwise.
	 */
	public boolean release(String mountingPoint, String path, String ownerName ){
		FileLock2 temp = new FileLock2(ownerName, path);
		temp.setFolderId( mountingPoint );
		File theFile = temp.getLockedFile();
		if( theFile == null ){
			return false;
		}

		FileLock2 entry = entries.get(theFile);
		if( entry == null ){
			return false;
		}
		
		if( ownerName == null ){
			entries.remove(theFile);
			return true;
		}

		if( entry.getOwner().equalsIgnoreCase(ownerName) ){
			// Release the file, as the owner is the same as the person requesting
			// the release
			entries.remove(theFile);
			return true;
		}
		return false;
		
	}
	
	/**
	 * @return the number of locked file entries in this registry.
	 */
	public int entryCount(){
		return entries.size();
	}

	/**
	 * Force reloading the content from the file.
	 */
	public void reload(){
		entries.clear();
			
		load();
	}
	
}
