package com.velronia.syncrify.bean;

import com.velronia.commons.util.fileio.FileSystemProbe;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * This class captures the branding information. It consists of two pieces; one is a string
 * which is used for the text-based branding and the other is an img tag, which is used for
 * banner-based branding. 
 * <p>
 * This class always uses images defined in the server area and copies them into the client area,
 * so that web pages can serve them. Note that this also means when properties are taken into
 * effect, client area is always refreshed to incorporate that change.
 */
public final class Brander {
	private static final String className = "com.velronia.syncrify.bean.Brander";

	private static final String emptyString = "";
	private static final String browserTitleKey = "BrowserTitle";
	private static final String logoImageKey = "LogoImage";
	private static final String defaultLogoFileName = "logo.png";
	private static final String anchorKey = "LogoAnchor";
	private static final String line1Key = "Line1";
	private static final String line2Key = "Line2";
	private static final String logoTopLeftKey = "LogoTopLeft";
	private static final String logoTopLeftWKey = "LogoTopLeftW";
	private static final String rightImageKey = "RightImage";
	private static final String companyHomeKey = "CompanyHome";
	private static final String supportUrlKey = "SupportUrl";
	private static final String aboutUrlKey = "AboutUrl";
	private static final String faqHiddenKey = "";
	private static final String searchUrlKey = "SearchUrl";
	private static Brander instance = null;
	private static final String logoTLFileName = "logoTL.png";
	private static final String logoTLWFileName = "logoTLW.png";
	
	private String brandString = null;
	private String anchor 				= "";
	
	private String line1 				= "";
	private String line2 				= "";
	private String logoImage 			= "";
	private String logoTopLeft 			= "";
	private String topLeftLogoW 		= "";
	private String companyHome 			= "";
	private String browserTitle			= "";
	private String supportUrl 			= "";
	private String rightImage 			= "";
	private String aboutUrl  			= "";
	private String searchUrl			= "";
	private boolean faqHidden;
	private String rightSideAnchorWithImage = "";			// This is web enabled version of rightImage that should be rendered in HTML. NEVER null

	public String getBrowserTitle() {
		return this.browserTitle;
	}

	/**
	 * Load properties from file
	 */
	private Properties loadProperties() {		
		File brandingFile 	= new File(getBrandingFolder(), StringDecoder.xorDecode(""));
		Properties p 		= new Properties();
		
		try {
			FileReader reader = new FileReader(brandingFile);
			p.load(reader);
			reader.close();
			logoImage 		= p.getProperty(logoImageKey, emptyString);
			logoTopLeft 	= p.getProperty(logoTopLeftKey, emptyString);
			topLeftLogoW 	= p.getProperty(logoTopLeftWKey, emptyString);
			line1 			= p.getProperty(line1Key, emptyString);
			line2 			= p.getProperty(line2Key, emptyString);
			anchor 			= p.getProperty(anchorKey, emptyString);
			rightImage 		= p.getProperty(rightImageKey, emptyString);
			companyHome 	= p.getProperty(companyHomeKey, emptyString);
			supportUrl 		= p.getProperty(supportUrlKey, emptyString);
			aboutUrl 		= p.getProperty(aboutUrlKey, emptyString);
			faqHidden		= p.getProperty(faqHiddenKey, "false").equals( StringDecoder.xorDecode(""));
			browserTitle 	= p.getProperty(browserTitleKey, emptyString);
			searchUrl 		= p.getProperty(searchUrlKey, emptyString);
		} catch (IOException e) {
			LoggingFW.log(40000, className, e.getMessage());
		}
		
		return p;
	}
	
	public String getImageLogoTLW() {
		return topLeftLogoW;
	}
	
	private String wrap(String value) {
		StringBuffer buff = new StringBuffer();
		buff.append(StringDecoder.xorDecode(""));
		buff.append(value);
		buff.append(StringDecoder.xorDecode(""));
		return buff.toString();
	}
	
	/**
	 * Returns the resolved branding string
	 */
	public String getBrandString() {
		return brandString;
	}
	
	/**
	 * Returns true if the request branding is text based (e.g. not an image)
	 */
	public boolean isTextual() {
		if ( line1 != null && line1.trim().length() > 0) {
			return true;
		}
		return false;
	}
	
	public boolean showFaq() {
		if ( faqHidden) {
			return false;
		}
		return true;
	}
	
	public String getAnchor() {
		return anchor;
	}
	
	public String getLine2() {
		return line2;
	}
	
	public String getRightSideAnchorWithImage() {
		return this.rightSideAnchorWithImage;
	}
	
