/*
 * Keeps the branding values (logo image, two text lines, logo link, explorer title, template URL)
 * in a properties file under the server home directory. It builds a header text from them and
 * caches it at construction. The singleton's constructor sets defaults and calls loadSettings. If
 * no file exists, loadSettings writes one with empty values. Otherwise it reads the file into the
 * fields, copies the logo image to a target path and returns the header text, with
 * buildDefaultLabel as the fallback. save writes new values to disk without touching the fields or
 * the cache. reset(true) builds a new instance at once, so the file is read again. backupFiles
 * copies selected files out of a data subfolder.
 */
package com.velronia.wefmanager.branding;

import static unnamed.StringDecoder.decode;

import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.backup.ArchiveInstaller;
import com.velronia.sradef.settings.ServerConfig;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

public final class BrandingSettings {
	/**
	 * Source name passed with the log entries from this class.
	 */
	private static final String LOG_SOURCE = "com.velronia.wefmanager.g.G";
	/**
	 * With full false, only this object's cached text is cleared, and getCachedText returns null
	 * until a new instance exists. With full true, a fresh instance is built right away and
	 * rereads the settings file. Callers holding the old reference keep the old object.
	 */
	public void reset( boolean full ){    	
    	cachedText = null;
    	if ( full ){
    		instance = new BrandingSettings();
    	}
    	
    }
    /**
     * Fallback label built from the ArchiveInstaller host and archive name, wrapped in decoded
     * prefix and suffix text.
     */
    private String buildDefaultLabel(){
    	String host = ArchiveInstaller.getInstance().getHost() + decode("") + ArchiveInstaller.getInstance().getArchiveName();
    	return decode("") + host + decode("");    	
    }
    
    private String cachedText = null;
    private static BrandingSettings instance = null;
    /**
     * Created on first call, and that creation reads or writes the settings file.
     */
    public static BrandingSettings getInstance(){
    	if ( instance == null ){
    		instance = new BrandingSettings(); 
    	}
    	return instance;
    }

	private String logoImage;
	private String line1;
	private String line2;
	private String logoAnchor;
	private String explorerTitle;
	private String tagline;
	private String customTemplateUrl;
	
	private static final String KEY_LOGO_IMAGE = "LogoImage";
	private static final String KEY_LINE1 = "Line1";
	private static final String KEY_LINE2 = "Line2";
	private static final String KEY_LOGO_ANCHOR = "LogoAnchor";
	private static final String KEY_EXPLORER_TITLE = "ExplorerTitle";
	private static final String KEY_CUSTOM_TEMPLATE_URL = "CustomTemplateUrl";
		
    /**
     * explorerTitle starts null and logoAnchor is never set here, so both stay null if
     * loadSettings returns early. The getters turn null into an empty string.
     */
    private BrandingSettings(){
    	this.explorerTitle = null;
    	this.logoImage = "";
    	this.line1 = "";
    	this.line2 = "";
    	this.tagline = "";
    	this.customTemplateUrl = "";
    	// loadSettings both fills the fields and returns the header text, so it must run after the
    	// defaults above.
    	this.cachedText = loadSettings();
    	
    }    
    /**
     * Replaces the file content with the six keyed values; the tagline argument is not written.
     * Properties.setProperty throws on null, so every argument must be non-null. The fields and
     * the cached text keep their old values until reset(true) builds a new instance.
     */
    public void save( String line1, String line2, String logoImage, String logoAnchor, String tagline, String explorerTitle, String templateUrl ){
    	File file = getSettingsFile();
    	Properties props = new Properties();
    	
        // Creates the data directory if needed so FileWriter can open the file.
        file.getParentFile().mkdirs();
        
        props.setProperty(KEY_LINE1, line1);
        props.setProperty(KEY_LINE2, line2);
        props.setProperty(KEY_LOGO_IMAGE, logoImage );
        props.setProperty(KEY_LOGO_ANCHOR, logoAnchor );
        props.setProperty(KEY_EXPLORER_TITLE, explorerTitle );
        props.setProperty(KEY_CUSTOM_TEMPLATE_URL, templateUrl );
		try {
			FileWriter fw = new FileWriter(file);
			// Errors are logged at level 40000 and not passed to the caller.
			props.store(fw, decode("") );
			fw.close();			
		} catch (IOException e) {
			LoggingFW.log(40000, LOG_SOURCE, e.getMessage() );
		}
    }
    
    /**
     * Home directory path joined by plain string concatenation with a decoded suffix.
     */
    public File getDataDirectory(){ return new File( ServerConfig.getInstance().getHomeDirectory() + decode("")); }
    
    private File getSettingsFile(){ return new File(getDataDirectory(), decode("")); }

	/**
	 * Writes every key with an empty value. Its only caller is loadSettings, when the file is
	 * missing.
	 */
	private void writeDefaults(File file, Properties props) {
		// Write defaults
		file.getParentFile().mkdirs();
        
        props.setProperty(KEY_LINE1, "");
        props.setProperty(KEY_LINE2, "");
        props.setProperty(KEY_LOGO_IMAGE, "");
        props.setProperty(KEY_LOGO_ANCHOR, "");
        props.setProperty(KEY_EXPLORER_TITLE, "");
        props.setProperty(KEY_CUSTOM_TEMPLATE_URL, "");
		try {
			FileWriter fw = new FileWriter(file);
			props.store(fw, decode("") );
			fw.close();
		} catch (IOException e) {
			LoggingFW.log(40000, LOG_SOURCE, e.getMessage() );
		}		
	}
	public String getLogoImage() {
		if ( this.logoImage == null){
			return "";
		}
		return logoImage;
	}
	public String getLine1() {
		if (this.line1 == null){
			return "";
		}
		return line1;
	}
	public String getLine2() {
		if (this.line2 == null ){
			return "";
		}
		return line2;
	}
	
	
	public String getTagline() {
		if ( this.tagline == null ){
			return "";
		}
		return tagline;
	}
	
