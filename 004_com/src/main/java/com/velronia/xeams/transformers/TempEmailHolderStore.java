/*
 * Stores one user's temp-address holders as XML in a file named after the user's email, inside
 * PERSISTENCE_FOLDER. A store built from a User starts empty and needs loadPersisted to fill it. A
 * store built from a File reads the file at once and throws VelroniaException if that fails.
 * readFile parses holders and drops expired ones. save rebuilds the whole document from the
 * in-memory list, again leaving out expired entries, writes it, and replicates it when this node
 * is the cluster master. addHolder and removeHolder keep TempEmailAddressMap in step with the
 * list.
 */
package com.velronia.xeams.transformers;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentHelper;
import com.velronia.xeams.bean.TempEmailTranBean;
import com.velronia.xeams.cluster.ClusterManager;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.users.User;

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

/**
 * This class is stores information about all holders. 
 * Every user would have one such file. 
 *
 */
public class TempEmailHolderStore extends XmlDocumentHelper {
	
	private static final String WHITE_LISTED_TAG = "whiteListed";
	private static final String HOLDER_TAG = "holder";

	static final String FILE_EXTENSION = ".xml";
	private static final String HOLDERS_ROOT_TAG = "tempEmailHolders";
	private static final String CREATION_DATE_TAG = "creationDate";

	String userEmail;
	/**
	 * A system property can override the folder; otherwise it sits under the config path.
	 */
	static String PERSISTENCE_FOLDER = System.getProperty("temp.email.persistence.folder", AppConfig.getConfigPath() + TGlob.FILE_SEP + StringDecoder.k(""));
	private static final String FOREIGN_ADDRESS_TAG = "foreignAddress";
	private List<TempEmailTranBean> holders = new ArrayList<TempEmailTranBean>();
	private static final String TEMP_ADDRESS_TAG = "tempAddress";
	private static final String EXPIRATION_DATE_TAG = "expirationDate";
	private static final String HOLDERS_TAG = "holders";
	
	static {
		File f;
		
		// The folder is created when the class loads, so later saves and directory listings find
		// it.
		if(!(f = new File(PERSISTENCE_FOLDER)).exists()) {
			f.mkdirs();
		}
		
	}

	/**
	 * Nothing is read here; holders stays empty until loadPersisted is called.
	 */
	public TempEmailHolderStore(User user) {
		this.userEmail  = user.getEmail();
	}

	public static String getPersistenceFolder() {
		return PERSISTENCE_FOLDER;
	}
	
	public int getHolderCount() {
		return holders.size();
	}

	/**
	 * With no email there is no file name to check, so the store counts as not persisted.
	 */
	public boolean isPersisted() {
		if(userEmail == null) {
			return false;
		}
		return getPersistenceFile().exists();
	}
	
	public boolean save() {
		// Each save builds a new document with the structure tempEmailHolders, then holders, then
		// one holder element per live entry.
		document = createNewDocument();
		
		Element root = document.createElement(HOLDERS_ROOT_TAG);
		
		Element holdersTag = document.createElement(HOLDERS_TAG);
		Element holderTag;
		for (Iterator<TempEmailTranBean> iterator = holders.iterator(); iterator.hasNext();) {
			ForeignAddressEntry holderBean = (ForeignAddressEntry) iterator.next();
			if(holderBean.isExpired()) {
				continue;
			}
			holderTag = document.createElement(HOLDER_TAG);
			// Dates are written as decimal strings and read back by readFile with
			// getEmbeddedNodeValueLong, which defaults to 0.
			addElementWithValue(holderTag, CREATION_DATE_TAG, holderBean.getCreationDate() + "");
			addElementWithValue(holderTag, EXPIRATION_DATE_TAG, holderBean.getExpirationDate() + "");
			addElementWithValue(holderTag, FOREIGN_ADDRESS_TAG, holderBean.getForeignAddress());
			addElementWithValue(holderTag, TEMP_ADDRESS_TAG, holderBean.getTempAddress());
			addElementWithValue(holderTag, WHITE_LISTED_TAG, holderBean.isWhiteListed() + "");
			holdersTag.appendChild(holderTag);
		}
		root.appendChild(holdersTag);
		document.appendChild(root);
		File file;
		// The file is written before it is replicated, and the result of savePretty is what save
		// returns.
		boolean ret = this.savePretty(file = getPersistenceFile());
		replicateToCluster(file);
		return ret;
	}