	/**
	 * Path to where branding assets are stored. 
	 */
	public File getBrandingFolder() {
		return new File( StaticConfig.getInstance().getDataFolder() + StringDecoder.xorDecode(""));
	}
	
	/**
	 * Returns image to use on the top-left corner of the main screen.
	 * 
	 * @param isWideLogo true to return image that is meant to be displayed in area that is 1WD/4HT (i.e. WIDE image). false
	 * to return image that is 1WD/1HT
	 */
	public String getTopLeftLogo( boolean isWideLogo) {
		if ( isWideLogo) {
			StringBuffer buff = new StringBuffer();
			buff.append(StringDecoder.xorDecode(""));
			buff.append(topLeftLogoW);
			buff.append(StringDecoder.xorDecode(""));
			return buff.toString();
		}
		
		StringBuffer buff = new StringBuffer();
		buff.append(StringDecoder.xorDecode(""));
		buff.append(logoTopLeft);
		buff.append(StringDecoder.xorDecode(""));
		return buff.toString();	
	}

	/**
	 * When branding file is missing, this method writes the default file. 
	 */
	private void writeDefaultBrandingFile() {
		createBrandingFile(emptyString, emptyString, emptyString, emptyString, emptyString, emptyString, emptyString, emptyString, emptyString, emptyString, emptyString, emptyString, false);
	}
	
	/**
	 * This is the only way to obtain an instance of brander. 
	 */
	public static Brander getInstance() {
		if ( instance == null) {
			instance = new Brander();
		}
		return instance;
	}
	
	public String getSupportUrl() {
		return supportUrl;
	}
	
	public String getImageLogoTL() {
		return logoTopLeft;
	}
	
	public String getSearchUrl() {
		return searchUrl;
	}
	
	/**
	 * Inspects branding folder to see if any of the known files are present and arranges them accordingly.
	 * <p>
	 * The branding file is expected to exist in the data folder, whereas the 
	 * actual image files (specified in the branding file) are copied from the data folder to the client area. 
	 */
	private String resolveLogoPath() { 
		File brandingFile = new File( getBrandingFolder(), StringDecoder.xorDecode(""));

		// If branding file does not exist, write a default one and use the default logo
		if ( ! brandingFile.exists()) {
			writeDefaultBrandingFile();
			faqHidden = false;
			return wrap(this.defaultLogoFileName);
		}
		
		loadProperties();	// Load branding properties in memory

		if ( rightImage != null && rightImage.trim().length() != 0) {
			rightSideAnchorWithImage =  rightImage;
			 
			File rightImageFullPath 	= new File( StaticConfig.getInstance().getDataFolder() + StringDecoder.xorDecode("") + rightImage);
			File rightImageClientPath 	= new File( StringDecoder.xorDecode("") + rightImage);

			if ( rightImageFullPath.exists()) {
				try {
					// Copy it to client side
					CommonUtil.copyFile(rightImageFullPath, rightImageClientPath);

					// Also change the value of the variable to point to client side path
					rightSideAnchorWithImage = StringDecoder.xorDecode("") + rightSideAnchorWithImage + StringDecoder.xorDecode("");

				} catch (IOException ioe) {
					LoggingFW.log(40000, className, StringDecoder.xorDecode("") + rightImageFullPath.getAbsolutePath() + StringDecoder.xorDecode("") + rightImageClientPath.getAbsolutePath() + StringDecoder.xorDecode("") + ioe.getMessage());
				}
			} else {
				LoggingFW.log(30000, this, StringDecoder.xorDecode("") + rightImageFullPath.getAbsolutePath());
			}
		} else {
			rightSideAnchorWithImage = getEmptyValue();
		}

		// Fall back to the default top-left logo names when none are configured
		if ( this.logoTopLeft.trim().length() == 0) {
			this.logoTopLeft = logoTLFileName;
		}

		if ( this.topLeftLogoW.trim().length() == 0) {
			this.topLeftLogoW = logoTLWFileName;
		}
		
		File serverPath = new File( StaticConfig.getInstance().getDataFolder() + StringDecoder.xorDecode("") + logoTopLeft);
		File clientPath = new File( StringDecoder.xorDecode("") + logoTopLeft);
		if ( serverPath.exists()) {
			FileSystemProbe.createOperations().copyFile(serverPath, clientPath);
		}
		serverPath = new File( StaticConfig.getInstance().getDataFolder() + StringDecoder.xorDecode("") + topLeftLogoW);
		clientPath = new File( StringDecoder.xorDecode("") + topLeftLogoW);
		if ( serverPath.exists()) {
			FileSystemProbe.createOperations().copyFile(serverPath, clientPath);
		}
		
		////////////////////////////////////////////////////////////////////////////
		// Find logo image or text
		////////////////////////////////////////////////////////////////////////////
		
		if ( ! this.logoImage.trim().isEmpty() ) {
			// This is where server side logo file would sit
			File fromLogoImage 	= new File( StaticConfig.getInstance().getDataFolder() + StringDecoder.xorDecode("") + logoImage);
			File toLogoImage 	= new File( StringDecoder.xorDecode("") + logoImage);

			boolean useDefaultLogo = false;
			if ( fromLogoImage.exists()) {
				try {
					CommonUtil.copyFile(fromLogoImage, toLogoImage);

					// Mark that the logo is found and default logo should not be served
					useDefaultLogo = true;
				} catch (IOException ioe) {
					LoggingFW.log(40000, className, StringDecoder.xorDecode("") + ioe.getMessage());
				}
			} else {
				LoggingFW.log(40000, className, StringDecoder.xorDecode("") + fromLogoImage.getAbsolutePath() + StringDecoder.xorDecode(""));
			}		
			
			if ( !useDefaultLogo ) {
				return wrap(defaultLogoFileName);
			} if ( anchor.trim().length() > 0) {
				return StringDecoder.xorDecode("") + anchor + StringDecoder.xorDecode("") + logoImage + StringDecoder.xorDecode("");
			} else {
				return StringDecoder.xorDecode("") + logoImage + StringDecoder.xorDecode("");
			}
		} else if ( line1.trim().length() != 0 || line2.trim().length() != 0) {
			// we just need to send text version to the page, actual image will be customized by page itself. 
			return StringDecoder.xorDecode("") + this.line1 + StringDecoder.xorDecode("") + this.line2 + StringDecoder.xorDecode("");
		} 
		return wrap(defaultLogoFileName);
	}

