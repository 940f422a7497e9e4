package com.velronia.commons.cache;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentHelper;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import unnamed.StringDecoder;

/**************************************************************
 * Holds the cached information of a file
 * 
 * 
 **************************************************************/
public class CacheEntryInfo extends XmlDocumentHelper{

	/**
	 * The time when the cache entry was created
	 */
	private long creationTime;
	
	/**
	 * The time this cache entry was modified for the last time
	 */
	private long lastModifiedTime;

	/**
	 * The content of the source file in plain text
	 */
	private String content;

	/**
	 * The title
	 */
	private String title;

	/**
	 * loaded or unloaded
	 */
	private boolean loaded;

	private boolean enabled;
	
	/**
	 * Sets the creation and modification times of this cache entry to now
	 */
	public CacheEntryInfo(){
		loaded				= false;
		creationTime 		= System.currentTimeMillis();
		lastModifiedTime 	= System.currentTimeMillis();
		enabled				= true;
	}
	
	/**
	 * @return the content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the loaded
	 */
	public boolean isLoaded() {
		return loaded;
	}
	
	/**
	 * Sets the creation time. It must be in unix ticks - (System.currentTimeMillis()) 
	 * @param creationTime
	 */
	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	/**
	 * @return the creationTime
	 */
	public long getCreationTime() {
		return creationTime;
	}

	/**
	 * Sets the lastModifiedTime. It must be in unix ticks- (System.currentTimeMillis()) 
	 * @param lastModifiedTime
	 */
	public void setLastModifiedTime(long lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	/**
	 * @return the lastModifiedTime
	 */
	public long getLastModifiedTime() {
		return lastModifiedTime;
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @param content the content to set
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * @param loaded the loaded to set
	 */
	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
	
	/**
	 * Loads the cached data from an XML file.
	 *  
	 * @param file A file from where the cached data is to be loaded
	 * @return true if the file was loaded
	 */
	public boolean loadFromFile(File file){
		
		if (!file.exists()){
			return false;
		}
		
		if (!readConfigFile(file)){
			LoggingFW.log(40000, this, StringDecoder.decode("")+file.getAbsolutePath());
			return false;
		}
		content			= getEmbeddedNodeValue("");
		title			= getEmbeddedNodeValue(StringDecoder.decode(""));
		creationTime	= getEmbeddedNodeValueLong("", 0);
		lastModifiedTime= getEmbeddedNodeValueLong(StringDecoder.decode(""), 0);
		String b = getEmbeddedNodeValue(StringDecoder.decode(""), StringDecoder.decode(""));
		enabled 		= b.equals(StringDecoder.decode(""));
		setLoaded(true);
		return true;
	}
	
	/**
	 * Saves the data in this class into the given file in XML format
	 * @param file
	 */
	public void saveToFile(File file){

		document			= createNewDocument();
		Node configNode		= document.createElement(StringDecoder.decode(""));
		document.appendChild(configNode);

		Element element = null;
		element = null; element = document.createElement(""); element.appendChild(document.createCDATASection(content)); configNode.appendChild(extraPadding(2)); configNode.appendChild(element);  				
		element = null; element = document.createElement(StringDecoder.decode("")); element.appendChild(document.createCDATASection(title)); configNode.appendChild(extraPadding(2)); configNode.appendChild(element);  				
		element = null; element = document.createElement(""); element.appendChild(document.createTextNode(creationTime+"")); configNode.appendChild(extraPadding(2)); configNode.appendChild(element);  				
		element = null; element = document.createElement(StringDecoder.decode("")); element.appendChild(document.createTextNode(enabled +"")); configNode.appendChild(extraPadding(2)); configNode.appendChild(element);  				
		element = null; element = document.createElement(StringDecoder.decode("")); element.appendChild(document.createTextNode(lastModifiedTime+"")); configNode.appendChild(extraPadding(2)); configNode.appendChild(element);  				
        			
		configNode.appendChild(extraPadding(2));
        configNode.appendChild(element);  				
		configNode.appendChild(extraPadding(0));

        saveDocumentWithBackup(file.getAbsolutePath());		
	}	
	
}
