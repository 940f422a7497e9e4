/*
 * Pulls categories, pages, images and templates from a primary server into the local database and
 * upload folder. Each public method loads an XML source into the inherited document through
 * readConfig and then walks the root's child elements, so every call replaces the document the
 * previous call parsed. Category and page state travels between calls only through the caller's
 * holder lists. loadCategoriesFromXML pairs remote categories with local ones, fixCategories
 * inserts the unmatched ones, loadPagesFromXML queues new or newer pages, and fixPages needs every
 * referenced holder to have its local category set.
 */
package com.velronia.sradef.handler.webservice;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.httpclient.HttpDownloader;
import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.handler.FileUpload;
import com.velronia.sradef.template.SiteTemplate;
import com.velronia.sradef.util.TemplateRenderer;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class SyncherClient extends XmlConfigFile {

  public SyncherClient() {
  }

  /**
   * Appends one holder per matching child element, filled with the remote id, description, parent
   * id and parent tree, and attaches a read-only local category when one with the same description
   * exists for the site. Returns false only when the source cannot be read; a SQL error is logged
   * and the holder is still added without a local category, so fixCategories will insert it.
   */
  public boolean loadCategoriesFromXML(Connection conn, String sSiteName, String sRemoteName, List<CategorySyncHolder> listCategories) {
	  if (!readConfig (FileUtil.toConfigSource(sRemoteName)) ) {
		  LoggingFW.log(40000, this, StringDecoder.L(""));
		  return false;
	  }
    Node node;
    CategorySyncHolder holderCategory;
    Element elem;
    Element documentElement = document.getDocumentElement();
    NodeList nlistChildren = documentElement.getChildNodes();
    for (int i=0; i<nlistChildren.getLength(); i++) {
      node = nlistChildren.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        elem = (Element)node;
        if (node.getNodeName().equals(StringDecoder.L(""))) {
          String sCategory = elem.getAttribute(StringDecoder.L(""));
          holderCategory = new CategorySyncHolder();
          // new Integer throws NumberFormatException on a missing or non-numeric attribute, and
          // nothing here catches it, so one bad element ends the whole load.
          holderCategory.getRemote().setCATID(new Integer(elem.getAttribute(StringDecoder.L(""))));
          holderCategory.getRemote().setDESCRIPTION(sCategory);
          holderCategory.getRemote().setPARENTID(new Integer(elem.getAttribute(StringDecoder.L(""))));
          holderCategory.getRemote().setPARENTTREE(elem.getAttribute(StringDecoder.L("")));
          ExCATEGORY _myCategory = new ExCATEGORY(conn);
          try {
            if (_myCategory.fetchByCategoryName(sCategory, sSiteName)) {
              _myCategory.setReadOnly();
              holderCategory.setLocal(_myCategory);
            }
          }catch (SQLException sqlex) {
            LoggingFW.log(40000, this, sqlex.getMessage(), sqlex);
          }
          listCategories.add(holderCategory);
        }
      }
    }
    return true;
  }

  /**
   * For each queued page, fetches its XML from sPublishPath followed by the remote id, stores the
   * fields in the mapping table and writes the body through TemplateRenderer. Returns false at the
   * first page that cannot be read, leaving the pages before it already saved.
   */
  public boolean fixPages(String sPublishPath, Connection conn, String sSiteName, List<CategorySyncHolder> listCategories, List<PageSyncHolder> listPages)
      throws VelroniaException {
    ExMAPPING _page;
    String sSubject, sBody, sKeyword, sDesc, sCatID, sShortName, sSiteLabel, sLastmodified;
    String sID;
    for (int i=0; i<listPages.size(); i++) {
      sID = StringDecoder.L("") + ((PageSyncHolder)listPages.get(i)).getRemoteId();
      if (!readConfig(FileUtil.toConfigSource(FileUtil.fetchUrl(sPublishPath + sID)))) {
        LoggingFW.log(40000, this, StringDecoder.L("") + ((PageSyncHolder)listPages.get(i)).getRemoteId());
        return false;
      }
      sSubject = this.getEmbeddedNodeValue(StringDecoder.L(""));
      sBody = this.getEmbeddedNodeValue(StringDecoder.L(""));
      sKeyword = this.getEmbeddedNodeValue(StringDecoder.L(""));
      sDesc = this.getEmbeddedNodeValue(StringDecoder.L(""));
      sCatID = this.getEmbeddedNodeValue(StringDecoder.L(""));
      sShortName = this.getEmbeddedNodeValue(StringDecoder.L(""));
      sSiteLabel = this.getEmbeddedNodeValue(StringDecoder.L(""));
      sLastmodified = this.getEmbeddedNodeValue(StringDecoder.L(""));
      // Blank site label, keyword and description become null rather than whitespace before they
      // are stored.
      if (sSiteLabel != null && sSiteLabel.trim().length() == 0) {
        sSiteLabel = null;
      }
      if (sKeyword != null && sKeyword.trim().length() == 0) {
        sKeyword = null;
      }
      if (sDesc != null && sDesc.trim().length() == 0) {
        sDesc = null;
      }
      _page = new ExMAPPING(conn);
      try {
        // If the file was set as modified and its name does not exist then skip it.
        if (!((PageSyncHolder)listPages.get(i)).isNew() && !_page.fetchByShortName(sShortName, sSiteName)) {
          LoggingFW.log(40000, this, StringDecoder.L("") + sShortName);
          continue;
        }

        // Maps the remote category id to the local one through the holders; -1, or an id no holder
        // carries, gives -1.
        _page.setCATID(new Integer(findLocalCategoryId(listCategories, Integer.parseInt(sCatID))));
        _page.setDESCRIPTION(sDesc);
        _page.setKEYWORD(sKeyword);
        // The remote value is epoch milliseconds; a non-numeric value throws
        // NumberFormatException, which is not caught here.
        _page.setLASTMODIFIED(new Timestamp(Long.parseLong(sLastmodified)));
        _page.setSHORTNAME(sShortName);
        _page.setSITENAME(sSiteLabel);
        _page.setSUBJECT(sSubject);
        // New pages are inserted; existing ones were loaded by fetchByShortName above, so post
        // updates that row.
        if (((PageSyncHolder)listPages.get(i)).isNew()) {
          LoggingFW.log(10000, this, StringDecoder.L("") + ((PageSyncHolder)listPages.get(i)).getRemoteId() +
                        StringDecoder.L("")  + sSubject);
          _page.insert();
        } else {
          LoggingFW.log(10000, this, StringDecoder.L("") + ((PageSyncHolder)listPages.get(i)).getRemoteId() +
                        StringDecoder.L("") + sSubject);
          _page.post();
        }
        // Runs after insert or post, writing the body under the page's ID and the site label.
        TemplateRenderer generator = new TemplateRenderer();
        generator.writeFile(_page.getID(), sBody, sSiteLabel);
      } catch (SQLException sqlex) {
        LoggingFW.log(40000, this, sqlex.getMessage(), sqlex);
      }
    }
    return true;
  }

  /**
   * For each matching element, builds a local path from the site's upload folder and the URL's
   * last segment, and downloads the image when the file is missing or older than the remote
   * timestamp. Failed downloads and names resolving outside the folder are logged and skipped, so
   * the result is true whenever the list could be read.
   */
  public boolean downloadImages(Connection conn, String sSiteName, String sRemoteName) {
	  if (!readConfig(FileUtil.toConfigSource(sRemoteName))) {
		  LoggingFW.log(40000, this, StringDecoder.L(""));
		  return false;
	  }
    Node node;
    Element elem;
    Element documentElement = document.getDocumentElement();
    NodeList nlistChildren = documentElement.getChildNodes();
    String sURL;
    FileUpload uploader;
    for (int i=0; i<nlistChildren.getLength(); i++) {
      node = nlistChildren.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        elem = (Element)node;
        if (node.getNodeName().equals("")) {
          sURL = elem.getAttribute(StringDecoder.L(""));
          // Compared with File.lastModified, so epoch milliseconds: a local file at 1000 with ts
          // 2000 is downloaded again, while one at 2000 is kept.
          long ts = Long.parseLong(elem.getAttribute(StringDecoder.L("")));
          // Make sure that we have the file and its the same version
          uploader = new FileUpload();
          String sUploadPath = uploader.getUploadPathForAnySite("", sSiteName);
          StringBuffer sbLocalFile = new StringBuffer(sUploadPath);
          // Keeps the last segment with its leading slash, e.g. /img/a/logo.png appends /logo.png
          // to the upload path.
          sbLocalFile.append(sURL.substring(sURL.lastIndexOf('/')));
          File f = new File(sbLocalFile.toString());
          // Canonical paths catch segments such as .. that would resolve to a file outside the
          // upload folder.
          if (!isInsideFolder(new File(sUploadPath), f)) {
            LoggingFW.log(40000, this, "Image name outside of the upload folder: " + sURL);
            continue;
          }
          if (!f.exists() || f.lastModified()<ts) {
            if ( !HttpDownloader.downloadFile(f.getAbsolutePath(), getPrimaryServer()+sURL) ) {
              LoggingFW.log(40000, this, StringDecoder.L("") + getPrimaryServer() + sURL);
              continue;
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Reads the template descriptor and returns its values through the caller's buffers, which are
   * appended to rather than cleared. It also adds the text of each element child of the
   * related-files node, found at most three levels deep, to listRelatedFiles.
   */
  public void fetchTemplateDetails(String sFullPath, StringBuffer sbSkinThemeKey,
      StringBuffer sbSkinThemeVal, StringBuffer sbUploadDir, StringBuffer sbIndexFile, List<String> listRelatedFiles) {

  String sTemp;
  if (!readConfig(FileUtil.toConfigSource(sFullPath))) {
    LoggingFW.log(40000, this, StringDecoder.L(""));
    }
    sbSkinThemeKey.append(getEmbeddedNodeValue(StringDecoder.L("")));
    sbSkinThemeVal.append(getEmbeddedNodeValue(StringDecoder.L("")));
    sbUploadDir.append(getEmbeddedNodeValue(StringDecoder.L("")));
    sbIndexFile.append(getEmbeddedNodeValue(StringDecoder.L("")));
    Element elemRelatedFiles = goDeepAndGetElementNode(StringDecoder.L(""), 3);
    NodeList nlistRelatedFiles = elemRelatedFiles.getChildNodes();
    for (int i=0; i<nlistRelatedFiles.getLength(); i++) {
      Node nodeTemp = nlistRelatedFiles.item(i);
      if (nodeTemp.getNodeType() == Node.ELEMENT_NODE) {
        sTemp = getEmbeddedNodeValue(nodeTemp);
        listRelatedFiles.add(sTemp);
      }
    }
  }

  // Adds every remote category that has no local counterpart to the local server and links it to its
  // local parent category. Always returns true.
  public boolean fixCategories(Connection conn, List<CategorySyncHolder> listCategories) {
    ExCATEGORY _category;
    for (int i=0; i<listCategories.size(); i++) {
      if (((CategorySyncHolder)listCategories.get(i)).getLocal() == null) {
        _category = new ExCATEGORY(conn);
        _category.setDESCRIPTION(((CategorySyncHolder)listCategories.get(i)).getRemote().getDESCRIPTION());
        _category.setSITENAME(((CategorySyncHolder)listCategories.get(i)).getRemote().getSITENAME());
        // A parent id of -1 marks a top-level category, so the remote parent id and tree are
        // copied unchanged.
        if ((((CategorySyncHolder)listCategories.get(i)).getRemote()).getPARENTID().intValue() == -1) {
          _category.setPARENTID(((CategorySyncHolder)listCategories.get(i)).getRemote().getPARENTID());
          _category.setPARENTTREE(((CategorySyncHolder)listCategories.get(i)).getRemote().getPARENTTREE());
        } else {
          // The parent's holder must already have a local category, so a parent has to precede its
          // children in the list or exist locally; a parent missing from the list skips this
          // category.
          if (!linkParentCategory(listCategories, _category, i)) {
            LoggingFW.log(40000, this, StringDecoder.L("") + _category.getDESCRIPTION());
            continue;  // Continue to next category
          }
        }
        try {
          _category.insert();
          LoggingFW.log(20000, this, StringDecoder.L("") + _category.getDESCRIPTION() +
                        StringDecoder.L("") + _category.getPARENTID()+
                        StringDecoder.L("") + _category.getPARENTTREE());
        }catch (SQLException sqlex) {
          LoggingFW.log(40000, this, sqlex.getMessage(), sqlex);
        }
        // The holder gets this category as its local one whether or not the insert succeeded, so
        // later children and pages link to it.
        _category.setReadOnly();
        ((CategorySyncHolder)listCategories.get(i)).setLocal(_category);
      } // End of if
    }
    return true;
  }

  /**
   * Finds the holder whose remote id equals the submitted category's remote parent id, then points
   * the destination at that parent's local id. The parent tree becomes the parent's local tree, a
   * separator and that id, e.g. parent local id 12 with tree T gives T, the separator, then 12.
   * Returns false when no holder matches.
   */
  private boolean linkParentCategory(List<CategorySyncHolder> listCategories, ExCATEGORY catDestination, int submittedCategoryIdx) {
    CategorySyncHolder holderParentCategory;
    int remoteCatId = ((CategorySyncHolder)listCategories.get(submittedCategoryIdx)).
                      getRemote().getPARENTID().intValue();
    for (int j=0; j<listCategories.size(); j++) {
      holderParentCategory = (CategorySyncHolder)listCategories.get(j);
      if ( holderParentCategory.getRemote().getCATID().intValue() == remoteCatId ) {
        catDestination.setPARENTID(holderParentCategory.getLocal().getCATID());
        catDestination.setPARENTTREE(holderParentCategory.getLocal().getPARENTTREE() + StringDecoder.L("") +
                                   catDestination.getPARENTID().toString());
        return true;
      }
    }
    return false;
  }

  /**
   * Walks up the canonical parents of the file and returns true only when one equals the canonical
   * folder, so the folder itself does not count. An IOException while resolving gives false.
   */
  private static boolean isInsideFolder(File folder, File file) {
    try {
      File base = folder.getCanonicalFile();
      for (File p = file.getCanonicalFile().getParentFile(); p != null; p = p.getParentFile()) {
        if (p.equals(base)) {
          return true;
        }
      }
    } catch (IOException ex) {
      return false;
    }
    return false;
  }

  /**
   * Returns the local id of the holder whose remote id matches; -1 means no category and is also
   * the result when nothing matches.
   */
  private int findLocalCategoryId(List<CategorySyncHolder> listCategories, int remoteCatId) {
    if ( remoteCatId == -1)
      return -1;
    for (int i=0; i<listCategories.size(); i++) {
      if ((((CategorySyncHolder)listCategories.get(i)).getRemote()).getCATID().intValue() == remoteCatId) {
        // The matching holder's local category must be set, which fixCategories ensures for every
        // holder it could link.
        return (((CategorySyncHolder)listCategories.get(i)).getLocal()).getCATID();
      }
    }
    return -1;
  }

  /**
   * Fetches the template list from the primary server and adds one SiteTemplate, marked as not
   * local, per matching element with its main and sub category, name and directory. Returns false
   * when the fetch or the parse fails.
   */
  public boolean loadRemoteTemplates(List<SiteTemplate> listTemplates) {
	  String sTemplateSubdom = StringDecoder.L("");

	  String sFullPath;
	  try {
		  sFullPath = FileUtil.fetchUrl(getPrimaryServer() + sTemplateSubdom);
	  } catch (VelroniaException ex) {
		  LoggingFW.log(40000, this, ex.getMessage(), ex);
		  return false;
	  }
	  if (!readConfig(FileUtil.toConfigSource(sFullPath))) {
		  LoggingFW.log(40000, this, StringDecoder.L(""));
		  return false;
	  }
	  SiteTemplate site;
	  Node node;
	  Element documentElement = document.getDocumentElement();
	  NodeList nlistChildren = documentElement.getChildNodes();
	  for (int i = 0; i < nlistChildren.getLength(); i++) {
		  node = nlistChildren.item(i);
		  if (node.getNodeType() == Node.ELEMENT_NODE) {
			  if (node.getNodeName().equals(StringDecoder.L(""))) {
				  site = new SiteTemplate();
				  site.setLocal(false);  // That is a remote template
				  site.setMainCategory( getEmbeddedNodeValue(node, StringDecoder.L("")) );
				  site.setSubCategory( getEmbeddedNodeValue(node, StringDecoder.L("")) );
				  site.setTemplateName(getEmbeddedNodeValue(node, ""));
				  site.setTemplateDir(new File(getEmbeddedNodeValue(node, StringDecoder.L(""))));
				  listTemplates.add(site);
				  LoggingFW.log(10000, this, StringDecoder.L("") +
		                  site.getTemplateName() + StringDecoder.L(""));
			  }
		  }
	  }
    return true;
  }

  /**
   * For each matching element, looks up the local page by short name and site. A page with no
   * local copy is queued as new; one whose local last-modified time is earlier than the remote
   * time is queued as an update; the rest are skipped.
   */
  public boolean loadPagesFromXML(Connection conn, String sSiteName, String sRemoteName, List<PageSyncHolder> listPages) {
    if (!readConfig(FileUtil.toConfigSource(sRemoteName))) {
      LoggingFW.log(40000, this, StringDecoder.L(""));
      return false;
    }
    PageSyncHolder page;
    Node node;
    Element elem;
    ExMAPPING _myPage;
    Element documentElement = document.getDocumentElement();
    NodeList nlistChildren = documentElement.getChildNodes();
    TemplateRenderer generator = new TemplateRenderer();

    for (int i = 0; i < nlistChildren.getLength(); i++) {
      node = nlistChildren.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        elem = (Element) node;
        if (node.getNodeName().equals(StringDecoder.L(""))) {
          String sShortName = elem.getAttribute(StringDecoder.L(""));
          String sID = elem.getAttribute("");
          // Find the page at the local server.
          _myPage = generator.findMapping(conn,sShortName,sSiteName);
          if (_myPage == null) { // Not found
            page = new PageSyncHolder();
            // Integer.parseInt throws NumberFormatException on a non-numeric id, which ends the
            // load.
            page.setRemoteId(Integer.parseInt(sID));
            page.setNew(true);
            listPages.add(page);
          }
          else { // Page found found. Validate it by comparing the last modified
            // Example: local 1000 ms and remote 2000 ms queues an update, while equal times do
            // not.
            Timestamp tsRemote = new Timestamp(Long.parseLong(elem.getAttribute(StringDecoder.L(""))));
            if ( _myPage.getLASTMODIFIED().before(tsRemote) ) {
            	page = new PageSyncHolder();
                page.setRemoteId(Integer.parseInt(sID));
                page.setNew(false);
                listPages.add(page);
              }
          }
        }
      }
    }
    return true;
  }

  /**
   * Builds the base URL from the configured host and optional port, reading AppConfig on every
   * call. Returns null when no host is configured; a port is appended after a separator, and the
   * result is wrapped in fixed prefix and suffix text.
   */
  public static String getPrimaryServer() {
    String sPrimaryServer = AppConfig.getInstance().getStringValue(StringDecoder.L(""), "");
    if ( sPrimaryServer.length() == 0)
      return null;
    String sPort = AppConfig.getInstance().getStringValue(StringDecoder.L(""), "");
    if ( sPort.length() > 0 ) {
      sPrimaryServer += StringDecoder.L("") + sPort;
    }
    sPrimaryServer = StringDecoder.L("") +
                     sPrimaryServer + "";
    return sPrimaryServer;
  }

}
