/*
 * Keeps a list of DfdHolder records in memory and mirrors it to an XML file under the server home
 * directory; the file's name comes from the store's identifier. Both constructors load that file
 * at once, so a store starts with the holders it held, or with none if it is absent. addHolder
 * checks a holder and appends it only in memory; nothing reaches disk until save, which rebuilds
 * the whole document from the list and overwrites the file. load and save share one static lock
 * across all stores, while findHolder and addHolder use the list without it.
 */
package com.velronia.wefmanager.auth;

import com.velronia.crypto.AppCheckedException;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xml.XmlConfigBase;
import com.velronia.sradef.settings.ServerConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is responsible for storing file holders and their associated shared folder.
 * 
 * Following actions are supported
 * 
 * 1. Adding a new holder.
 * 2. Loading existing holders
 * 
 */
public class DfdHolderStore extends XmlConfigBase {
	private static final String userNameKey = "userName";
	private static final String filePathKey = "filePath";
	/**
	 * Names the storage file through getStorageFile and is the value findHolder looks for.
	 */
	private String identifier;
	/**
	 * Filled by load and addHolder and written out by save; duplicates are not filtered.
	 */
	private List<DfdHolder> holders = new ArrayList<DfdHolder>();
	private static final String holderElement = "dfdHolder";
	private static final String rootElement = "";
	private static String lock = "mutex";
	private static final String fileNameKey = "fileName";
	private static final String identifierKey = "Identifier";
	private static final String sharedFolderNameKey = "sharedFolderName";
	private static final String holdersElement = "dfdHolders";
	
	/**
	 * Constructor
	 * 
	 * @param identifier
	 */
	public DfdHolderStore(String identifier) {
		this.identifier = identifier;
		load();
	}
	
	/**
	 * Constructor, uses a newly generated identifier
	 */
	public DfdHolderStore() {
		this.identifier = generateIdentifier();
		load();
	}

	/**
	 * Loads data from file
	 * 
	 * @return
	 */
	private boolean load() {
		synchronized (lock) {
			File file = getStorageFile();
			// When there is no file yet, as for a new identifier, the list stays empty and load
			// returns false.
			if (file.exists() == false)
				return false;
			
			try {
				BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file));
	
				//
				// Load DOM root
				//
				if (parse(fis) == false) {
					LoggingFW.log(40000, this, unnamed.b.g(""));
					return false;
				}
				
				// Read holders
				Node rootNode = findNode(holdersElement, 2);
				if (rootNode != null) {
					NodeList list = rootNode.getChildNodes();
					for(int i = 0; i < list.getLength(); i++) {
						Node element = (Node)list.item(i);
						// Skips text and other non-element children, such as whitespace between
						// tags.
						if (element.getNodeType() == Node.ELEMENT_NODE) {
							DfdHolder dfdHolder = new DfdHolder();
							// Missing values default to empty strings, so loaded fields are never
							// null.
							dfdHolder.fileName = getValue(element, fileNameKey, "");
							dfdHolder.filePath = getValue(element, filePathKey, "");
							dfdHolder.sharedFolderName = getValue(element, sharedFolderNameKey, "");
							dfdHolder.userName = getValue(element, userNameKey, "");
							dfdHolder.identifier = getValue(element, identifierKey, "");

							// Drops entries whose identifier has six characters or fewer. A
							// generated identifier has at least seven: one millisecond digit, the
							// dash and five random characters.
							if (dfdHolder.identifier.length() > 6)
								holders.add(dfdHolder);
						}
					}
				}
				
				fis.close();
	
			} catch (IOException e) {
				// Holders added before the failure stay in the list.
				LoggingFW.log(40000, this, unnamed.b.g("") + getStorageFile() + unnamed.b.g("") + e.getMessage());
				return false;
			}
			
			return true;
		} // sync
	}
	

	/**
	 * Finds a holder by the path specified by the identifier
	 * 
	 * @return
	 */
	public DfdHolder findHolder() {
		// Returns the first holder whose identifier equals the store's, or null if none does.
		Iterator iter = holders.iterator();
		while(iter.hasNext()) {
			DfdHolder holder = (DfdHolder)iter.next();
			if (holder.identifier.equals(identifier))
				return holder;
		}
		
		return null;
	}
		
	/**
	 * Adds a holder to the list in memory 
	 * 
	 * @param dfdHolder
	 * @throws AppCheckedException 
	 */
	public void addHolder(DfdHolder dfdHolder) throws AppCheckedException {
		// Check for missing values
		if (dfdHolder.fileName == null)
			throw new AppCheckedException(unnamed.b.g(""));
		// Only the path is optional and defaults to empty. A missing name, shared folder or user
		// name rejects the holder.
		if (dfdHolder.filePath == null)
			dfdHolder.filePath = "";
		if (dfdHolder.sharedFolderName == null)
			throw new AppCheckedException(unnamed.b.g(""));
		if (dfdHolder.userName == null)
			throw new AppCheckedException(unnamed.b.g(""));
		
		// A holder without an identifier gets a freshly generated one, which findHolder matches
		// only if it equals this store's identifier.
		if (dfdHolder.identifier == null || dfdHolder.identifier.isEmpty())
			dfdHolder.identifier = generateIdentifier();
		
		
		holders.add(dfdHolder);
	}	
	
	/**
	 * Saves the content in memory in file 
	 * 
	 * @return
	 */
	public boolean save() {
		synchronized (lock) {

			// Starts from a new document and discards what load parsed, so the file ends up
			// holding exactly the current list.
			document = createDocument();
			Node rootNode = document.createElement(rootElement);
			document.appendChild(rootNode);
			Node holdersNode = document.createElement(holdersElement); // <dfdHolders>
			rootNode.appendChild(holdersNode);
			
			// <dfdHolder>
			Iterator iter = holders.iterator();
			while(iter.hasNext()) {
				DfdHolder dfdHolder = (DfdHolder)iter.next();
				Element element = document.createElement(holderElement);
				setValue(element, fileNameKey, dfdHolder.fileName);
				setValue(element, filePathKey, dfdHolder.filePath);
				setValue(element, sharedFolderNameKey, dfdHolder.sharedFolderName);
				setValue(element, userNameKey, dfdHolder.userName);
				// Uses the same keys that load reads back.
				setValue(element, identifierKey, dfdHolder.identifier);
				holdersNode.appendChild(element);
			}
			
			return saveTo(getStorageFile());
		} // sync
	}
	
	/**
	 * Returns storge file for this holder object
	 * 
	 * @return
	 */
	File getStorageFile() {
		// Parses the identifier as a number to name the file. A result of -1 means the identifier
		// is not usable, and the current time is used instead.
		long createTime = FileUtils.parseLong(identifier, -1L);
		if (createTime == -1L) {
			LoggingFW.log(40000, this, unnamed.b.g("") + identifier + unnamed.b.g(""));
			createTime = System.currentTimeMillis();			
		}
		// Creates the folder on demand before the file path is returned.
		File folder = new File(ServerConfig.getInstance().getHomeDirectoryPath(), unnamed.b.g(""));
		if (folder.exists() == false)
			folder.mkdirs();
		return new File(folder, FileUtils.formatTimestamp(createTime) + unnamed.b.g(""));
	}	

	/**
	 * Generates a file identifier from the current time and a random suffix
	 * 
	 * @return
	 */
	static public String generateIdentifier() {
		// Current milliseconds, a dash and five random characters.
		return System.currentTimeMillis() + "-" + FileUtils.randomString(5);
	}	
}