	/**
	 * Returns the field as is. It is never null after construction, because both the constructor
	 * and loadSettings default it to an empty string.
	 */
	public String getCustomTemplateUrl() {
		return customTemplateUrl;
	}
	public String getLogoAnchor() {
		if ( this.logoAnchor == null){
			return "";
		}
		return logoAnchor;
	}
	
	public String getExplorerTitle(){
		if ( this.explorerTitle == null ){
			return "";
		}
		return explorerTitle;
	}
	
	/**
	 * Returns the default label when the file is missing, when there is no logo and both lines are
	 * blank, when the logo source is missing, or when copying fails. Otherwise it returns text
	 * built from the lines or from the logo.
	 */
	private String loadSettings() {
    	File file = getSettingsFile();
    	Properties props = new Properties();
    	
        BrandingSettings result;
        // On first run the defaults are written, and the fields keep the constructor values.
        if ( file.exists() == false ){            
            writeDefaults(file, props);
        	return buildDefaultLabel();                        
        }
		try {			
			FileReader fr = new FileReader(file);
			// A read error is only logged. The getProperty defaults below then fill any keys left
			// unread with empty strings.
			props.load( fr );
			fr.close();			
		} catch (IOException e) {
			LoggingFW.log(40000, LOG_SOURCE, e.getMessage() );
		} 
		
		result = this;
        result.logoImage = props.getProperty(KEY_LOGO_IMAGE, "" );
        result.line1 = props.getProperty(KEY_LINE1, "" );
        result.line2 = props.getProperty(KEY_LINE2, "" );
        result.logoAnchor = props.getProperty(KEY_LOGO_ANCHOR, "" );
        result.explorerTitle = props.getProperty(KEY_EXPLORER_TITLE, "" );
        result.customTemplateUrl = props.getProperty(KEY_CUSTOM_TEMPLATE_URL, "" );
        
        // Blank means empty after trim, so a value made only of spaces counts as no logo.
        if ( result.logoImage.trim().length() == 0 ){
        	// No logo image
        	if ( result.line1.trim().length() == 0 && result.line2.trim().length() == 0 ){
        		return buildDefaultLabel();
        	}
        	// With no logo, the two lines are joined with decoded text even when one of them is
        	// blank.
        	return decode("") + result.line1 + decode("") + result.line2 + decode("");
        }
        
            // The logo name is appended straight onto both base strings, so it acts as a path
            // relative to them.
            File source = new File(ServerConfig.getInstance().getHomeDirectory() + decode("")  + result.logoImage );
            File target = new File( decode("") + result.logoImage );
            if( source.exists() == false ){
            	LoggingFW.log(40000, LOG_SOURCE, decode("") + source.getAbsolutePath() + decode("") );
            	return buildDefaultLabel(); 
            }            
			try {				
				// The image is copied again each time settings are loaded.
				FileUtils.copyFile(source, target);
				// getLogoAnchor guards against null before trim. The link text then uses the raw
				// field, which is non-null at this point.
				if ( getLogoAnchor().trim().length() > 0 ){
					return decode("") + logoAnchor + decode("") + result.logoImage + decode("");
				}
				return decode("") + result.logoImage + decode("");							
			} catch (IOException e) {
				LoggingFW.log(40000, LOG_SOURCE, decode("") + e.getMessage() );			
				return buildDefaultLabel();
			}                    
	}
    /**
     * Null after reset(false) until a new instance is built.
     */
    public String getCachedText(){ return cachedText;}	
    
    /* ----------------------------------------------------------------------------
     *                BACKUP OF BRANDING FILES
     * --------------------------------------------------------------------------*/
    public void backupFiles(){    	
    	// No backup at license level 2 or lower.
    	if( LicenseLimits.getInstance().getLevel() <= 2 ){
    		return;
    	}
    	File sourceDir = new File( this.getDataDirectory(), decode("") );
    	File targetDir = new File(ServerConfig.getInstance().describeEnvironment(true) );
    	// When the folder is missing or has no files, it is created and seeded with one text file,
    	// and nothing is copied.
    	if ( sourceDir.exists() == false || sourceDir.listFiles() == null || sourceDir.listFiles().length == 0){
			sourceDir.mkdirs();
			String data = decode("");
    		FileUtils.writeText( new File( sourceDir, decode("") ), data );    		
    		return;
    	}
    	try {
    		// Copy only files with one of the accepted endings
			FileUtils.copyDirectory(sourceDir, targetDir, new FileFilter(){
				@Override
				public boolean accept(File file) {
					String name = file.getName().toLowerCase();
					if ( name.endsWith(decode("")) || name.endsWith(decode("")) || name.endsWith(decode("")) ){
						return true;
					}
					return false;
				}}, false);
			
		} catch (IOException e) {
			// This call passes the object itself as log source, unlike the LOG_SOURCE string used
			// elsewhere.
			LoggingFW.log(40000, this, decode("") + e.getMessage() );
		}    
    }
}
