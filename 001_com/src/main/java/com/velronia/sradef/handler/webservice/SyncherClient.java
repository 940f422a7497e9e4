package com.velronia.sradef.handler.webservice;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.httpclient.HttpFetcher;
import com.velronia.commons.util.xml.XmlConfig2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.template.TemplateFolder;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.handler.FileUpload;
import com.velronia.sradef.util.PageIncludeProcessor;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class SyncherClient extends XmlConfig2 {

   /**
    * Just before this method was called, we obtained a list of remote
    * categories at the server. Now. This method will compare the remote list
    * with the locally available list of categories. If a local category is
    * found for any of the items, the holder object is updated with the local
    * reference to it. If a local category is not found, the remote category is
    * automatically created locally and the local category reference is updated
    * in the corresponding holder. This way, the page can now be assigned to
    * corresponding local categories regardless of their names or categories.
    * 
    * @param con
    */
   public boolean fixCategories(Connection con, List<CategorySyncHolder> list) {

      for (int i = 0; i < list.size(); i++) {

         if (list.get(i).getLocal() != null) {
            continue;
         }

         // The local has been forcefully created. This approach does not take
         // into account the possibility that one categry may have been
         // inserted into the server or changed after a previous synch
         ExCATEGORY local = new ExCATEGORY(con);
         local.setDESCRIPTION(list.get(i).getRemote().getDESCRIPTION());
         local.setSITENAME(list.get(i).getRemote().getSITENAME());
         // Link parent
         if (list.get(i).getRemote().getPARENTID() == -1) {
            local.setPARENTID(list.get(i).getRemote().getPARENTID());
            local.setPARENTTREE(list.get(i).getRemote().getPARENTTREE());

         } else {
            if (!linkParentCategory(list, local, i)) {
               LoggingFW.log(40000, this, StringDecoder.decode("") + local.getDESCRIPTION());
               continue;
            }
         }

         try {
            local.insert();
            LoggingFW.log(20000, this, StringDecoder.decode("") + local.getDESCRIPTION() + StringDecoder.decode("")
                  + local.getPARENTID() + StringDecoder.decode("") + local.getPARENTTREE());
         } catch (SQLException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
         }
         local.setReadOnly();
         list.get(i).setLocal(local);
      }

      return true;

   }

   /**
    * Downloads the images listed in the XML from the primary server when they
    * are missing locally or older than the remote copy.
    * 
    * @param con
    *           Type: Connection
    * @param siteName
    *           Type: String
    * @param xmlPathname
    *           Type: String
    * @return true, if successful; false, otherwise
    */
   public boolean downloadImages(Connection con, String siteName, String xmlPathname) {

      if (!readConfig(FileUtil.toStream(xmlPathname))) {
         LoggingFW.log(40000, this, StringDecoder.decode(""));
         return false;
      }

      NodeList nodes = document.getDocumentElement().getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++) {
         Node node = nodes.item(i);
         if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element element = (Element) node;
            if (node.getNodeName().equals("")) {
               String imagePath = element.getAttribute("");
               long remoteModified = Long.parseLong(element.getAttribute(StringDecoder.decode("")));
               String uploadPath = new FileUpload().getUploadPathForAnySite("", siteName);
               String fileName = imagePath.substring(imagePath.lastIndexOf('/'));
               File file = new File(uploadPath + fileName);
               if ((!file.exists() || file.lastModified() < remoteModified)
                     && !HttpFetcher.downloadToPath(file.getAbsolutePath(), getPrimaryServer() + imagePath)) {
                  LoggingFW.log(40000, this, StringDecoder.decode("") + getPrimaryServer() + imagePath);
               }
            }
         }
      }

      return true;
   }

   /**
    * Loads the categories from the XML file.
    * 
    * @param con
    *           Type: Connection
    * @param siteName
    *           Type: String
    * @param xmlPathname
    *           Type: String
    * @return true, if successful; false, otherwise
    */
   public boolean loadCategoriesFromXML(Connection con, String siteName, String xmlPathname, List<CategorySyncHolder> list) {

      if (!readConfig(FileUtil.toStream(xmlPathname))) {
         LoggingFW.log(40000, this, StringDecoder.decode(""));
         return false;
      }

      NodeList nodes = document.getDocumentElement().getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++) {
         Node node = nodes.item(i);
         if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element element = (Element) node;
            if (node.getNodeName().equals(StringDecoder.decode(""))) {
               String categoryName = element.getAttribute(StringDecoder.decode(""));
               CategorySyncHolder remote = new CategorySyncHolder();
               remote.getRemote().setCATID(new Integer(element.getAttribute(StringDecoder.decode(""))));
               remote.getRemote().setDESCRIPTION(categoryName);
               remote.getRemote().setPARENTID(new Integer(element.getAttribute(StringDecoder.decode(""))));
               remote.getRemote().setPARENTTREE(element.getAttribute(StringDecoder.decode("")));

               ExCATEGORY category = new ExCATEGORY(con);
               try {
                  if (category.fetchByCategoryName(categoryName, siteName)) {
                     category.setReadOnly();
                     remote.setLocal(category);
                  }
               } catch (SQLException e) {
                  LoggingFW.log(40000, this, e.getMessage(), e);
               }

               list.add(remote);

            }// TAG - category
         }// element type
      }

      return true;
   }

   /**
    * Reads the pages listed in the XML. A page without a local mapping is
    * queued as new; a page whose local modification time is older than the
    * timestamp in the XML is queued for an update.
    * 
    * @param con
    *           Type: Connection
    * @param siteName
    *           Type: String
    * @param xmlPathname
    *           Type: String
    * @param list
    * @return true, if successful; false, otherwise
    */
   public boolean loadPagesFromXML(Connection con, String siteName, String xmlPathname, List<PageSyncHolder> list) {

      if (!readConfig(FileUtil.toStream(xmlPathname))) {
         LoggingFW.log(40000, this, StringDecoder.decode(""));
         return false;
      }

      NodeList nodes = document.getDocumentElement().getChildNodes();
      PageIncludeProcessor proc = new PageIncludeProcessor();
      for (int i = 0; i < nodes.getLength(); i++) {
         Node n = nodes.item(i);
         if (n.getNodeType() == Node.ELEMENT_NODE) {
            Element element = (Element) n;
            if (n.getNodeName().equals(StringDecoder.decode(""))) {
               // Attributes
               String shortName = element.getAttribute(StringDecoder.decode(""));
               String splashPageId = element.getAttribute("");
               ExMAPPING existingMapping = proc.findMapping(con, shortName, siteName);
               if (existingMapping == null) {
                  PageSyncHolder psHolder = new PageSyncHolder();
                  psHolder.setRemoteId(Integer.parseInt(splashPageId));
                  psHolder.setNew(true);
                  list.add(psHolder);
               } else {
                  Timestamp remoteTimestampOfXML = new Timestamp(Long.parseLong(element.getAttribute(StringDecoder.decode(""))));
                  if (existingMapping.getLASTMODIFIED().before(remoteTimestampOfXML)) {
                     PageSyncHolder psHolder = new PageSyncHolder();
                     psHolder.setRemoteId(Integer.parseInt(splashPageId));
                     psHolder.setNew(false);
                     list.add(psHolder);
                  }
               }

            }
         }
      }

      return true;

   }

   /**
    * Loads the templates from the remote server.
    * 
    * @param list
    * @return true, if successful; false, otherwise
    */
   public boolean loadRemoteTemplates(List<TemplateFolder> list) {
      String path = StringDecoder.decode("");
      String fname;
      try {
         fname = FileUtil.downloadXml(getPrimaryServer() + path);
      } catch (VelroniaException e1) {
         LoggingFW.log(40000, this, e1.getMessage(), e1);
         return false;
      }
      if (!readConfig(FileUtil.toStream(fname))) {
         LoggingFW.log(40000, this, StringDecoder.decode(""));
         return false;
      }
      NodeList nodes = document.getDocumentElement().getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++) {
         Node node = nodes.item(i);
         if (node.getNodeType() == Node.ELEMENT_NODE) {
            if (node.getNodeName().equals(StringDecoder.decode(""))) {
               TemplateFolder tf = new TemplateFolder();
               tf.setEnabled(false);
               tf.setName(getEmbeddedNodeValue(node, StringDecoder.decode("")));
               tf.setDescription(getEmbeddedNodeValue(node, StringDecoder.decode("")));
               tf.setAuthor(getEmbeddedNodeValue(node, ""));
               tf.setDirectory(new File(getEmbeddedNodeValue(node, StringDecoder.decode(""))));
               list.add(tf);
               LoggingFW.log(10000, this, StringDecoder.decode("") + tf.getName() + StringDecoder.decode(""));
            }
         }
      }

      return true;
   }

   /**
    * This method takes the template XML file and reads the various parameters
    * from that file.
    * 
    * @param inPathname
    *           The file name to load
    * @param tName
    *           The name of the template
    * @param tDesc
    *           A brief description of the template
    * @param tAuthor
    *           Name of the author
    * @param tVersion
    *           Version of the template
    * @param extras
    *           The values of the child elements of the extras node
    */
   public void fetchTemplateDetails(String inPathname, StringBuffer tName, StringBuffer tDesc, StringBuffer tAuthor, StringBuffer tVersion, List<String> extras) {

      if (!readConfig(FileUtil.toStream(inPathname))) {
         LoggingFW.log(40000, this, StringDecoder.decode(""));
      }

      tName.append(getEmbeddedNodeValue(StringDecoder.decode("")));
      tDesc.append(getEmbeddedNodeValue(StringDecoder.decode("")));
      tAuthor.append(getEmbeddedNodeValue(StringDecoder.decode("")));
      tVersion.append(getEmbeddedNodeValue(StringDecoder.decode("")));

      Element tempParent = goDeepAndGetElementNode(StringDecoder.decode(""), 3);
      NodeList nodes = tempParent.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++) {
         Node n = nodes.item(i);
         if (n.getNodeType() == Node.ELEMENT_NODE) {
            extras.add(getEmbeddedNodeValue(n));
         }
      }

   }

   // ///////////////////////////////////////////
   // / Private Method
   // ///////////////////////////////////////////

   /**
    * This method searches the parent category under the main list. If found,
    * the parent id and the parent tree of the new category are taken from the
    * local reference of the parent. It should be noted that this method does
    * not support a deep category at this moment, but this could be easily be
    * supported by making this method recursive.
    * 
    * @param list
    *           Type: List
    * @param newLocal
    *           Type: ExCATEGORY
    * @param index
    *           Type: int
    * @return true, if successful; false, otherwise
    */
   private boolean linkParentCategory(List<CategorySyncHolder> list, ExCATEGORY newLocal, int index) {

      int parentId = list.get(index).getRemote().getPARENTID();
      for (int i = 0; i < list.size(); i++) {
         if (list.get(i).getRemote().getCATID() == parentId) {
            newLocal.setPARENTID(list.get(i).getLocal().getCATID());
            newLocal.setPARENTTREE(list.get(i).getLocal().getPARENTTREE() + StringDecoder.decode("") + newLocal.getPARENTID().toString());
            return true;
         }
      }

      return false;
   }

   /**
    * Gets the primary server parameter.
    * 
    * @return Type: String
    */
   public static String getPrimaryServer() {
      String host = AppConfig.getInstance().getStringValue(StringDecoder.decode(""), "");
      if (host.length() == 0) {
         return null;
      }
      String port = AppConfig.getInstance().getStringValue(StringDecoder.decode(""), "");
      if (port.length() > 0) {
         host = host + StringDecoder.decode("") + port;
      }

      return StringDecoder.decode("") + host + "";

   }

   /**
    * Returns the local id of the category whose remote id is given, or -1 if
    * there is none.
    */
   private int findLocalCategoryId(List<CategorySyncHolder> list, int rCatId) {
      if (rCatId == -1) {
         return -1;
      }

      for (int i = 0; i < list.size(); i++) {
         if (list.get(i).getRemote().getCATID() == rCatId) {
            return list.get(i).getLocal().getCATID();
         }
      }
      return -1;
   }

   /**
    * Fetches every queued page from the remote server and inserts or updates
    * the local mapping together with its content.
    * 
    * @param remoteServerUrl
    *           Type: String
    * @param con
    *           Type: Connection
    * @param siteName
    *           Type: String
    * @param catList
    *           Type: List
    * @param psList
    *           Type: List
    * @return true, if successful; false, otherwise
    */
   public boolean fixPages(String remoteServerUrl, Connection con, String siteName, List<CategorySyncHolder> catList, List<PageSyncHolder> psList) throws VelroniaException {

      for (int i = 0; i < psList.size(); i++) {

         String splashPageId = StringDecoder.decode("") + psList.get(i).getRemoteId();

         String fname = FileUtil.downloadXml(remoteServerUrl + splashPageId);

         if (!readConfig(FileUtil.toStream(fname))) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + psList.get(i).getRemoteId());
            return false;
         }

         String subject = getEmbeddedNodeValue(StringDecoder.decode(""));
         String content = getEmbeddedNodeValue(StringDecoder.decode(""));
         String keyword = getEmbeddedNodeValue(StringDecoder.decode(""));
         String description = getEmbeddedNodeValue(StringDecoder.decode(""));
         String categoryId = getEmbeddedNodeValue(StringDecoder.decode(""));
         String shortName = getEmbeddedNodeValue(StringDecoder.decode(""));
         String siteName1 = getEmbeddedNodeValue(StringDecoder.decode(""));
         String lastModified = getEmbeddedNodeValue(StringDecoder.decode(""));

         if (siteName1 != null && siteName1.trim().length() == 0) {
            siteName1 = null;
         }
         if (keyword != null && keyword.trim().length() == 0) {
            keyword = null;
         }
         if (description != null && description.trim().length() == 0) {
            description = null;
         }

         // Save HTML
         ExMAPPING hold = new ExMAPPING(con);
         try {
            // If this is already available, update it.
            if (psList.get(i).isNew() || hold.fetchByShortName(shortName, siteName)) {

               hold.setCATID(new Integer(findLocalCategoryId(catList, Integer.parseInt(categoryId))));
               hold.setDESCRIPTION(description);
               hold.setKEYWORD(keyword);
               hold.setLASTMODIFIED(new Timestamp(Long.parseLong(lastModified)));
               hold.setSHORTNAME(shortName);
               hold.setSITENAME(siteName1);
               hold.setSUBJECT(subject);
               if (psList.get(i).isNew()) {
                  LoggingFW.log(10000, this, StringDecoder.decode("") + psList.get(i).getRemoteId() + StringDecoder.decode("") + subject);
                  hold.insert();
               } else {
                  LoggingFW.log(10000, this, StringDecoder.decode("") + psList.get(i).getRemoteId() + StringDecoder.decode("") + subject);
                  hold.post();
               }

               PageIncludeProcessor pp = new PageIncludeProcessor();
               pp.saveVersionedFile(hold.getID(), content, siteName1);

            } else {
               LoggingFW.log(40000, this, StringDecoder.decode("") + shortName);
            }
         } catch (SQLException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
         }

      }

      return true;
   }
}
