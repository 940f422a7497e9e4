/*
 * Brander loads the application's branding settings from a properties file in the data folder and
 * works out the logo markup that is kept in brandString. The constructor and init() both run
 * resolveLogoPath. That method either writes a default file, when none exists, or loads the file
 * into the fields, then copies the configured images from the data folder to their target
 * locations. createBrandingFile only writes a new file and leaves the fields as they are, so
 * init() must be called afterwards for getters to see the new values.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * Singleton.
 * 
 * When the application starts up, it loads the properties from the branding file.
 * The properties are loaded once and stored in this bean.  If the branding file 
 * is not found, a default branding file is created (contains no custom branding information).
 * 
 * createBrandingFile(...) recreates the branding file. After the branding file is 
 * recreated, the same singleton bean needs to be refreshed by calling init() so 
 * that the new changes are picked up.
 */
public final class Brander {

	/**
	 * Created on the first getInstance call. init() later reloads this same object instead of
	 * replacing it.
	 */
	private static Brander instance = null;
	/**
	 * These keys are shared by createBrandingFile, which writes them, and loadBrandingProperties,
	 * which reads them. Renaming one makes files that were already written load that setting as
	 * its default.
	 */
	private static final String RIGHT_IMAGE_KEY 		= "RightImage";
	
	private static final String COMPANY_HOME_KEY 		= "CompanyHome";
	private static final String LOGO_IMAGE_KEY 			= "LogoImage";
	private static final String LOGO_TOP_LEFT_KEY 		= "LogoTopLeft";
	private static final String LOGO_TOP_LEFT_W_KEY		= "LogoTopLeftW";
	private static final String LOGO_ANCHOR_KEY 		= "LogoAnchor";
	private static final String SUPPORT_URL_KEY 		= "SupportUrl";
	private static final String ABOUT_URL_KEY 			= "AboutUrl";
	private static final String SEARCH_URL_KEY 			= "SearchUrl";
	private static final String LINE1_KEY 				= "Line1";
	private static final String LINE2_KEY 				= "Line2";
	private static final String HIDE_FAQ_KEY 			= "";
	private static final String BROWSER_TITLE_KEY 		= "BrowserTitle";
	/**
	 * Image names used when the branding file names no image. DEFAULT_LOGO_FILE is both the
	 * fallback for every logo branch in resolveLogoPath and what getLoginLogo returns.
	 */
	private static final String DEFAULT_LOGO_FILE 		= "logo.png";
	private static final String DEFAULT_LOGO_TL_FILE 	= "logoTL.png";
	private static final String DEFAULT_LOGO_TLW_FILE 	= "logoTLW.png";
	private static final String LOGGER_NAME 			= "com.velronia.syncrify.bean.Brander";
	
	private static final String EMPTY = "";
	
	/**
	 * Fields start as EMPTY, so getters return empty text rather than null before any file is
	 * loaded. loadBrandingProperties also defaults missing keys to EMPTY.
	 */
	private String searchUrl = EMPTY;
	private String aboutUrl = EMPTY;
	private String supportUrl = EMPTY;
	private String companyHome = EMPTY;
	private String line2 = EMPTY;
	private String anchor = EMPTY;
	private String line1 = EMPTY;
	private String imageLogo = EMPTY;
	private String imageLogoTL = EMPTY;
	private String imageLogoTLW = EMPTY;
	private String rightImage  = EMPTY;
	/**
	 * Set by resolveLogoPath. It holds the raw right image name, that name wrapped in markup once
	 * its copy succeeds, or emptyString() when no right image is configured.
	 */
	private String rightSideAnchorWithImage  = EMPTY;
	private boolean faqHidden;
	private String browserTitle = EMPTY;
	/**
	 * Result of the last resolveLogoPath run, set by the constructor and by init().
	 */
	private 			String brandString = null;
	
	
	/**
	 * =================================================================================
	 * Methods
	 * =================================================================================
	 */
	
	public String getLine2() {
		return line2;
	}
	
	/**
	 * Shared fallback text for getAboutUrlNeverNull and for rightSideAnchorWithImage when no right
	 * image is set.
	 */
	private String emptyString() {
		return StringDecoder.decode("");
	}
	
	/**
	 * A null or whitespace-only about URL returns the emptyString() fallback. For example "  "
	 * trims to length 0 and takes the fallback, while any other value is returned untrimmed.
	 */
	public String getAboutUrlNeverNull() {
		String au = getAboutUrl();
		if (au == null || au.trim().length() == 0) {
			return emptyString();
		}
		return au;
		
	}



	public String getAnchor() {
		return anchor;
	}



