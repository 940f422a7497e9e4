package com.velronia.xeams.dkim;

import com.velronia.commons.dkim.DkimChecker;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.xml.XmlWriter;
import com.velronia.xeams.bean.DKIMBean;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * It is the storage and retrieval method for all the DKIM keys that the 
 * program knows about.
 *
 */
public class DkimKeyStore {
	private Hashtable<String, DkimKeyEntry> entries = new Hashtable<String,DkimKeyEntry>();
	private static DkimKeyStore instance = null;

	/**
	 * List the domains for which there are keys
	 * @return
	 */
	public List<String> listDomains(){
		Enumeration<String>	e = this.entries.keys();
		List<String> domains = new ArrayList<String>();
		while( e.hasMoreElements() ){
			domains.add( e.nextElement() );
		}
		return domains;
	}
	
	/**
	 * Remove the domain
	 * @param domain
	 */
	public void removeDomain( String domain ){
		DkimKeyEntry item = this.entries.remove( domain );
		if( item == null ){
			LoggingFW.log(30000, this, unnamed.h.k("") + domain);
		}
		
		// Remove the associated file
		if( !getKeyFile( domain ).delete()){
			LoggingFW.log(30000, this, unnamed.h.k("") + getKeyFile( domain ));
		}			
		this.saveKeys();
	}
	
	/**
	 * Selector joined with the domain
	 * @param location
	 * @return
	 */
	public String getSelectorFor( String location ){
		DkimKeyEntry	item = this.entries.get( location );
		if( item == null ) return unnamed.h.k("") + location;
		
		String selector = item.getKey().getSelector();
		return selector + "" + location;
	}
	
	/**
	 * Create a key for the domain
	 * @param domain
	 * @return
	 */
	public boolean createKey( String domain, String selector ){
		File f = getKeyFile( domain );
		if( f.exists() ){
			LoggingFW.log(40000,this, unnamed.h.k("") + domain + unnamed.h.k("") );
			return false;
		}
		
		DkimChecker	kkg = new DkimChecker();
		boolean ret = kkg.generate(f, selector, domain, 2048);
		if( !ret ){
			LoggingFW.log(40000,this,unnamed.h.k("") + kkg.getLastError() );
			return ret;
		}

		this.putEntry(domain, kkg);
		
		return ret;
	}
	
	/**
	 * Load the various private keys
	 */
	private boolean loadKeys(){
		try {
			File keysFile = getKeysFile();
			
			if( !keysFile.exists()) return false;
	
			XmlConfig xc = new XmlConfig( TGlob.getFileContents( keysFile, "" ) );
			
			List<String>	domains  = xc.getChildTexts("", "");
			for (String each : domains) {
				DkimChecker	dchecker = new DkimChecker();
				if( dchecker.loadKey( getKeyFile( each ), each)){
					this.putEntry(each, dchecker);
				}
			}
			return true;			
		} catch (FileNotFoundException e) {
			LoggingFW.log(40000,this,unnamed.h.k("") + e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000,this,unnamed.h.k("") + e.getMessage());
		}
		
		return false;
	}
	
	/**
	 * Find out if the domain is in the system
	 * 
	 * @param domain
	 * @return
	 */	public boolean containsDomain(String domain) {	return this.entries.containsKey( domain.toLowerCase());	}

	/**
	 * Loads the stored keys on creation.
	 */
	private DkimKeyStore() {
		loadKeys();
	}

	/**
	 * Save the list of keys database
	 */
	public void saveKeys(){
		XmlWriter xw = new XmlWriter(unnamed.h.k(""));
		xw.addElements("", "", this.listDomains());
		xw.savePretty( getKeysFile() );
	}
	/**
	 * Get the single instance
	 * @return
	 */
	public static DkimKeyStore getInstance() {
		if (instance == null){
			instance = new DkimKeyStore();
		}
		return instance;
	}
	

	/**
	 * Insert the entry to the store
	 * @param domain
	 * @param checker
	 */
	private void putEntry(String domain, DkimChecker checker) {
		if( domain == null ) return;
		
		DkimKeyEntry	k = new DkimKeyEntry(checker);
		k.reset();
		this.entries.put( domain.toLowerCase(), k);		
	}

	/**
	 * File listing the domains that have keys
	 * @return
	 */
	public File getKeysFile(){	return new File( AppConfig.getConfigPath(), unnamed.h.k("")); }
	
	/**
	 * Find the public key
	 * @param domain
	 * @return
	 */
	public String getPublicKey(String domain){
		DkimKeyEntry k = this.entries.get( domain );
		if( k == null ) return unnamed.h.k("");
		return k.getKey().getPublicKey();
	}
	
	/**
	 * Sign the message 
	 * @param domain
	 * @param message
	 * @return
	 */
	public String signMessage( String domain, byte[] message ){
		DkimKeyEntry k = this.entries.get( domain );
		if( k == null || k.getKey() == null )	return null;
		if( !k.lookupVerified(false)) return null;
		
		try {
			String sig = k.getKey().sign(message, domain);
			return sig;
		} catch( Throwable t ) {
			LoggingFW.log(40000, this, unnamed.h.k("") + t.getMessage() + unnamed.h.k("") + t.getClass().getName());
		}
		return null;
	}
	
	/**
	 * List keys
	 * @return
	 */
	public List<DKIMBean> listKeyBeans() {
		List<DKIMBean> beans = new ArrayList<DKIMBean>();
		Enumeration<String>	rhs = this.entries.keys();
		while( rhs.hasMoreElements() ){
			String domain = rhs.nextElement();
			DkimKeyEntry e = this.entries.get( domain );

			DKIMBean	dk = new DKIMBean();
			dk.setDomainName(domain);
			dk.setSelector(e.getKey().getSelector());
			boolean b = e.lookupVerified(true);
			dk.setActive(b);
			beans.add( dk );
		}
		Collections.sort(beans);
		return beans;
	}

	private File getKeyFile(String domain) {
		File keyStore = new File( AppConfig.getConfigPath(), unnamed.h.k("") );
		if( !keyStore.exists() ) keyStore.mkdirs();
		
		File	keyFile = new File( 
			keyStore, 
			domain + unnamed.h.k("") 
		);
		return keyFile;
	}
}
