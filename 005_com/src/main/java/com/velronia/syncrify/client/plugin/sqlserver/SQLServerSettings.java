/*
 * Holds SQL Server connection settings as plugin settings, mostly through plain accessors. Two
 * getters supply defaults and store them back into their fields: getPort turns any value of zero
 * or below into 1433, and getHost turns a null or blank host into localhost. The database field
 * may name several databases separated by LIST_SEPARATOR. getDatabaseList splits that text, and
 * getDatabaseIfSingle returns it only when it names a single database.
 */
package com.velronia.syncrify.client.plugin.sqlserver;

import com.velronia.syncrify.client.plugin.PluginSettings;

import java.util.ArrayList;
import java.util.List;

import com.velronia.commons.util.TokenHolder;
import unnamed.StringDecoder;

public class SQLServerSettings extends PluginSettings {

   public static final char LIST_SEPARATOR = ','; // Multiple databases to use comma as separator
   
   private String host;
   private int port;
   private String database;
   private String login;
   private String instanceName;
   private String fileLocation;
   private String password;
   private boolean integratedSecurity;
   private boolean autoRestore;
   /**
    * Defaults to true, while autoRestore and integratedSecurity default to false.
    */
   private boolean retainWorkFile = true;

   public void setAutoRestore (boolean b) {
	   autoRestore = b;
   }
   
   /**
    * Returns a fixed decoded string when the database is null or blank, or when a separator
    * appears after the first character, as in Sales,HR. Otherwise it returns the stored text
    * untrimmed. A separator at index 0 does not count, because the test is greater than zero.
    */
   public String getDatabaseIfSingle() {
	   if (database == null || database.trim().length() == 0) {
		   return StringDecoder.xorDecode("");
	   }
	   
	   if (database.indexOf(LIST_SEPARATOR) > 0) {
		   return StringDecoder.xorDecode("");
	   }
	   return database;
   }
   
   public void setPort (int newPort){
       port = newPort;
   }   
   
   public boolean isRetainWorkFile() {
	   return retainWorkFile;
   }
   
   public int getPort() {
	   // The default is written into the field, so every later read returns 1433 directly.
	   if( port <= 0)
	       port = 1433;
	   return port;
   }

   /**
    * Returns the database names, split on {@link #LIST_SEPARATOR} and
    * trimmed.
    * 
    * @return list of database names
    */
   public List<String> getDatabaseList() {
      // Reads through getDatabase, so the split runs over the raw stored text. Each token is then
      // trimmed, so Sales, HR yields Sales and HR.
      TokenHolder df = new TokenHolder(getDatabase(), LIST_SEPARATOR, false);
      List<String> list = df.getTokenList();
      List<String> newList = new ArrayList<String>(list.size());
      for (String entry : list) {
         newList.add(entry.trim());
      }
      return newList;
   }
   
   public void setPassword(String newPassword) {
		password = newPassword;
   }
   
   public boolean isAutoRestore() {
	   return autoRestore;
   }
   
   /**
    * Returns SQL Server connection password.
    * 
    * @return SQL Server password
    */
   public String getPassword() {
	   return password;
   }
   
   public String getInstanceName() {
       return instanceName;
   }

   public void setInstanceName(String instanceName) {
       this.instanceName = instanceName;
   }

   public String getFileLocation() {
       return fileLocation;
   }
    
    public void setLogin(String login) {
        this.login = login;
	}

   public void setIntegratedSecurity(boolean integratedSecurity) {
       this.integratedSecurity = integratedSecurity;
   }

   public void setHost(String host) {
       this.host = host;
   }

   public String getHost() {
   	// Like getPort, this writes the default back, so a blank host becomes localhost for good after
   	// one read.
   	if (host == null || host.trim().length() == 0) {
   		host = "localhost";
   	}
       return host;
   }

   public boolean isIntegratedSecurity() {
       return integratedSecurity;
   }

   public void setFileLocation(String fileLocation) {
       this.fileLocation = fileLocation;
   }

   public String getDatabase() {
       return database;
   }

   public void setDatabase(String database) {
       this.database = database;
   }

   public void setRetainWorkFile(boolean b) {
	   this.retainWorkFile = b;
   }
   
	public String getLogin() {
		return this.login;
	}
}
