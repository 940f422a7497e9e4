package com.velronia.sradef.handler.webservice;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.httpclient.HttpDownloader;
import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.handler.FileUpload;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.sradef.template.Template;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class SyncherClient extends XmlConfigFile {
	
    /**
     * Reads the remote pages XML file and adds a PageSyncHolder for every page that is missing
     * on this site or that is newer on the remote side.
     * 
     * @param conn
     * @param localSiteName
     * @param pagesXmlFilePath 
     * @param pageSyncHolders	This list is filled up by this method.
     */
	public boolean loadPagesFromXML (Connection conn, String localSiteName, String pagesXmlFilePath, List <PageSyncHolder> pageSyncHolders) {

			if (readConfig(CommonUtil.toInputStream(pagesXmlFilePath)) == false) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return false;
			}

			PageRenderer pageRenderer;
			String remoteId;
			Element pageElement;
			ExMAPPING localPage;
			Timestamp localTimeStamp;
			Timestamp remoteTimeStamp;
			NodeList nodeList = document.getDocumentElement().getChildNodes();		
			pageRenderer = new PageRenderer ();
			for (int i=0; i<nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					pageElement = (Element)node;
					if (node.getNodeName().equals(StringDecoder.decode(""))) {
						String shortName = pageElement.getAttribute (StringDecoder.decode(""));
						remoteId = pageElement.getAttribute ("");
						if ((localPage = pageRenderer.findMapping (conn, shortName, localSiteName)) == null) {
							// Page does not exist on this site, add it.
							PageSyncHolder pageSyncHolder = new PageSyncHolder ();
							pageSyncHolder.setRemoteId (Integer.parseInt (remoteId));
							pageSyncHolder.setNew (true);
							pageSyncHolders.add (pageSyncHolder);
						}
						else {
							remoteTimeStamp = new Timestamp(Long.parseLong (pageElement.getAttribute(StringDecoder.decode(""))));
							localTimeStamp = localPage.getLASTMODIFIED ();
							if (localTimeStamp.before(remoteTimeStamp)) {
								// The remote page is newer than what we have
								PageSyncHolder pageSyncHolder = new PageSyncHolder ();
								pageSyncHolder.setRemoteId (Integer.parseInt (remoteId));
								pageSyncHolder.setNew (false);
								pageSyncHolders.add (pageSyncHolder);
							}
						}
					}
				}
			}
			return true;
	}

	/**
	 * Looks up the parent of the category at the given index and, if the parent is in the list,
	 * sets the PARENTID and PARENTTREE properties of the new category from the parent's local category.
	 * 
	 * @param categorySyncHolders
	 * @param newCat
	 * @param parentCatIndex
	 * @return true if the parent was found
	 */
	private boolean linkParentCategory (List <CategorySyncHolder> categorySyncHolders, ExCATEGORY newCat, int parentCatIndex) {
		// Remote parent ID of the category at the given index
		int i, parentCatId = categorySyncHolders.get (parentCatIndex).getRemote().getPARENTID(); 
		for (i=0; i<categorySyncHolders.size(); i++) {
			if (categorySyncHolders.get (i).getRemote().getCATID().intValue() == parentCatId) {
				newCat.setPARENTID (categorySyncHolders.get (i).getLocal().getCATID());
				newCat.setPARENTTREE (categorySyncHolders.get (i).getLocal().getPARENTTREE() + StringDecoder.decode("") + newCat.getPARENTID().toString());
				return true;
			}
		}
		return false;
	}
		
	/**
	 * This method is called with a list of pages that need to be updated or inserted into the local database. The method
	 * updates or inserts the approriate pages to the database.
	 * 
	 * @param remoteProtocolServer
	 * @param conn
	 * @param localSiteName
	 * @param csh
	 * @param psh
	 * @throws VelroniaException 
	 */
	public boolean fixPages (String remoteProtocolServer, Connection conn, String localSiteName, List <CategorySyncHolder> csh, List <PageSyncHolder> psh) throws VelroniaException {
		String pageUrl, catId, shortName, siteName;
				
		for (int i=0; i<psh.size(); i++) {
			pageUrl = StringDecoder.decode("") + psh.get(i).getRemoteId();
			if (readConfig(CommonUtil.toInputStream(CommonUtil.fetchUrl(remoteProtocolServer + pageUrl))) == false) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + psh.get(i).getRemoteId());
				return false;
			}
			String subject = getEmbeddedNodeValue ("");
			String content = getEmbeddedNodeValue (StringDecoder.decode(""));
			String keyword = getEmbeddedNodeValue (StringDecoder.decode(""));
			String description = getEmbeddedNodeValue (StringDecoder.decode(""));
			catId = getEmbeddedNodeValue (StringDecoder.decode(""));
			shortName = getEmbeddedNodeValue (StringDecoder.decode(""));
			siteName = getEmbeddedNodeValue (StringDecoder.decode(""));
			String lastModified = getEmbeddedNodeValue (StringDecoder.decode(""));
			if (siteName != null && siteName.trim().length() == 0) {
				siteName = null;
			}
			if (keyword != null && keyword.trim().length() == 0) {
				keyword = null;
			}
			if (description != null && description.trim().length() == 0) {
				description = null;
			}
			ExMAPPING map = new ExMAPPING (conn);
			try {		
				if (psh.get(i).isNew() == true || map.fetchByShortName (shortName, localSiteName) == true) {
					map.setCATID (new Integer (findLocalCategoryId (csh, Integer.parseInt (catId))));
					map.setDESCRIPTION (description);
					map.setKEYWORD (keyword);
					map.setLASTMODIFIED (new Timestamp(Long.parseLong (lastModified)));
					map.setSHORTNAME (shortName);
					map.setSITENAME (siteName);
					map.setSUBJECT (subject);
					if (psh.get(i).isNew() == true) {
						LoggingFW.log (10000, this, StringDecoder.decode("") + psh.get(i).getRemoteId() + StringDecoder.decode("") + subject);
						map.insert();
					}
					else {
						LoggingFW.log (10000, this, StringDecoder.decode("") + psh.get(i).getRemoteId() + StringDecoder.decode("") + subject);
						map.post ();
					}
					PageRenderer pageRenderer = new PageRenderer ();
					pageRenderer.writeVersionedFile (map.getID (), content, siteName);	
				}
				else {	
					LoggingFW.log (40000, this, StringDecoder.decode("") + shortName);
				}			
			}
			catch (SQLException se) {
				LoggingFW.log (40000, this, se.getMessage(), se);
			}
		}
		return true;
	}
	
	
	/**
	 * Reads the remote categories XML file and adds a CategorySyncHolder for every category in it.
	 * The local category is set when a category with the same name exists on this site.
	 */
	public boolean loadCategoriesFromXML (Connection conn, String localSiteName, String xml, List <CategorySyncHolder> catSyncHolders) {

		if (readConfig(CommonUtil.toInputStream(xml)) == false) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return false;
		}

		String catDesc;
		Element categoryElement;
		ExCATEGORY localCatObject = null;
		CategorySyncHolder catSyncHolder = null;
		NodeList nodeList = document.getDocumentElement().getChildNodes();				
		for (int i=0; i<nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				categoryElement = (Element)node;
				if (node.getNodeName().equals(StringDecoder.decode(""))) { 
					catDesc = categoryElement.getAttribute(StringDecoder.decode(""));
					catSyncHolder = new CategorySyncHolder ();
					catSyncHolder.getRemote().setCATID(new Integer (categoryElement.getAttribute (StringDecoder.decode(""))));
					catSyncHolder.getRemote().setDESCRIPTION(catDesc);
					catSyncHolder.getRemote().setPARENTID(new Integer (categoryElement.getAttribute (StringDecoder.decode(""))));
					catSyncHolder.getRemote().setPARENTTREE(categoryElement.getAttribute (StringDecoder.decode("")));
					localCatObject = new ExCATEGORY(conn);
					try {
						if (localCatObject.fetchByCategoryName (catDesc, localSiteName) == true) {
							localCatObject.setReadOnly();
							catSyncHolder.setLocal (localCatObject);
						}
					}
					catch (SQLException e) {
						LoggingFW.log(40000, this, e.getMessage(), e);
					}
					catSyncHolders.add (catSyncHolder);
				}
			}
		}
		return true;
	}
	
	
	/**
	 * Reads a template detail file and appends its values to the given buffers.
	 * 
	 * @param XMLFilePath Path to the template DETAIL file
	 * @param description Output parameter for the description
	 * @param id Output parameter for the ID
	 * @param Type Output parameter for the type
	 * @param directoryName Output parameter for the directory name
	 * @param filesList Output paramter with the list of files in the template.
	 */
	public void fetchTemplateDetails(String XMLFilePath, StringBuffer description, StringBuffer id, StringBuffer Type, StringBuffer directoryName, List<String> filesList) {
		Node grandChildNode;
		NodeList grandChildNodeList;
		
		if (readConfig(CommonUtil.toInputStream(XMLFilePath)) == false) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}
		description.append(getEmbeddedNodeValue (StringDecoder.decode("")));
		id.append(getEmbeddedNodeValue (StringDecoder.decode("")));
		Type.append(getEmbeddedNodeValue (StringDecoder.decode("")));
		directoryName.append (getEmbeddedNodeValue (StringDecoder.decode("")));
		grandChildNode = goDeepAndGetElementNode (StringDecoder.decode(""), 3);
		grandChildNodeList = grandChildNode.getChildNodes();		
		for (int k=0; k<grandChildNodeList.getLength(); k++) {
			Node node = grandChildNodeList.item(k);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				filesList.add (getEmbeddedNodeValue(node));
			}
		}
	}
	
	
	/**
	 * Returns the local category ID that is mapped to the given remote category ID, or -1 if there is none.
	 */
	private int findLocalCategoryId (List <CategorySyncHolder> csh, int remoteCatId) {
		if (remoteCatId == -1)
			return -1;
		for (int i=0; i<csh.size(); i++) {
			if (csh.get(i).getRemote().getCATID().intValue() == remoteCatId) {
				return csh.get(i).getLocal().getCATID().intValue();
			}
		}
		return -1;
	}
	
	/**
	 * This method creates all the categories that are present on the remote server but not on the local server.
	 * 
	 * @param conn
	 * @param csh
	 */
	public boolean fixCategories (Connection conn, List <CategorySyncHolder> csh) {
		ExCATEGORY localCat = null;
		for (int i=0; i<csh.size(); i++) {
			if (csh.get(i).getLocal() == null) {
				localCat = new ExCATEGORY (conn);
				localCat.setDESCRIPTION(csh.get(i).getRemote().getDESCRIPTION());
				localCat.setSITENAME(csh.get(i).getRemote().getSITENAME());
				try {
					if (csh.get (i).getRemote().getPARENTID().intValue() == -1) {
						localCat.setPARENTID(csh.get(i).getRemote().getPARENTID());
						localCat.setPARENTTREE(csh.get(i).getRemote().getPARENTTREE());
					}
					else {
						if (linkParentCategory (csh, localCat, i) == false) {
							LoggingFW.log(40000, this, StringDecoder.decode("") + localCat.getDESCRIPTION());
							continue;
						}
					}
					localCat.insert();
					LoggingFW.log (20000, this, StringDecoder.decode("") + localCat.getDESCRIPTION() + StringDecoder.decode("") + localCat.getPARENTID() + StringDecoder.decode("") + localCat.getPARENTTREE());
				}
				catch (SQLException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
				}
				localCat.setReadOnly();
				csh.get(i).setLocal(localCat);
			}
		}
		return true;
	}
	
	
	
	/**
	 * Returns the URL of the primary server, including the context if one is configured.
	 *  
	 * @return URL of the primary server, or null if no primary server is configured
	 */
	public static String getPrimaryServer () {
		String primaryServerName = AppConfig.getInstance().getStringValue (StringDecoder.decode(""), "");
		if (primaryServerName.length() == 0) {
			return null;
		}
		String context = AppConfig.getInstance().getStringValue (StringDecoder.decode(""), "");
		if (context.length() > 0) {
			primaryServerName += (StringDecoder.decode("") + context);
		}
	    String protocol = StringDecoder.decode("");
		return protocol + primaryServerName + "";
	}
	
	
	
	/**
	 * Request a list of templates from the primary server and return the data in the list <code>remoteTemplatesList</code>
	 * 
	 */
	public boolean loadRemoteTemplates (List<Template> remoteTemplatesList) {
		String fileName = StringDecoder.decode("");
		String fullUrl;
		try {
			fullUrl = CommonUtil.fetchUrl (getPrimaryServer() + fileName);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		}
			
		if (readConfig(CommonUtil.toInputStream(fullUrl)) == false) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return false;
		}

		NodeList nodeList = document.getDocumentElement().getChildNodes();
		for (int i=0; i<nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals(StringDecoder.decode(""))) {
					Template aTemplate = new Template ();
					aTemplate.setInitialized (false);
					aTemplate.setMainCategory(getEmbeddedNodeValue (node, StringDecoder.decode("")));
					aTemplate.setSubCategory(getEmbeddedNodeValue (node, StringDecoder.decode("")));
					aTemplate.setTemplateName(getEmbeddedNodeValue (node, ""));
					aTemplate.setFolder(new File (getEmbeddedNodeValue (node, StringDecoder.decode(""))));
					remoteTemplatesList.add (aTemplate);
					LoggingFW.log(10000, this, StringDecoder.decode("") + aTemplate.getTemplateName() + StringDecoder.decode(""));
				}
			}
		}
		return true;			
	}
	
	
	/**
	 * Download images
	 * 
	 * @param conn
	 * @param localSiteName
	 * @param imagesXmlFilePath
	 */
	public boolean downloadImages (Connection conn, String localSiteName, String imagesXmlFilePath) {

			if (readConfig(CommonUtil.toInputStream(imagesXmlFilePath)) == false) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return false;
			}

			Element imageElement;
			NodeList nodeList = document.getDocumentElement().getChildNodes();		
			for (int i=0; i<nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					imageElement = (Element)node;
					if (node.getNodeName().equals("")) {
						String remoteImageName = imageElement.getAttribute (StringDecoder.decode(""));
						long remoteImageTimestamp = Long.parseLong (imageElement.getAttribute(StringDecoder.decode("")));
						String localImagePath = (new FileUpload ()).getUploadPathForAnySite("", localSiteName) + remoteImageName.substring (remoteImageName.lastIndexOf('/'));
						File localImageFile = new File (localImagePath);
						if (localImageFile.exists() == false || localImageFile.lastModified() < remoteImageTimestamp) {
							if (HttpDownloader.download(localImageFile.getAbsolutePath(), getPrimaryServer()+remoteImageName) == false) {
								LoggingFW.log(40000, this, StringDecoder.decode("") + getPrimaryServer() + remoteImageName);
							}
						}
					}
				}
			}
			return true;
	}
	
}