	/**
	 * If branding file is not found, create the default and use it, otherwise load the branding file.
	 * Copies the configured images from the data folder. If the logo image cannot be found, log error 
	 * and use the default logo instead.
	 */
	private String resolveLogoPath() {
		
		// Whether this file exists decides between writing the defaults and loading the stored
		// settings.
		File brandFile = new File(getBrandingFolder(), StringDecoder.decode(""));
		File logoFile;
		
		// With no file, the defaults are written and the default logo is returned without loading
		// anything. Only faqHidden is reset here, so after an init() the other fields keep their
		// earlier values.
		if (!brandFile.exists()) {
			createDefaultBrandingFile();
			faqHidden = false;
			return decorate(DEFAULT_LOGO_FILE);
		}
		
		// The returned Properties is ignored; the call matters only for the fields it assigns. If
		// reading fails, the fields keep their previous values.
		loadBrandingProperties();
		
		// A configured right image is copied from the data folder to its target. On success the
		// name is wrapped in markup. A failed copy is logged at level 40000 and a missing source
		// at 30000, and both leave the bare name in rightSideAnchorWithImage.
		if (rightImage != null && rightImage.trim().length() != 0) {
			rightSideAnchorWithImage = rightImage;
			File source = new File(StaticConfig.getInstance().getDataFolder() + StringDecoder.decode("") + rightImage);
			File target = new File(StringDecoder.decode("") + rightImage);
			if (source.exists()) {
				
				try {
					
					// Copy the picture into its target location
					FileUtil.copyFile(source, target);
					rightSideAnchorWithImage = StringDecoder.decode("") + rightSideAnchorWithImage + StringDecoder.decode("");
					
				} catch (IOException e) {
					LoggingFW.log(40000, LOGGER_NAME, StringDecoder.decode("") + source.getAbsolutePath() + StringDecoder.decode("") + target.getAbsolutePath() + StringDecoder.decode("") + e.getMessage());
				}
				
			} else {
				LoggingFW.log(30000, this, StringDecoder.decode("") + source.getAbsolutePath());
			}

		} else {
			rightSideAnchorWithImage = emptyString();
		}
		
		
		
		
		// Copy the top left logo files into their target location
		if (imageLogoTL.trim().length() == 0) {
			imageLogoTL = DEFAULT_LOGO_TL_FILE;
		}
		if (imageLogoTLW.trim().length() == 0) {
			imageLogoTLW = DEFAULT_LOGO_TLW_FILE;
		}
		

		// Each top-left image is copied only when its source exists in the data folder. A missing
		// source is skipped silently.
		logoFile = new File(StaticConfig.getInstance().getDataFolder() + StringDecoder.decode("") + imageLogoTL);					
		File targetFile = new File(StringDecoder.decode("") + imageLogoTL);
		
		if (logoFile.exists()) {
			FileInfoTool.createFileOperations().copyFile(logoFile, targetFile);
		}

		logoFile = new File(StaticConfig.getInstance().getDataFolder() + StringDecoder.decode("") + imageLogoTLW);					
		targetFile = new File(StringDecoder.decode("") + imageLogoTLW);			
		
		if (logoFile.exists()) {
			FileInfoTool.createFileOperations().copyFile(logoFile, targetFile);
		}
		
		

		// The return value is picked in this order: no logo image but some text gives the text
		// markup built from line1 and line2. For example, line1 "Backup" with line2 blank still
		// takes the text branch, because only both lines blank gives the default logo.
		if (imageLogo.trim().length() == 0) {
			if (line1.trim().length() == 0 && line2.trim().length() == 0) {
				return decorate(DEFAULT_LOGO_FILE);
			} else {
				return StringDecoder.decode("") + line1 + StringDecoder.decode("") + line2 + StringDecoder.decode("");
			}
			
		} else {
			
			logoFile = new File(StaticConfig.getInstance().getDataFolder() + StringDecoder.decode("") + imageLogo);					
			targetFile = new File(StringDecoder.decode("") + imageLogo);			
			
			// A configured logo that is missing from the data folder is logged and replaced by the
			// default logo.
			if (!logoFile.exists()) {
				
				LoggingFW.log(40000, LOGGER_NAME, StringDecoder.decode("") + logoFile.getAbsolutePath() + StringDecoder.decode(""));
				return decorate(DEFAULT_LOGO_FILE);
			}
						
			// Copy the logo file into its target location
			try {
				// After the copy, a non-blank anchor wraps the image in that anchor's markup;
				// otherwise only the image markup is returned. A failed copy logs the error and
				// falls back to the default logo.
				FileUtil.copyFile(logoFile, targetFile);
				if (anchor.trim().length() > 0) {
					return StringDecoder.decode("") + anchor + StringDecoder.decode("") + imageLogo + StringDecoder.decode("");	
				} else {
					return StringDecoder.decode("") + imageLogo + StringDecoder.decode("");
				}
			} catch (IOException e) {
				LoggingFW.log(40000, LOGGER_NAME, StringDecoder.decode("") +  e.getMessage());
				return decorate(DEFAULT_LOGO_FILE);
			}

		}
		
		
	}
	


