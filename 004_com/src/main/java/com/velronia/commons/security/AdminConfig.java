package com.velronia.commons.security;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.tfa.TFARecord;
import com.velronia.commons.tfa.TwoFactorAuthManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Represents an admin hierarchy. The admin list is stored in an XML config file. Its root element adminLogins
 * holds an admins element with one admin element per administrator, each carrying uid, role, level,
 * password and allowedIPs values.
 * 
 * A default instance of this class connects with a file in the config folder.
 * 
 */
public class AdminConfig extends XmlDocumentHelper {
	
	
		
	private static final String EMPTY = "";
	private static final String ADMINS_TAG = "admins";
	private static final String ADMIN_LOGINS_TAG = "adminLogins";
	private static final String ADMIN_TAG = "admin";
	private static final String ADMIN_ROLE_NAME = "admin";
	private static final String UID_KEY = "uid";
	private static final String ROLE_KEY = "role";
	private static final String LEVEL_KEY = "level";
	private static final String ALLOWED_IPS_KEY = "allowedIPs";

	private static AdminConfig instance = null;
	
	private List<TokenEntry> admins = new ArrayList<TokenEntry>();

	private static File configFile = new File("config", StringDecoder.decode(""));

	
	/**
	 * @return The one instance of this class which is attached to the config file located in the config folder
	 */
	public static AdminConfig getInstance(){
		if(instance == null){
			instance = new AdminConfig();
		}
		return instance;
	}

	
	private AdminConfig(){
		this.loadConfig();
	}

	/**
	 * Reload nodes from the config
	 */
	public void reload(){
		admins.clear();
		this.loadConfig();
	}

	
	private boolean loadConfig() {
		if (!configFile.exists())
			return false;
		try {
			InputStream inStream = new FileInputStream(configFile);
			if (!this.readConfig(inStream)) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				inStream.close();
				return false;
			}
			Node parentNode = this.goDeepAndGetElementNode(ADMINS_TAG, 2);
			if (parentNode != null) { // There may not be any admins defined
				NodeList children = parentNode.getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					Node n = children.item(i);
					if (n.getNodeType() == Node.ELEMENT_NODE) {
						TokenEntry e = new TokenEntry();
						e.key = this.getEmbeddedNodeValue(n, UID_KEY, EMPTY);
						e.version = this.getEmbeddedNodeValueInt(n, ROLE_KEY, 0);
						e.slot = this.getEmbeddedNodeValueInt(n, LEVEL_KEY, 0);
						e.name = this.getEmbeddedPassword(n, EMPTY);
						e.valuesCsv = this.getEmbeddedNodeValue(n, ALLOWED_IPS_KEY, EMPTY);
						admins.add(e);
					}
				}
			}
			inStream.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + configFile + StringDecoder.decode("") + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Save the configuration file
	 * 
	 * @return True if save is successful else false.
	 */
	public boolean save() {
		this.document = this.createNewDocument();
		Node root = document.createElement(ADMIN_LOGINS_TAG);
		document.appendChild(root);
		
		Node admins = document.createElement(ADMINS_TAG);
		for(TokenEntry e: this.admins){
			Element node = document.createElement(ADMIN_TAG);
			this.addElementWithValue(node, UID_KEY, e.key);
			this.addElementWithValue(node, ROLE_KEY, "" + e.version);
			this.addElementWithValue(node, LEVEL_KEY, "" + e.slot);
			this.addPasswordElement(node, EMPTY, e.name);
			this.addElementWithValue(node, ALLOWED_IPS_KEY, e.valuesCsv);
			admins.appendChild(node);
		}
		root.appendChild(admins);
		
		return this.savePretty(configFile);
	}
	
	/**
	 * Setup an different config file
	 * @param file
	 */
	public void setConfigFile(File file){
		configFile = file;
	}
	
	private TokenEntry findAdmin(String uid){
		if(uid == null) return null;
		for(TokenEntry e: admins){
			if( e.key.equalsIgnoreCase( uid ) ){
				return e;
			}
		}
		return null;
	}
	
	public boolean removeAdmin(String uid){
		for(TokenEntry e: admins){
			if( e.key.equalsIgnoreCase( uid ) ){
				return admins.remove(e);
			}
		}
		return false;
	}
	
