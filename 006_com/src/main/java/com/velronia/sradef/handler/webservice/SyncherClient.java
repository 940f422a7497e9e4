/*
 * Synchronises categories, pages, templates and images from a remote server into the local
 * database and upload folders, reading each XML listing through the inherited readConfig, which
 * replaces the shared document that every method then walks. Categories come first:
 * loadCategoriesFromXML pairs each remote category with any local one of the same name, and
 * fixCategories creates the missing ones, so every holder can carry a local id. Pages follow:
 * loadPagesFromXML queues pages that are new or newer remotely, and fixPages downloads each one
 * and writes it, mapping its category through those holders. Because readConfig replaces the
 * shared document, one instance must not run two of these methods at the same time.
 */
package com.velronia.sradef.handler.webservice;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.httpclient.DnsLookup;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.lookup.XmlConfigDocument;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.template.TemplateFolder;
import com.velronia.sradef.handler.FileUpload;
import com.velronia.sradef.util.PageHelper;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class SyncherClient extends XmlConfigDocument {


	/**
	 * Maps a remote category id to its local id by a linear scan of the holders; for example, a
	 * holder pairing remote 7 with local 12 turns 7 into 12. An unmatched id returns -1.
	 */
	private int findLocalCategoryId(List<CategorySyncHolder> outcomesCategories, int remoteCategoryId) {
		// -1 marks "no category" and is passed through without a lookup.
		if(remoteCategoryId == -1){
			return -1;
		}
		for(int ii=0; ii<outcomesCategories.size(); ii++){
			if(outcomesCategories.get(ii).getRemote().getCATID().intValue() == remoteCategoryId){
				return outcomesCategories.get(ii).getLocal().getCATID().intValue();
			}
		}		
		return -1;
	}

	/**
	 * Finds the holder whose remote id equals this category's remote parent id and copies that
	 * holder's local id and tree. The parent holder must already have a local record, so parents
	 * have to come before their children in the list that fixCategories walks.
	 */
	private boolean linkParentCategory(List<CategorySyncHolder> outcomesCategories, ExCATEGORY local, int myIndex){
		// The parentId here is the one on the remote server and not the one in the local database.
		int remoteparentId = outcomesCategories.get(myIndex).getRemote().getPARENTID().intValue();
		
		// Scan the remote categories brought in for the one that is the parent and take over
		// its local id and tree.
		for(int ii=0; ii<outcomesCategories.size(); ii++){
			if(outcomesCategories.get(ii).getRemote().getCATID().intValue() == remoteparentId){
				// Found a match
				local.setPARENTID(outcomesCategories.get(ii).getLocal().getCATID());
				// The tree is the parent's local tree, a separator and the parent's local id; with
				// parent tree T and local id 12 the result is T, the separator, then 12.
				local.setPARENTTREE(outcomesCategories.get(ii).getLocal().getPARENTTREE() + StringDecoder.decode("") + local.getPARENTID().toString());
				return true;
			}
		}
		return false;		
	}

	/**
	 * Downloads the template listing from the primary server and adds one non-local TemplateFolder
	 * per matching element. It returns false when the download or parse fails, and in that case
	 * nothing is added.
	 */
	public boolean loadRemoteTemplates(List<TemplateFolder> outcomes){
		String xmlDoc;
		try {
			xmlDoc = FileUtils.downloadFile(getPrimaryServer() + StringDecoder.decode(""));
		} catch (VelroniaException e){
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		}
		if (!readConfig(FileUtils.toFile(xmlDoc))){
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return false;
		}

		Element root = document.getDocumentElement();
		NodeList childList = root.getChildNodes();
		String tagName;
	
		// Only direct children of the root element are examined; nested elements are ignored.
		for(int ii=0; ii<childList.getLength(); ii++){
			Node node = childList.item(ii);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
                tagName = node.getNodeName();				
				if (tagName.equals(StringDecoder.decode(""))){
					
					TemplateFolder t = new TemplateFolder();
					t.setLocal(false);
					t.setMainCategory(getEmbeddedNodeValue(node, StringDecoder.decode("")));
					t.setSubCategory(getEmbeddedNodeValue(node, StringDecoder.decode("")));
					t.setTemplateName(getEmbeddedNodeValue(node, ""));
					// The folder is built from the path text as given; it is not checked on disk.
					t.setFolder(new File(getEmbeddedNodeValue(node, StringDecoder.decode(""))));
					outcomes.add(t);
					LoggingFW.log(10000, this, StringDecoder.decode("") + t.getTemplateName() + StringDecoder.decode(""));
				}
            }
		}
		return true;
	}

	/**
	 * Builds the primary server address from the application configuration. When a second
	 * configured value is present, it is appended to the server entry.
	 * 
	 * @return String, or null when no server is configured
	 */
	
	public static String getPrimaryServer(){
		// An empty configured value means no server is set up, and null is returned.
		String p = com.velronia.sradef.config.AppConfig.getInstance().getStringValue(StringDecoder.decode(""), "");
		if (p.length() == 0){
			return null;
		}

		// Append the second value when it is configured
		String d = com.velronia.sradef.config.AppConfig.getInstance().getStringValue(StringDecoder.decode(""), "");
		// The optional second value is joined to the first with a separator only when it is
		// non-empty.
		if (d.length() > 0){
			p += StringDecoder.decode("") + d;
		}
		return StringDecoder.decode("") + p + "";
	}
	
	/**
	 * Reads the page list from the given XML file and adds to outcomePages every page that
	 * does not exist locally or that is newer on the remote side.
	 * 
	 * @param conn
	 * @param site
	 * @param xFileName
	 * @param outcomePages
	 * @return boolean
	 */

	public boolean loadPagesFromXML(Connection conn, String site, String xFileName, List<PageSyncHolder> outcomePages){
		// Unlike loadRemoteTemplates, this reads a file already fetched by the caller.
		if (!readConfig(FileUtils.toFile(xFileName))){
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return false;
		}		
		Element root = document.getDocumentElement();
		NodeList childList = root.getChildNodes();
		String tagName;
		PageHelper helper = new PageHelper(); 

		for(int ii=0; ii<childList.getLength(); ii++){
			Node node = childList.item(ii);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
	
				Element currentElement = (Element) node;
                tagName = node.getNodeName();				
				if (tagName.equals(StringDecoder.decode(""))){
					String shortName = currentElement.getAttribute(StringDecoder.decode(""));
					String remoteId = currentElement.getAttribute("");
					
					ExMAPPING m;
					// A page without a local mapping for this short name and site is queued as
					// new.
					if ((m = helper.findMapping(conn, shortName, site)) == null){
						PageSyncHolder h = new PageSyncHolder();
						// The remote id attribute must be numeric, or NumberFormatException leaves
						// the method.
						h.setRemoteId(Integer.parseInt(remoteId));
						h.setNew(true);
						outcomePages.add(h);
					}else{
						// The remote date is epoch milliseconds; a remote value of 2000 against a
						// local 1000 queues an update, while equal times skip the page.
						Timestamp remoteDate = new Timestamp(Long.parseLong(currentElement.getAttribute(StringDecoder.decode(""))));
						if (m.getLASTMODIFIED().before(remoteDate)){
							PageSyncHolder h = new PageSyncHolder();
							h.setRemoteId(Integer.parseInt(remoteId));
							h.setNew(false);
							outcomePages.add(h);
						}
					}
				}
			}
		}
		return true;
	}	

	/**
	 * For each queued page, downloads its XML, then inserts or updates its mapping and stores the
	 * content. It returns false at the first unreadable document, and pages written before that
	 * stay written. A download failure throws out, while an SQL error only logs and moves on to
	 * the next page.
	 */
	public boolean fixPages(String remoteBaseUrl, Connection conn, String site, List<CategorySyncHolder> clients, List<PageSyncHolder> outcomes) throws VelroniaException {
		for(int ii=0; ii<outcomes.size(); ii++){
			// The page address is a fixed prefix followed by the remote id.
			String remoteUri = StringDecoder.decode("") + outcomes.get(ii).getRemoteId();
			String xFileName = FileUtils.downloadFile(remoteBaseUrl + remoteUri);
			if (!readConfig(FileUtils.toFile(xFileName))){
				LoggingFW.log(40000, this, StringDecoder.decode("") + outcomes.get(ii).getRemoteId());
				return false;
			}
	
			String subject = getEmbeddedNodeValue(StringDecoder.decode(""));
			String content = getEmbeddedNodeValue(StringDecoder.decode(""));
			String keyword = getEmbeddedNodeValue(StringDecoder.decode(""));
			String description = getEmbeddedNodeValue(StringDecoder.decode(""));					
			String categoryId = getEmbeddedNodeValue(StringDecoder.decode(""));
			String shortName = getEmbeddedNodeValue(StringDecoder.decode(""));
			String mySite = getEmbeddedNodeValue(StringDecoder.decode(""));
			String lastModified = getEmbeddedNodeValue(StringDecoder.decode(""));
	
			// Blank values are stored as null
	
			if (mySite != null && mySite.trim().length() == 0){
				mySite = null;
			}
	
			if (keyword != null && keyword.trim().length() == 0){
				keyword = null;
			}								
	
			if (description != null && description.trim().length() == 0){
				description = null;
			}								
	
			ExMAPPING m = new ExMAPPING(conn);
			try {
				// For updates, fetchByShortName loads the existing row using the caller's site,
				// not the site read from the page; if no row is found, the page is logged and
				// skipped.
				if (outcomes.get(ii).isNew() || m.fetchByShortName(shortName, site)){
							
					// The clients list must already have passed through fixCategories so the
					// remote category id resolves to a local one; unmatched ids store -1.
					m.setCATID(new Integer(findLocalCategoryId(clients, Integer.parseInt(categoryId))));
					m.setDESCRIPTION(description);
					m.setKEYWORD(keyword);		
					m.setLASTMODIFIED(new Timestamp(Long.parseLong(lastModified)));			
					m.setSHORTNAME(shortName);
					m.setSITENAME(mySite);
					m.setSUBJECT(subject);
		
					// New pages are inserted and existing rows posted; the same object serves both
					// paths.
					if (outcomes.get(ii).isNew()){
						LoggingFW.log(10000, this, StringDecoder.decode("") + outcomes.get(ii).getRemoteId() + StringDecoder.decode("") + subject);
						m.insert();
					}else{
						LoggingFW.log(10000, this, StringDecoder.decode("") + outcomes.get(ii).getRemoteId() + StringDecoder.decode("") + subject);
						m.post();
					}	
					
					// Update the page details
					PageHelper helper;
					(helper = new PageHelper()).setPageDetails(m.getID(), content, mySite);
										
				}else{
					LoggingFW.log(40000, this, StringDecoder.decode("") + shortName);
				}
			}catch(SQLException e){		
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		return true;
	}

	/**
	 * Builds one holder per category element with the remote values. The local side is set only
	 * when a category of that name exists for the site; otherwise it stays null, which marks it
	 * for creation in fixCategories.
	 */
	public boolean loadCategoriesFromXML(Connection conn, String site, String xFileName, List<CategorySyncHolder> outcomes){
		if (!readConfig(FileUtils.toFile(xFileName))){
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return false;
		}
		Element root = document.getDocumentElement();
		NodeList childList = root.getChildNodes();
		String tagName;

		for(int ii=0; ii<childList.getLength(); ii++){
			Node node = childList.item(ii);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
	
				Element currentElement = (Element) node;
                tagName = node.getNodeName();
	
				if (tagName.equals(StringDecoder.decode(""))){
					String categoryName  = currentElement.getAttribute(StringDecoder.decode(""));

					CategorySyncHolder h = new CategorySyncHolder();
					// A non-numeric id or parent id attribute throws NumberFormatException out of
					// the method.
					h.getRemote().setCATID(new Integer(currentElement.getAttribute(StringDecoder.decode(""))));
					h.getRemote().setDESCRIPTION(categoryName);
					h.getRemote().setPARENTID(new Integer(currentElement.getAttribute(StringDecoder.decode(""))));
					h.getRemote().setPARENTTREE(currentElement.getAttribute(StringDecoder.decode("")));

					// Find out if the category already exists locally
					
					ExCATEGORY local = new ExCATEGORY(conn);
					try {
						if(local.fetchByCategoryName(categoryName, site)){
							// A matched local category is made read-only so the sync does not
							// change it.
							local.setReadOnly();
							h.setLocal(local);
						}
					}catch(SQLException e){
						// On an SQL error the holder is still added, with no local record.
						LoggingFW.log(40000, this, e.getMessage(), e);
					}
					outcomes.add(h);
				}
			}
		}
		return true;
	}

	/**
	 * Creates a local category for every holder without one, in list order, so a parent must
	 * appear before its children.
	 */
	public boolean fixCategories(Connection conn, List<CategorySyncHolder> outcomesCategories){
		for(int ii=0; ii<outcomesCategories.size(); ii++){
			// Categories without a local counterpart get created
			if (outcomesCategories.get(ii).getLocal() == null){
				
				ExCATEGORY local = new ExCATEGORY(conn);;
				local.setDESCRIPTION(outcomesCategories.get(ii).getRemote().getDESCRIPTION());
				local.setSITENAME(outcomesCategories.get(ii).getRemote().getSITENAME());

				// A remote parent id of -1 marks a root category, whose values need no mapping.
				if (outcomesCategories.get(ii).getRemote().getPARENTID().intValue() == -1){
					// For root categories, transfer the parentIDs as is
					local.setPARENTID(outcomesCategories.get(ii).getRemote().getPARENTID());
					local.setPARENTTREE(outcomesCategories.get(ii).getRemote().getPARENTTREE());
				}else{
					
					// Using the parentID as on the remote server, get the parentId on the local server.
					// If the parent is not found locally, the category is skipped.
					if (!linkParentCategory(outcomesCategories, local, ii)){
						// The holder is left without a local record, and the category is not
						// inserted.
						LoggingFW.log(40000, this, StringDecoder.decode("") + local.getDESCRIPTION());
						continue;
					}
				}
				try {
					// Lines after this try run whether or not the insert succeeded, so the holder
					// receives this record either way.
					local.insert();
					LoggingFW.log(20000, this, StringDecoder.decode("") + local.getDESCRIPTION() + StringDecoder.decode("") +
						local.getPARENTID() + StringDecoder.decode("") + local.getPARENTTREE()); 
				}catch(SQLException e){
					LoggingFW.log(40000, this, e.getMessage(), e);
				}
				// Once linked, the record is read-only, matching categories found by
				// loadCategoriesFromXML.
				local.setReadOnly();
				outcomesCategories.get(ii).setLocal(local);
			}		
		}
		return true;
	}

	/**
	 * Parses the given file, appends four values to the caller's buffers, then adds the text of
	 * each element child of a nested element to outcome. A failed parse is only logged, and
	 * reading continues on whatever document is loaded.
	 */
	public void fetchTemplateDetails(String in, StringBuffer mainCategory, StringBuffer subCategory, StringBuffer templateName, 
		StringBuffer templateDescription, List<String> outcome){
		if (!readConfig(FileUtils.toFile(in))){
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}

		mainCategory.append(getEmbeddedNodeValue(StringDecoder.decode("")));
		subCategory.append(getEmbeddedNodeValue(StringDecoder.decode("")));
		templateName.append(getEmbeddedNodeValue(StringDecoder.decode("")));
		templateDescription.append(getEmbeddedNodeValue(StringDecoder.decode("")));

		// The list element is located by goDeepAndGetElementNode with a depth argument of 3.
		Element element = goDeepAndGetElementNode(StringDecoder.decode(""), 3);
		NodeList childList = element.getChildNodes();

		for(int ii=0; ii<childList.getLength(); ii++){
			Node node = childList.item(ii);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
                outcome.add(getEmbeddedNodeValue(node));
            }
		}
	}

	/**
	 * Downloads each listed image that is missing locally or older than the remote copy into the
	 * site's upload folder. A failed download is logged and the loop goes on, so the method still
	 * returns true.
	 */
	public boolean downloadImages(Connection conn, String site, String xFileName){
		if (!readConfig(FileUtils.toFile(xFileName))){
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return false;
		}

		Element root = document.getDocumentElement();
		NodeList childList = root.getChildNodes();
		String tagName;
	
		for(int ii=0; ii<childList.getLength(); ii++){
			Node node = childList.item(ii);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
	
				Element currentElement = (Element) node;
                tagName = node.getNodeName();
	
				if (tagName.equals("")){
					String url  = currentElement.getAttribute("");
					long lastModified = Long.parseLong(currentElement.getAttribute(StringDecoder.decode("")));

					String imgPath = new FileUpload().getUploadPathForAnySite("", site);
					// The name keeps its leading slash, so "/img/a.png" gives "/a.png", which
					// joins directly to the upload path; a url without '/' throws
					// StringIndexOutOfBoundsException.
					String imgName = url.substring(url.lastIndexOf('/'));
					
					// Download the image when it is missing locally or older than the remote one

					File localIMG = new File(imgPath + imgName);
					// Both sides are epoch milliseconds; the existence test comes first because a
					// missing file's lastModified is zero.
					if (!localIMG.exists() || localIMG.lastModified() < lastModified){
						if (!DnsLookup.downloadFile(localIMG.getAbsolutePath(), getPrimaryServer() + url)){
							LoggingFW.log(40000, this, StringDecoder.decode("") + getPrimaryServer() + url);
							continue;
						}
					}
				}
			}
		}
		return true;
	}
}