	/**
	 * Private, so the only way in is getInstance. The first call therefore performs the file reads
	 * and copies.
	 */
	private Brander() {
		// Load the original file only once, during the entire life cycle of the application
		brandString = resolveLogoPath();
	}



	/**
	 * Re-runs the whole resolve step, including file creation and image copies. Call it after
	 * createBrandingFile so the fields and brandString reflect the new file.
	 */
	public void init() {
		// Reload the original file even if it changed
		brandString = null;		
		brandString = resolveLogoPath();
	}


	/**
	 * Wraps a bare file name in the same markup used for every default-logo return in
	 * resolveLogoPath.
	 */
	private String decorate(String fileName) {
		return StringDecoder.decode("") + fileName + StringDecoder.decode("");	
	}


	/**
	 * @return the imageLogoTLW
	 */
	public String getImageLogoTLW() {
		return imageLogoTLW;
	}

	/**
	 * Create a simple branding properties file with default values
	 */
	private void createDefaultBrandingFile() {
		// Writes blanks for all twelve text settings and false for hideFAQ, so loading the file
		// later yields EMPTY fields and a visible FAQ.
		createBrandingFile(EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, false);
	}



	/**
	 * @return the browserTitle
	 */
	public String getBrowserTitle() {
		return browserTitle;
	}



	/**
	 * Null arguments are stored as EMPTY. A true hideFAQ stores a decoded marker and false stores
	 * "false". loadBrandingProperties sets faqHidden only when the stored value equals that same
	 * decoded marker, so the two must stay in step.
	 */
	public void createBrandingFile(
			String line1, 
			String line2, 
			String logoImage, 
			String logoTL, 
			String logoTLW, 
			String logoAnchor, 
			String rightImage, 
			String companyHome, 
			String supportUrl, 
			String aboutUrl, 
			String searchUrl, 
			String browserTitle, 
			boolean hideFAQ) {
		
		
		File brandingFile = new File(getBrandingFolder(), StringDecoder.decode(""));
		Properties brandingProperties = new Properties();

		// Creates the branding folder when absent so the FileWriter can open the file. Write
		// errors are only logged, and the caller is not told.
		brandingFile.getParentFile().mkdirs();
		
		brandingProperties.setProperty(LINE1_KEY, (line1 == null ? EMPTY : line1));
		brandingProperties.setProperty(LINE2_KEY, (line2 == null ? EMPTY : line2));
		brandingProperties.setProperty(LOGO_IMAGE_KEY, (logoImage == null ? EMPTY : logoImage));
		brandingProperties.setProperty(LOGO_ANCHOR_KEY, (logoAnchor == null ? EMPTY : logoAnchor));
		brandingProperties.setProperty(LOGO_TOP_LEFT_KEY, (logoTL == null ? EMPTY : logoTL));
		brandingProperties.setProperty(LOGO_TOP_LEFT_W_KEY, (logoTLW == null ? EMPTY : logoTLW));
		brandingProperties.setProperty(RIGHT_IMAGE_KEY, (rightImage == null ? EMPTY : rightImage));
		brandingProperties.setProperty(HIDE_FAQ_KEY,  hideFAQ ? StringDecoder.decode("") : "false");
		brandingProperties.setProperty(COMPANY_HOME_KEY, (companyHome == null ? EMPTY : companyHome));
		brandingProperties.setProperty(SUPPORT_URL_KEY, (supportUrl == null ? EMPTY : supportUrl));
		brandingProperties.setProperty(ABOUT_URL_KEY, (aboutUrl == null ? EMPTY : aboutUrl));
		brandingProperties.setProperty(BROWSER_TITLE_KEY, (browserTitle == null ? EMPTY : browserTitle));
		brandingProperties.setProperty(SEARCH_URL_KEY, (searchUrl == null ? EMPTY : searchUrl));
		
		FileWriter fw;
		
		try {
			
			fw = new FileWriter(brandingFile);
			brandingProperties.store(fw, StringDecoder.decode(""));
			fw.close();
			
		} catch (IOException e) {
			LoggingFW.log(40000, LOGGER_NAME, e.getMessage());
		}
		
	}



	/**
	 * Builds a new File from the data folder on every call, so a change to the configured data
	 * folder takes effect on the next call.
	 */
	public File getBrandingFolder() {
		return new File(StaticConfig.getInstance().getDataFolder() + StringDecoder.decode(""));
	}



	/**
	 * @return the imageLogoTL
	 */
	public String getImageLogoTL() {
		return imageLogoTL;
	}



