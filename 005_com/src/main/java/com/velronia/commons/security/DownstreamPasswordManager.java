package com.velronia.commons.security;

import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduling.ErrorDisplayer;
import com.velronia.commons.util.scheduling.ScheduledTask;
import unnamed.StringDecoder;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Keeps the passwords of downstream users together with the time they were set.
 * 
 * <p>
 * The data is kept in an XML file whose location is taken from a system property.
 * Changes are written out when the scheduled task runs.
 */
public class DownstreamPasswordManager  extends XmlConfigFile implements ScheduledTask {

   private static final String passwordTag = "Password";
   private static final String userTag = "User";
   
   private boolean dirty = false;
   private static final String userNameTag = "UserName";

   private static final String rootTag =  "DownstreamUsers"; 

   /** If this property is defined, the downstream password capability will be enabled */
   public static final String enablePropertyName = "enable.downstream.password.manager";
   
   /** Value stored against a user name: the time it was set and the password */
   static private class UserEntry {
      long timeStamp;
      String password;
   }
   
   private Hashtable<String, UserEntry> users = new Hashtable<String, UserEntry>();
   private boolean registered = false;
   
   private boolean save(){

      if ( !dirty )
         return true;
      
      // Create a new document
      document = createNewDocument();
      Node root = document.createElement(rootTag);
      Element user;
      String u;
      UserEntry ue;

      Node users = document.createElement(usersTag);
      for ( Enumeration<String> en = this.users.keys(); en.hasMoreElements(); ){
         u = en.nextElement();
         ue = this.users.get(u);
         
         user = document.createElement(userTag);
         addElementWithValue(user, userNameTag, u);
         addPasswordElement(user, passwordTag, ue.password);
         addElementWithValue(user, emptyTag, ue.timeStamp+"");
         
         users.appendChild(user);
      }
      
      root.appendChild(users);      
      document.appendChild(root);      
      
      boolean tmpRet = savePretty(getConfigFile());
      dirty = false;
      return tmpRet;
   }

   /**
    * Returns the password for a particular userName<br>
    * If no user was found, this method will return a null value
    * 
    * @param userName
    * @return
    */
   public String getPassword( String userName ){
      if ( userName == null )
         return null;
      userName = userName.toLowerCase();
      UserEntry ue = users.get(userName.toLowerCase());
      if ( ue == null )
         return null;
      return ue.password;
   }
   
   /**
    * Sets the password for a particular userName<br>
    * The method does not verify the strength of the password. It is the responsibility of the caller of this method
    * to make sure the password is strong enough.<br>
    * If the password is a null value, the entry will be deleted<br>
    * If the userName is a null value, no action will be taken
    * 
    * @param userName
    * @param password
    */   
   public void setPassword( String userName, String password){
      if ( userName == null )
         return;
      
      userName = userName.toLowerCase();

      UserEntry ue = users.get(userName);
      if( ue == null ){
         // No user found, create it and add to the hash
         ue = new UserEntry();
         users.put(userName, ue);
      }else{
         // User found, deleting it can be considered if the password is null
         if( password == null ){
            users.remove(userName);
            dirty = true;
            return;
         }         
      }
      ue.timeStamp = System.currentTimeMillis();
      ue.password = password;
      dirty = true;
   }
   
   public void deleteConfigFile(){
      getConfigFile().delete();
   }

   private File getConfigFile(){
      String loc = System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
      return new File(loc);      
   }

   @Override
   public void runScheduledTask( boolean beingUnloaded ){
      save();
   }
   
   private static DownstreamPasswordManager instance = null;
   
   /**
    * Returns the instance of the Downstream Password Manager
    * The saved data will be loaded upon initialization
    * @return
    */
   static public DownstreamPasswordManager getInstance(){
      if( instance == null )
         instance = new DownstreamPasswordManager();
      return instance;
   }
   
   private DownstreamPasswordManager(){
      load();
   }
   
   private boolean load(){
         
      // If the file doesn't exist, there is nothing to read
      File tmp = getConfigFile();
      if ( !tmp.exists() )
         return false;

      // If the file exists, but is not readable, deal with it
      if ( !readConfigFile(tmp))
         return false;
      
      users.clear();
      Node users = goDeepAndGetElementNode(usersTag, 2);
      if ( users != null ) {
         UserEntry ue;
         Node userList, userNode;
         userList = users;
         NodeList nl = userList.getChildNodes();
         for ( int i = 0; i < nl.getLength(); i++ ){
            userNode = nl.item(i);
            if ( userNode.getNodeType() == Node.ELEMENT_NODE ) {
               ue = new UserEntry();
               ue.timeStamp = getEmbeddedNodeValueLong( userNode, emptyTag, 0);
               ue.password = getEmbeddedPassword( userNode, passwordTag);
               
               String userName = getEmbeddedNodeValue(userNode, userNameTag);
               if ( !userName.isEmpty() )
                  this.users.put(userName, ue);
            }
         }
      }
      return true;
   }
   
   static private final String usersTag = "Users";
   
   private static final String emptyTag = "";
   
   @Override
   public String getScheduledTaskName(){
      return StringDecoder.xorDecode("");
   }

   /**
    * Registers this manager as a scheduled task; does nothing if it is already registered
    *
    */
   public void register(){
      
      if( registered )
         return;
      
      LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
      ErrorDisplayer.getInstance().addTask(this);
      registered = true;
   }
   
   /**
    * Checks if the downstream password manager is enabled by checking that
    * (a) a parameter has been passed to the JVM enabling it, and
    * (b) a configuration file exists 
    * 
    * @return
    */
   
   public boolean isEnabled(){
      String str = System.getProperty(enablePropertyName, StringDecoder.xorDecode(""));
      if( !str.equals(StringDecoder.xorDecode("")) )
         return false;
      
      if ( !getConfigFile().exists() )
         return false;
      
      return true;
   }
}
