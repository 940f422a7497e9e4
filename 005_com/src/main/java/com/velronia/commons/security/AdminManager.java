package com.velronia.commons.security;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.tfa.TFARecord;
import com.velronia.commons.tfa.TfaManager;
import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdminManager extends XmlConfigFile {

   private List<AdminRecord> admins = new ArrayList<AdminRecord>();
   private static File configFile = new File("config", StringDecoder.xorDecode(""));
   
   public void setConfigFile(File configFile) {
      this.configFile = configFile;
   }
   
   public boolean isAdmin(String id){
      if ( id == null || id.isEmpty() )
         return false;
      if ( null != findAdmin(id) )
         return true;
      else
         return id.equalsIgnoreCase("admin");
   }
   
   
   private AdminManager(){
      load();
   }
   
   @SuppressWarnings("unchecked")
   public String getAllowedIps(String id){
      AdminRecord ar = findAdmin(id);
      if ( ar != null )
         return ar.allowedIps;
      else
         return "";
   }
   
   private AdminRecord findAdmin(String adminName){
      if ( adminName == null )
         return null;
      
      AdminRecord ar;
      for ( Iterator<AdminRecord> it = admins.iterator(); it.hasNext(); ){
         ar = it.next();
         if ( ar.userId.equalsIgnoreCase(adminName) )
            return ar;
      }
      return null;
   }
   
   /**
    * Returns an unsorted map of the admin names and TFA states
    * @return
    */
   public Map<String, Integer> getTfaStateMap(){
      Hashtable<String, Integer> h = new Hashtable<String, Integer>();
      for ( Iterator<AdminRecord> it = admins.iterator(); it.hasNext(); ){
         AdminRecord ar = it.next();
         h.put(ar.userId, getTfaState(ar.userId).getNumVal());
      }
      return h;      
   }
   
   public boolean removeAdmin( String userId){
      AdminRecord comp;
      for ( Iterator<AdminRecord> it = admins.iterator(); it.hasNext(); ){
         comp = it.next();
         if ( comp.userId.equalsIgnoreCase(userId)){
            return admins.remove(comp);
         }
      }
      return false;
   }
   
   public boolean save(){
      document = createNewDocument();
      Node adminAuthRoot = document.createElement(adminLoginsTag);
      document.appendChild(adminAuthRoot);
      Node adminRoot = document.createElement(adminsTag);

      Element admElement;
      AdminRecord ar;
      for ( Iterator<AdminRecord> it = admins.iterator(); it.hasNext(); ){
         ar = it.next();
         
         // Append the new element and save off the node
         admElement = document.createElement(adminElement);
         addElementWithValue(admElement, uidTag, ar.userId);
         addElementWithValue(admElement, roleTag, ar.role+"" );
         addElementWithValue(admElement, levelTag, ar.level+"" );
         addPasswordElement(admElement, emptyTag, ar.password);
         addElementWithValue(admElement, allowedIpsTag, ar.allowedIps);
         adminRoot.appendChild(admElement);
      }

      adminAuthRoot.appendChild(adminRoot);
      
      return savePretty(configFile);
   }
   
   /**
    * If the admin was not found, this method returns an empty string
    * @param adminName
    * @return
    */
   @SuppressWarnings("unchecked")
   public String getPassword( String adminName){
      AdminRecord ar = findAdmin(adminName);
      if ( ar != null )
         return ar.password;
      else
         return "";
   }
   
   private static AdminManager instance = null;
   
   /**
    * Returns the instance of the AdminManager
    * @return
    */
   static public AdminManager getInstance(){
      if( instance == null )
         instance = new AdminManager();
      return instance;
   }   
   
   
   private boolean load(){
      
      if ( !configFile.exists() ){
         return false;
      }
      
      try{
         InputStream tmpIS = new FileInputStream(configFile);
         if ( !readConfig(tmpIS) ){
            LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
            tmpIS.close();
            return false;
         }

         Node scheduler;
         scheduler = goDeepAndGetElementNode(adminsTag, 2);
         if ( scheduler != null ) {
            AdminRecord ar;
            Node adminList, adminNode;
            adminList = scheduler;
            NodeList nl = adminList.getChildNodes();
            for ( int i = 0; i < nl.getLength(); i++ ){
               adminNode = nl.item(i);
               if ( adminNode.getNodeType() == Node.ELEMENT_NODE ) {
                  ar = new AdminRecord();
                  ar.userId = getEmbeddedNodeValue(adminNode, uidTag , "");
                  ar.role = getEmbeddedNodeValueInt(adminNode, roleTag, 0);
                  ar.level = getEmbeddedNodeValueInt(adminNode, levelTag, 0);
                  ar.password = getEmbeddedPassword(adminNode, emptyTag);
                  ar.allowedIps = getEmbeddedNodeValue(adminNode, allowedIpsTag, "");
                  admins.add(ar);
               }
            }
         }

         tmpIS.close();
      }catch( IOException ioe){
         LoggingFW.log(40000, this, StringDecoder.xorDecode("") + configFile + StringDecoder.xorDecode("") + ioe.getMessage());
         return false;
      }
      return true;
   }
   
   final static private String adminLoginsTag = "adminLogins";
   final static private String adminsTag = "admins";
   final static private String adminEntryTag = "admin";
   final static private String uidTag = "uid";
   final static private String roleTag = "role";
   final static private String levelTag = "level";
   final static private String allowedIpsTag = "allowedIPs";
   final static private String emptyTag = "";
   final static private String adminElement = "admin";
   
   public boolean saveAdmin(String userId, String password, int role, int level, String allowedIps ) throws InvalidInputException{
      // Try to locate the admin on the list
      AdminRecord ar = findAdmin(userId);
      if ( ar == null ){
         // Does not exist yet, create a new admin
         if ( userId == null || userId.isEmpty() )
            throw new InvalidInputException(StringDecoder.xorDecode(""));
         if ( password == null || password.isEmpty() )
            throw new InvalidInputException(StringDecoder.xorDecode(""));
         
         ar = new AdminRecord();
         ar.userId = userId;
         ar.password = password;
         ar.level = level;
         ar.role = role;
         ar.allowedIps = allowedIps==null?"":allowedIps;
         admins.add(ar);
         return true;
      }else{
         // Existed prior, update
         if( password != null && password.length() > 0 )
            ar.password = password;
         ar.role = role;
         ar.level = level;
         ar.allowedIps = allowedIps;
      }
      return false;
   }

   /**
    * Reloads the admin file clearing out the table
    *
    */
   public void reload(){
      admins.clear();
      load();
   }
   
   public Map<String, String> getAllowedIpsMap(){
      Hashtable<String, String> h = new Hashtable<String, String>();
      for ( Iterator<AdminRecord> it = admins.iterator(); it.hasNext(); ){
         AdminRecord ar = it.next();
         h.put(ar.userId, ar.allowedIps==null?"":ar.allowedIps);
      }
      return h;
   }
   
   public int getAdminCount(){
      if ( !configFile.exists() ){
         // File not found
         return -1;
      }
      return admins.size();
   }
   
   /**
    * Checks the credentials of an admin and, when a remote IP is given, the admin's allowed IP list.<br>
    * The role is -1 if the admin was not found, -2 if the password is wrong and -3 if the IP is not allowed
    */
   public EncryptedToken authenticate(String userId, String password, String remoteIP ){
      AdminRecord ar = findAdmin(userId);
      if ( ar == null )
         return new EncryptedToken(userId, -1, 0);
      
      if ( password == null || !MessageDigest.isEqual(ar.password.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8)) )
         return new EncryptedToken(userId, -2, 0);
            
      // Check if users can only access the resource from a certain IP address
      if ( remoteIP == null ) {
         // IP is null, no IP address was specified
         return new EncryptedToken(userId, ar.role, ar.level);
      } else {
         // IP is not null, result will be valid as long as the list has no IP or if the source IP matches
         AllowedIpList aip = new AllowedIpList();
         if ( !aip.addIps(ar.allowedIps) ){
            return new EncryptedToken(userId, ar.role, ar.level);            
         }
         if ( aip.isAllowed( remoteIP ))
            return new EncryptedToken(userId, ar.role, ar.level);
      }
      
      return new EncryptedToken(userId, -3, 0);
   }

   /**
    * Returns the TFA state for a particular admin
    * @return
    */
   public TfaState getTfaState(String userName){
      TFARecord tfa = TfaManager.getInstance().getRecord(userName);      
      if ( tfa != null && tfa.isActive() ){
         long disabledValue = tfa.getDisabledUntil();
         if ( disabledValue > System.currentTimeMillis() )
            return TfaState.tsTemporarilyDisabled;
         else
            return TfaState.tsEnabled;
      }else{
         return TfaState.tsDisabled;
      }      
   }

   /**
    * 
    * @return a sorted list of all admin names
    */
   public List<String> getAdminNames(){
      List<String> sa = new ArrayList<String>();
      for ( Iterator<AdminRecord> it = admins.iterator(); it.hasNext(); ){
         AdminRecord ar = it.next();
         sa.add(ar.userId);
      }
      Collections.sort(sa);
      return sa;
   }

   /**
    * Sets a new password for a particular admin<br>
    * If the admin was not found no action will be taken<br> 
    * @param adminName
    * @param newPassword
    */
   public void setPassword(String adminName, String newPassword ) {
      AdminRecord ar = findAdmin(adminName);
      if ( ar == null )
         return ;
      ar.password = newPassword;
      save();
   }
}