	/**
	 * @return true unless the FAQ is hidden
	 */
	public boolean showFaq() {
		// Inverts faqHidden, which is false until a loaded file carries the hide marker.
		if (faqHidden) {
			return false;
		} else {
			return true;
		}
	}



	/**
	 * @return the aboutUrl
	 */
	public String getAboutUrl() {
		getBrandString();
		return aboutUrl;
	}



	/**
	 * A true flag selects the W variant of the top-left logo and false the plain one; both are
	 * wrapped in the same markup.
	 */
	public String getTopLeftLogo(boolean isSyncrifyOS) {
		if (isSyncrifyOS) {
			return StringDecoder.decode("") + imageLogoTLW + StringDecoder.decode("");
		} else {
			return StringDecoder.decode("") + imageLogoTL + StringDecoder.decode("");
		}
	}



	/**
	 * @return the one and only instance of this bean
	 */
	public static Brander getInstance() {
		// Lazily creates the single instance on first use; later calls return the same object.
		if (instance == null) {
			instance = new Brander();
		}
		return instance;
	}



	/**
	 * @return the loaded branding properties
	 */
	private Properties loadBrandingProperties() {

		// Every key missing from the file falls back to EMPTY, except the FAQ key, which falls
		// back to "false".
		File brandingFile = new File(getBrandingFolder(), StringDecoder.decode(""));
		Properties brandingProperties = new Properties();
		FileReader fr;
		
		try {
			
			fr = new FileReader(brandingFile);
			brandingProperties.load(fr);
			fr.close();
			
			imageLogo = brandingProperties.getProperty(LOGO_IMAGE_KEY, EMPTY);
			imageLogoTL = brandingProperties.getProperty(LOGO_TOP_LEFT_KEY, EMPTY);
			imageLogoTLW = brandingProperties.getProperty(LOGO_TOP_LEFT_W_KEY, EMPTY);
			line1 = brandingProperties.getProperty(LINE1_KEY, EMPTY);
			line2 = brandingProperties.getProperty(LINE2_KEY, EMPTY);
			anchor = brandingProperties.getProperty(LOGO_ANCHOR_KEY, EMPTY);
			rightImage = brandingProperties.getProperty(RIGHT_IMAGE_KEY, EMPTY);
			companyHome = brandingProperties.getProperty(COMPANY_HOME_KEY, EMPTY);
			supportUrl = brandingProperties.getProperty(SUPPORT_URL_KEY, EMPTY);
			aboutUrl = brandingProperties.getProperty(ABOUT_URL_KEY, EMPTY);
			// faqHidden is true only for an exact match with the marker written by
			// createBrandingFile. Any other text, including "true", leaves the FAQ shown.
			faqHidden = brandingProperties.getProperty(HIDE_FAQ_KEY, "false").equals(StringDecoder.decode(""));
			browserTitle = brandingProperties.getProperty(BROWSER_TITLE_KEY, EMPTY);
			searchUrl = brandingProperties.getProperty(SEARCH_URL_KEY, EMPTY);
			
			return brandingProperties;
			
		} catch (IOException e) {
			// On a read error the empty Properties object is returned and no field is changed.
			LoggingFW.log(40000, LOGGER_NAME, e.getMessage());
		}
		
		return brandingProperties;
		
	}



	/**
	 * @return the searchUrl
	 */
	public String getSearchUrl() {
		return searchUrl;
	}



	/**
	 * @return the line1
	 */
	public String getLine1() {
		return line1;
	}



	/**
	 * @return the support URL
	 */
	public String getSupportUrl() {
		return supportUrl;
	}





	/**
	 * @return the imageLogo
	 */
	public String getImageLogo() {
		return imageLogo;
	}



	/**
	 * @return the brandString
	 */
	public String getBrandString() {
		return brandString;
	}



	/**
	 * Only line1 counts. A blank line1 with a non-blank line2 returns false.
	 */
	public boolean isTextual() {
		if (line1 != null && line1.trim().length() > 0) {
			return true;
		}
		return false;
	}



	/**
	 * Returns a bare file name without markup, unlike brandString. It is logo.png when no logo
	 * image is configured.
	 */
	public String getLoginLogo() {
		
		if (imageLogo == null || imageLogo.trim().isEmpty()) {
			return DEFAULT_LOGO_FILE;
		}
		return imageLogo;
	}



	/**
	 * @return the rightImage
	 */
	public String getRightImage() {
		return rightImage;
	}



	/**
	 * @return the rightSideAnchorWithImage
	 */
	public String getRightSideAnchorWithImage() {
		return rightSideAnchorWithImage;
	}



	/**
	 * @return the companyHome
	 */
	public String getCompanyHome() {
		return companyHome;
	}
	
	

}
