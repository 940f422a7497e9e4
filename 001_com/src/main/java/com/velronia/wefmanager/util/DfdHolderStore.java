/*
 * Stores a list of ServerSettings records as XML through XmlConfig2, in a file under the config
 * folder whose name comes from this store's identifier. Both constructors set the identifier and
 * then load straight away. addHolder checks a record and adds it in memory, and save writes the
 * whole file again from the list. load and save both hold one static lock shared by every
 * instance, and findHolder returns the record whose identifier equals the store's own.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig2;
import com.velronia.sradef.config.StaticConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class DfdHolderStore extends XmlConfig2 {

	private static String LOCK = "mutex";
	/**
	 * Filled by load, added to by addHolder, and written out in full by save.
	 */
	private List<ServerSettings> holders = new ArrayList<ServerSettings>();
	
	private static final String EMPTY = "";
	private static final String DFD_HOLDERS_TAG = "dfdHolders";
	private static final String DFD_HOLDER_TAG = "dfdHolder";
	private static final String FILE_NAME_TAG = "fileName";
	private static final String FILE_PATH_TAG = "filePath";
	private static final String SHARED_FOLDER_TAG = "sharedFolderName";
	private static final String USER_NAME_TAG = "userName";
	private static final String IDENTIFIER_TAG = "Identifier";
	/**
	 * Picks the storage file and the record that findHolder returns.
	 */
	private String identifier; 
	
	
	public DfdHolderStore() {
		this.identifier = newIdentifier();
		load();
	}
	
	public DfdHolderStore(String identifier) {
		this.identifier = identifier;
		load();
	}
	
	/**
	 * Load the data from file
	 * @return True = successful; False = otherwise
	 */
	private boolean load() {
		synchronized (LOCK) {
			File storageFile = getStorageFile();
			// A missing file is not logged; the list just stays empty.
			if (storageFile.exists() == false)
    			return false;
    		
    		try {
    			InputStream istream = new BufferedInputStream(new FileInputStream(storageFile));
    			boolean b = readConfig(istream);
    			if (b == false) {
    				LoggingFW.log(40000, this, StringDecoder.decode(""));    				
    				return false;
    			}
    			
    			Node dfdHolders = goDeepAndGetElementNode(DFD_HOLDERS_TAG, 2);
   				// Without a holders element the list stays empty, but load still returns true.
   				if (dfdHolders != null) {
   					
    				NodeList children = dfdHolders.getChildNodes();
    				for (int n = 0; n < children.getLength(); n++) {
    					Node dfdHolder = children.item(n);
    					// Text nodes between elements, such as whitespace, are skipped.
    					if (dfdHolder.getNodeType() != Node.ELEMENT_NODE) {
    						continue; // Skip it
    					}

    					ServerSettings holder = new ServerSettings();
    					holder.fileName = getEmbeddedNodeValue(dfdHolder, FILE_NAME_TAG, EMPTY);
    					holder.filePath = getEmbeddedNodeValue(dfdHolder, FILE_PATH_TAG, EMPTY);
    					holder.sharedFolderName = getEmbeddedNodeValue(dfdHolder, SHARED_FOLDER_TAG, EMPTY);
    					holder.userName = getEmbeddedNodeValue(dfdHolder, USER_NAME_TAG, EMPTY);
    					holder.identifier = getEmbeddedNodeValue(dfdHolder, IDENTIFIER_TAG, EMPTY);
    					// Records whose identifier has 6 or fewer characters are dropped,
    					// including those with no identifier, which default to EMPTY.
    					if (holder.identifier.length() > 6)
    						holders.add(holder);
    				}
    			}
				istream.close();    			
    		}
    		catch (IOException e) {
    			LoggingFW.log(40000, this, StringDecoder.decode("") + getStorageFile() + StringDecoder.decode("") + e.getMessage());
    			return false;
    		}
    		return true;
		}
	}
	
	/**
	 * Save the object to its storage file
	 * @return  True = successful; False = otherwise
	 */
	public boolean save() {
		synchronized (LOCK) {
			// The document is built from scratch each time, so the file matches the current list
			// exactly.
			document = createNewDocument();
			Element concresetRoot = document.createElement(EMPTY);
			document.appendChild(concresetRoot);
			
			Element  dfdHoldersNode = document.createElement(DFD_HOLDERS_TAG);
			
			Iterator<ServerSettings> itr = holders.iterator(); 
			while (itr.hasNext()) {
				ServerSettings dfdHolder = itr.next();

				Element  dfdHolderNode = document.createElement(DFD_HOLDER_TAG);
				addElementWithValue(dfdHolderNode, FILE_NAME_TAG, dfdHolder.fileName);
				addElementWithValue(dfdHolderNode, FILE_PATH_TAG, dfdHolder.filePath);
				addElementWithValue(dfdHolderNode, SHARED_FOLDER_TAG, dfdHolder.sharedFolderName);
				addElementWithValue(dfdHolderNode, USER_NAME_TAG, dfdHolder.userName);
				addElementWithValue(dfdHolderNode, IDENTIFIER_TAG, dfdHolder.identifier);
				dfdHoldersNode.appendChild(dfdHolderNode);		
			}
			
			concresetRoot.appendChild(dfdHoldersNode);		
			return savePretty(getStorageFile());
		}		
	}
	
	/**
	 * fileName, sharedFolderName and userName are required, filePath defaults to EMPTY, and a
	 * missing identifier is generated; duplicates are not checked, so adding the same record twice
	 * stores it twice.
	 */
	public void addHolder(ServerSettings holder) throws InvalidInputException {
		if (holder.fileName == null)
			throw new InvalidInputException(StringDecoder.decode(""));
		
		if (holder.filePath == null)
			holder.filePath = EMPTY;
		
		if (holder.sharedFolderName == null)
			throw new InvalidInputException(StringDecoder.decode(""));
		
		if (holder.userName == null)
			throw new InvalidInputException(StringDecoder.decode(""));

		if (holder.identifier == null || holder.identifier.isEmpty())
			holder.identifier = newIdentifier();
		
		holders.add(holder);
	}
	
	public ServerSettings findHolder() {
		Iterator<ServerSettings> itr = holders.iterator();
		while (itr.hasNext()) {
			ServerSettings holder = itr.next();
			// The first match wins; identifier is never null here, because load defaults it to
			// EMPTY and addHolder fills it in.
			if (holder.identifier.equals(identifier)) {
				return holder;
			}
		}
		return null;
	}
	
	/**
	 * Return File object of the Storage file
	 * @return File object of the Storage file
	 */
	File getStorageFile() {
		
		long timestamp = FileUtil.parseLongOrDefault(identifier, -1L);
		
		// When parsing gives -1, the current time is used instead, so the file name changes from
		// one call to the next.
		if (timestamp == -1L) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + identifier + StringDecoder.decode(""));
			timestamp = System.currentTimeMillis();
		}
		
		File f = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
		// The folder is created on demand so that save has somewhere to write.
		if (f.exists() == false)
			f.mkdirs(); // Create the folder 
		return new File(f, FileUtil.formatTimestamp(timestamp) + StringDecoder.decode(""));
	}
	
	public static String newIdentifier() {
		// Milliseconds, a hyphen and 5 random characters, e.g. 13 digits + 1 + 5 = 19 characters,
		// well over the 6 that load requires.
		return System.currentTimeMillis() + "-" + FileUtil.randomString(5);
	}
}
