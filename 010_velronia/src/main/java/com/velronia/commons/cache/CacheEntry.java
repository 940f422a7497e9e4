package com.velronia.commons.cache;

import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import unnamed.StringDecoder;

/**
 * A simple class to store a single entry, its value and a creation timestamp.
 */
public class CacheEntry extends XmlConfigFile {
    
    private String value;
    private long createdTime=System.currentTimeMillis();
    private boolean valid;
    private long modifiedTime;
    private String key;
    private boolean dirty=false;

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param modifiedTime the modifiedTime to set
     */
    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }    
    
    public long getModifiedTime() {
		return modifiedTime;
	}

	/**
     * @return the createdTime
     */
    public long getCreatedTime() {
        return createdTime;
    }

    public boolean isDirty() {
        return this.dirty ;
    }

    /**
     * Loads the data from an XML file (previously saved on the disk).
     * 
     * @param file
     * @return true if the file exists and could be read
     */
    public boolean load(File file) {
    	if ( ! file.exists() ){
    		return false;
    	}
        
        if ( ! readConfigFile (file) ) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + file.getAbsolutePath() ) ;			
			return false ; 
        }

        this.key = getEmbeddedNodeValue( StringDecoder.decode("")) ;
        this.value = getEmbeddedNodeValue( StringDecoder.decode("")) ;
        this.createdTime = getEmbeddedNodeValueLong("",0);
        this.modifiedTime = getEmbeddedNodeValueLong(StringDecoder.decode(""), 0);
        this.valid = getEmbeddedNodeValue(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""));

        this.setDirty(true);
        
        return true ;
    }
    
    public boolean isValid(){
    	return valid ;
    }
    
    /**
     * Save this object to an XML file on the disk
     * 
     * @param file
     */
	public void save (File file) {

        // Create a new document for the storage of key, value, timestamp, etc.
        this.document = createNewDocument() ;
        Node config = document.createElement(StringDecoder.decode(""));
        document.appendChild(config);
 
        Element keyE = document.createElement(StringDecoder.decode("")) ;
        keyE.appendChild( document.createCDATASection( this.key)) ;
        Element valueE = document.createElement(StringDecoder.decode("")) ;
        valueE.appendChild( document.createCDATASection(this.value) );
        Element createdTimeE = document.createElement("") ;
        createdTimeE.appendChild( document.createTextNode(""+this.createdTime) );
        Element validE = document.createElement(StringDecoder.decode("")) ;
        validE.appendChild( document.createTextNode(""+this.valid) );
        Element modifiedTimeE = document.createElement(StringDecoder.decode("")) ;
        modifiedTimeE.appendChild( document.createTextNode(""+this.modifiedTime) );

        config.appendChild(extraPadding(2) ) ;        
        config.appendChild(keyE) ;
        config.appendChild(extraPadding(2) ) ;
        config.appendChild(valueE) ;
        config.appendChild(extraPadding(2) ) ;
        config.appendChild(createdTimeE) ;
        config.appendChild(extraPadding(2) ) ;
        config.appendChild(validE) ;
        config.appendChild(extraPadding(2) ) ;
        config.appendChild(modifiedTimeE) ;
        // Appending the same element again moves it after the added padding
        config.appendChild(extraPadding(2) ) ;
        config.appendChild(modifiedTimeE) ;
        
        config.appendChild(extraPadding(0) ) ;

        this.saveDocumentWithBackup(file.getAbsolutePath());
        
        
    }

    /**
     * @param key the key to set
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Creates a valid entry whose modified time is the current time
     */
    public CacheEntry() {
        super();
        this.modifiedTime=System.currentTimeMillis();
        this.valid=true ;
    }

    /**
     * @param createdTime the createdTime to set
     */
    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    /**
     * @param valid the valid to set
     */
    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }

    public void setDirty(boolean state) {
        this.dirty = state ;
    }

}