	protected File getPersistenceFile() {
		if(userEmail == null) {
			return null;
		}
		return new File(PERSISTENCE_FOLDER, userEmail + FILE_EXTENSION);
	}

	/**
	 * Only the first holder whose transform header equals the argument is removed, from both the
	 * address map and this list.
	 */
	public boolean removeHolder(String transformeHeader) {
		for (int i = 0; i < holders.size(); i++) {
			TempEmailTranBean hb = holders.get(i);
			if(hb.getTransformHeader().equals(transformeHeader)) {
				TempEmailAddressMap.getInstance().removeAddress(hb);
				holders.remove(i);
				return true;
			}
		}
		return false;
	}

	public boolean loadPersisted() {
		if(!isPersisted()) {
			return false;
		}
		return readFile(getPersistenceFile());
		
	}

	/**
	 * Parsed holders are appended to the existing list, which is not cleared first.
	 */
	public boolean readFile(File holderFile) {
		try {
			
			InputStream inputStream = new FileInputStream(holderFile);
			if(!this.readConfig(inputStream)) {
				LoggingFW.log(40000, this, StringDecoder.k("")+
						holderFile.getName() + StringDecoder.k(""));
				return false;
			}
			
			Node holdersTag = goDeepAndGetElementNode(HOLDERS_TAG,2);
			if(holdersTag != null) {
				NodeList holderList = holdersTag.getChildNodes();
				for(int i=0; i<holderList.getLength(); i++) {
					Node holderNode = holderList.item(i);
					// Text nodes such as whitespace between holder elements are skipped.
					if(holderNode.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					TempEmailTranBean fa = new TempEmailTranBean();
					// Missing fields default to 0 for dates and to "" for addresses.
					fa.creationDate = getEmbeddedNodeValueLong(holderNode, CREATION_DATE_TAG, 0);
					fa.expirationDate = getEmbeddedNodeValueLong(holderNode, EXPIRATION_DATE_TAG, 0);
					fa.foreignAddress = getEmbeddedNodeValue(holderNode, FOREIGN_ADDRESS_TAG, "");
					fa.tempAddress = getEmbeddedNodeValue(holderNode, TEMP_ADDRESS_TAG, "");
					fa.whiteListed = getEmbeddedNodeValue(holderNode, WHITE_LISTED_TAG, "false").equals(StringDecoder.k(""));
					// Expired holders are not kept in the list.
					if(!fa.isExpired()) {
						holders.add(fa);
					}
				}
			}
			inputStream.close();
			
		} catch(IOException e) {
			LoggingFW.log(40000, this, StringDecoder.k("")+
					holderFile.getName() + StringDecoder.k("") + e.getMessage());
			return false;
		}
		return true;
	}

	private void replicateToCluster(File file) {
		// Only the master node replicates; every other role returns without sending the file.
		if(ClusterManager.getInstance().getClusterRole() != ClusterManager.ClusterRole.CR_MASTER) {
			return;
		}
		ClusterManager.getInstance().replicateFile(file.getPath(), 29, false);
	}

	/**
	 * Returns the internal list, so changes made by callers change this store.
	 */
	public List<TempEmailTranBean> getHolders() {
		return holders;
	}
	
	public void addHolder(String email, TempEmailTranBean holder) {
		holders.add(holder);
		TempEmailAddressMap.getInstance().mapAddress(email, holder.tempAddress);
	}

	public TempEmailHolderStore(File file) throws VelroniaException {
		// The owner's email comes from the file name, which must be read successfully or the
		// constructor throws.
		this.userEmail = getEmailFromFileName(file);
		if(!readFile(file)) {
			throw new VelroniaException(StringDecoder.k("") + file.getName());
		}
	}

	public static String getEmailFromFileName(File file) {
		return file.getName().substring(0, file.getName().length()-FILE_EXTENSION.length());
	}
	

}