	/**
	 * Returns line to be shown in top bar
	 */
	public String getLine1() {
		return line1;
	}

	/**
	 * @return String that should be used for empty values.
	 */
	private String getEmptyValue() {
		return StringDecoder.xorDecode("");
	}

	public void init() {
		brandString = null;
		brandString = resolveLogoPath();
	}
	private Brander() {
		brandString = resolveLogoPath();		
	}
	
	public String getCompanyHome() {
		return companyHome;
	}
	
	/**
	 * Returns image to be used on login screen.
	 */
	public String getLoginLogo() {
		if ( logoImage != null && !logoImage.trim().isEmpty() ) {
			return logoImage;
		}
		return defaultLogoFileName;
	}
	
	public String getAboutUrlNeverNull() {
		String s = getAboutUrl();
		if (s == null || s.trim().length() == 0) {
			return StringDecoder.xorDecode("");
		} else {
			return s;
		}
	}
	
	public void createBrandingFile(String l1, String l2, String iLogo, String tlLogo, String tlwLogo, String logoAnchor, String right, String homeUrl, String supUrl, String aboutUrl, String search, String title, boolean hideFaq) {
		
		File brandingFile 	= new File( getBrandingFolder(), StringDecoder.xorDecode(""));
		Properties p 		= new Properties();
		
		brandingFile.getParentFile().mkdirs();
		
		p.setProperty(line1Key, l1 == null ? emptyString : l1);
		p.setProperty(line2Key, l2 == null ? emptyString : l2);
		p.setProperty(logoImageKey, iLogo == null ? emptyString : iLogo);
		p.setProperty(anchorKey, logoAnchor == null ? emptyString : logoAnchor);
		p.setProperty(logoTopLeftKey, tlLogo == null ? emptyString : tlLogo);
		p.setProperty(logoTopLeftWKey, tlwLogo == null ? emptyString : tlwLogo);
		p.setProperty(rightImageKey, right == null ? emptyString : right);
		p.setProperty(faqHiddenKey, hideFaq ? StringDecoder.xorDecode("") : "false");
		p.setProperty(companyHomeKey, homeUrl == null ? emptyString : homeUrl);
		p.setProperty(supportUrlKey, supUrl == null ? emptyString : supUrl);
		p.setProperty(aboutUrlKey, aboutUrl == null ? emptyString : aboutUrl);
		p.setProperty(browserTitleKey, title == null ? emptyString : title);
		p.setProperty(searchUrlKey, search == null ? emptyString : search);
		try {
			FileWriter fw = new FileWriter(brandingFile);
			p.store(fw, StringDecoder.xorDecode(""));
			fw.close();
		} catch (IOException e) {
			LoggingFW.log(40000, "com.velronia.syncrify.bean.Brander", e.getMessage());
		}
	}
	
	public String getAboutUrl() {
		getBrandString();
		return this.aboutUrl;
	}

	public String getRightImage() {
		return rightImage;
	}

	public String getImageLogo() {
		return logoImage;
	}
}