	public boolean addAdmin(String uid, String password, int role, int level, String allowedIPs) throws InvalidInputException{
		TokenEntry e = this.findAdmin(uid);
		
		if(e == null){
			if(uid == null || uid.isEmpty()) throw new InvalidInputException(StringDecoder.decode(""));
			if(password == null || password.isEmpty()) throw new InvalidInputException(StringDecoder.decode(""));
			e = new TokenEntry();
			e.key = uid;
			e.name = password;
			e.slot = level;
			e.version = role;
			e.valuesCsv = allowedIPs == null ? EMPTY : allowedIPs;
			admins.add(e);
			return true;
		}else{
			// Update with last information such as new password, new role, new level etc.
			if(password != null && password.length() > 0){
				e.name = password;
			}
			e.version = role;
			e.slot = level;
			e.valuesCsv = allowedIPs;
			return false;
		}
		
	}
	
	
	public boolean isAdmin(String uid){
		if(uid == null || uid.isEmpty()) return false;
		TokenEntry e = this.findAdmin(uid);
		if(e != null){
			return true;
		}
		return uid.equalsIgnoreCase(ADMIN_ROLE_NAME) ? true : false;
	}
	
	/**
	 * Checks the given credentials against the configured admins.
	 * @param uid
	 * @return AccessToken object which indicates whether the login was successful or not.
	 */
	public AccessToken authenticate(String uid, String password, String digitalSignature){
		
		TokenEntry e = this.findAdmin(uid);
	    if(e == null){
	    	return new AccessToken(uid, -1, 0);
	    }
	    if( !e.name.equals(password)){
	    	return new AccessToken(uid, -2, 0);
	    }
    	if(digitalSignature == null){
	    	return new AccessToken(uid, e.version, e.slot);
	    }
	    
	    StringListSet lss = new StringListSet();
	    boolean allowedIpsIsDefined = lss.addAllFromCsv(e.valuesCsv);
	    
	    // In case the allowed IP property has not been initialized yet, login should simply succeed
	    if(!allowedIpsIsDefined){
	    	return new AccessToken(uid, e.version, e.slot);
	    }
	    
	    // Otherwise the given value has to match one of the allowed IPs
	    if( lss.matchesAny(digitalSignature)){
	    	return new AccessToken(uid, e.version, e.slot);
	    }
	    

	    
	    return new AccessToken(uid, -3, 0);
	}
	
	public int getCount(){
    	if(!configFile.exists())return -1;
	    return admins.size();
	}
	
	public List<String> getAdminNames(){
		List<String> names = new ArrayList<String>();
		for(TokenEntry e: this.admins){
	    	names.add(e.key);
	    }
		Collections.sort(names);
		return names;
	}
	
	public void setPassword(String uid, String password){
		TokenEntry e = this.findAdmin(uid);
		if(e != null){
			e.name = password;
			this.save();
		}
	}
	
	public String getPassword(String uid){
		TokenEntry e = this.findAdmin(uid);
		if(e != null){
			return e.name;
		}
		return EMPTY;		
	}
	
	/**
	 * Get allowed IP List of the given admin id
	 * @param uid Admin id
	 * @return Allowed IPs as CSV or empty string
	 */
	public String getAllowedIPs(String uid){
		TokenEntry e = this.findAdmin(uid);
		if(e != null){
			return e.valuesCsv;
		}
		return EMPTY;

	}
	
	/**
	 * @return Hashtable of admins to their allowed IP list
	 */
	public Map<String, String> getAllowedIPsMap(){
		Map<String, String> hm = new Hashtable<String, String>();
		for(TokenEntry e: this.admins){
			hm.put(e.key, e.valuesCsv == null ? EMPTY : e.valuesCsv);
		}
		return hm;
	}
	
	/**
	 * @return Hashtable of admins to their TFA State
	 */
	public Map<String, Integer> getTfaStates(){
		Map<String, Integer> hm = new Hashtable<String, Integer>();
		for(TokenEntry e: this.admins){
			hm.put(e.key, getTfaState(e.key).getNumVal());
		}
		return hm;
	}
	
	/**
	 * Gets the state of TFA for a given admin
	 * @param tfaUid 
	 * @return Enabled, disabled or temporarily disabled
	 */
	public TfaState getTfaState(String tfaUid) {
		TwoFactorAuthManager tfam = TwoFactorAuthManager.getInstance();
		TFARecord tfar = tfam.getRecord(tfaUid);
		if(tfar != null && tfar.isActive()) {
			if(tfar.getDisabledUntil() > System.currentTimeMillis()) {
				return TfaState.tsTemporarilyDisabled;
			}
			return TfaState.tsEnabled;
		}
		return TfaState.tsDisabled;
	}
	

	
}
