/*
 * Loads branding settings from a properties file in the data folder and turns them into one brand
 * string, once, when the singleton is built. The constructor sets defaults and then calls
 * loadBrandString, which writes a default file if none exists, copies the keys into fields and
 * chooses between a logo, two text lines or a version brand. createBrandingFile writes new values
 * to the file, but the cached fields change only when init(true) builds a new instance.
 * initializeImage separately copies image files from a branding subfolder into the images folder,
 * and only for license types above Pro.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.VersionManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * An instance of this class manages the branding settings read from the
 * branding properties file.
 */
public final class Brander {
	
	/**
	 * Created lazily by getInstance and replaced by init(true); every field below belongs to
	 * whichever instance is current.
	 */
	private static Brander instance = null;
	private String rightImage;
	private String explorerTitle;
	private static final String LINE2_KEY = "Line2";
	private static final String CUSTOM_TEMPLATE_URL_KEY = "CustomTemplateUrl";
	private String anchor;
	private String brandString = null;
	private String line2;
	private String line1;
	private static final String LOG_SOURCE = "com.velronia.wefmanager.bean.Brander";
	private static final String LOGO_IMAGE_KEY = "LogoImage";
	private static final String LOGO_ANCHOR_KEY = "LogoAnchor";
	private String imageLogo;
	private static final String EXPLORER_TITLE_KEY = "ExplorerTitle";
	private static final String LINE1_KEY = "Line1";
	private String customTemplateUrl;



	/**
	 * The first call does all the file reading, because the constructor calls loadBrandString.
	 */
	public static Brander getInstance () {
		if (instance == null) {
			instance = new Brander ();
		}		
		return instance;
	}
	
	public String getLine1 () {
		if (line1 == null) return "";
		return line1;
	}
	
	/**
	 * The brand string is cleared on this object in both cases. With true, a fresh instance
	 * re-reads the file and later getInstance calls return it, while this object keeps a null
	 * brand string.
	 */
	public void init (boolean shouldResetBrand) {
		brandString = null;		
		if (shouldResetBrand == true) {
			instance = new Brander ();
		}
	}

	/**
	 * Writes every key with an empty value so that later loads find all of them; parent folders
	 * are created first. A write failure is only logged, and the caller still returns the version
	 * brand.
	 */
	private void writeDefaults (File outFile, Properties props) {
		outFile.getParentFile().mkdirs();
		props.setProperty(LINE1_KEY, "");
		props.setProperty(LINE2_KEY, "");
		props.setProperty(LOGO_IMAGE_KEY, "");
		props.setProperty(LOGO_ANCHOR_KEY, "");
		props.setProperty(EXPLORER_TITLE_KEY, "");
		props.setProperty(CUSTOM_TEMPLATE_URL_KEY, "");
		FileWriter fw = null;
		try {
			fw = new FileWriter(outFile);
			props.store(fw, StringDecoder.decode(""));
			fw.close();
		} catch (IOException ioe) {
			LoggingFW.log(40000, LOG_SOURCE, ioe.getMessage());
		}		
	}

	public String getAnchor() {
		if (anchor == null) return "";
		return anchor;
	}

	public String getLine2() {
		if (line2 == null) return "";
		return line2;
	}
	
	/**
	 * Fields get defaults before loadBrandString runs because it can return early when the file is
	 * missing. In that case anchor and explorerTitle stay null, which is why their getters map
	 * null to an empty string.
	 */
	private Brander () {
		explorerTitle = null;
		imageLogo = "";
		line1 = "";
		line2 = "";
		rightImage = "";
		customTemplateUrl = "";
		brandString = loadBrandString();
	}

	/**
	 * Joins the major and minor version from VersionManager with a decoded separator and wraps the
	 * result in decoded text; it is the fallback for every case that yields no logo or text.
	 */
	private String buildVersionBrand() {
        String versionString = VersionManager.getInstance().getMajorVersion() + StringDecoder.decode("") + VersionManager.getInstance().getMinorVersion();
        return StringDecoder.decode("") + versionString + StringDecoder.decode("");
	}

	public String getImageLogo() {
		if (imageLogo == null) return "";
		return imageLogo;
	}	
	
	/**
	 * Order of choice: no file gives written defaults and the version brand; a blank logo with
	 * both lines blank gives the version brand; a blank logo with any line set gives the text
	 * form; a logo missing from the data folder or a failed copy gives the version brand;
	 * otherwise the logo form. Example: LogoImage of two spaces, Line1 "Welcome", Line2 empty
	 * gives the text form with "Welcome".
	 */
	private String loadBrandString () {
		File brandingFile = getBrandingFile();	
		Properties props = new Properties ();
		if (brandingFile.exists() == false) {
			writeDefaults (brandingFile, props);
			return buildVersionBrand();
		}
				
		// A read failure is only logged; props keeps whatever was loaded, and the empty-string
		// defaults below cover the rest.
		try {
			FileReader fr = new FileReader (brandingFile);
			props.load(fr);
			fr.close();
		} catch (IOException ioe) {
			LoggingFW.log(40000, LOG_SOURCE, ioe.getMessage());
		}

		
		this.imageLogo = props.getProperty(LOGO_IMAGE_KEY, "");
		this.line1 = props.getProperty(LINE1_KEY, "");
		this.line2 = props.getProperty(LINE2_KEY, "");
		this.anchor = props.getProperty(LOGO_ANCHOR_KEY, "");
		this.explorerTitle = props.getProperty(EXPLORER_TITLE_KEY, "");
		this.customTemplateUrl = props.getProperty(CUSTOM_TEMPLATE_URL_KEY, "");
		// trim makes whitespace-only values count as empty.
		if (imageLogo.trim().length() == 0) {
			if (line1.trim().length() == 0 && line2.trim().length() == 0) {
				return buildVersionBrand();
			}
			return StringDecoder.decode("") + line1 + StringDecoder.decode("") + line2 + StringDecoder.decode("");
		}
		// The source is resolved under the data folder, while the copy target is built from a
		// decoded prefix plus the same logo name.
		File shortcutFile = new File(StaticConfig.getInstance().getDataFolder()+ StringDecoder.decode("") + imageLogo);
		File outFile = new File (StringDecoder.decode("") + imageLogo);
		if (shortcutFile.exists() == false) {
			LoggingFW.log(40000, LOG_SOURCE, StringDecoder.decode("") + shortcutFile.getAbsolutePath() + StringDecoder.decode(""));
			return buildVersionBrand();
		}
		
		try {
			// The logo markup is returned only after the copy succeeds; getAnchor is used so that
			// a null anchor counts as blank.
			FileUtil.copyFile3(shortcutFile, outFile);
			if (getAnchor().trim().length() > 0) {
				return StringDecoder.decode("") + anchor + StringDecoder.decode("") + imageLogo + StringDecoder.decode("");
			}
			return StringDecoder.decode("") + imageLogo + StringDecoder.decode("");
		} catch (IOException e) {
			LoggingFW.log(40000, LOG_SOURCE, StringDecoder.decode("") + e.getMessage());
		}
		return buildVersionBrand();
	}
	
	private File getBrandingFile() {
		return new File (getBrandingFolder(), StringDecoder.decode(""));
	}

	public String getCustomTemplateUrl() {
		return customTemplateUrl;
	}

	public String getRightImage() {
		if (rightImage == null) return "";
		return rightImage;
	}
	/**
	 * Types up to LC_PRO (2) return here, so none, personal and pro are skipped, while enterprise
	 * (3) and trial (100) go on.
	 */
	public void initializeImage () {
		if (LicBean.getInstance().getLicType() <= LicBean.LC_PRO) {
			return; //branding requires a license above Pro
		}
		File brandingDir = new File (getBrandingFolder(), StringDecoder.decode(""));
		File destImageDir = new File (StaticConfig.getInstance().getImagesFolder(true));
		
		// listFiles returns null when the path is not a readable directory. A missing or empty
		// folder is created, given one file with decoded content, and nothing is copied on this
		// call.
		if (brandingDir.exists() == false || brandingDir.listFiles() == null || brandingDir.listFiles().length == 0) {
			brandingDir.mkdirs();
			String content = StringDecoder.decode("");
			FileUtil.writeToFile (new File (brandingDir, StringDecoder.decode("")), content);
			return;
		}
		
		try {
			// File names are lower-cased before they are compared with three decoded suffixes;
			// only matching files are copied.
			FileUtil.copyFolder(brandingDir, destImageDir, new FileFilter () {
				@Override
				public boolean accept(File pathname) {
					String fileName = pathname.getName().toLowerCase();
					if (fileName.endsWith(StringDecoder.decode("")) == true ||
						fileName.endsWith(StringDecoder.decode("")) == true ||
						fileName.endsWith(StringDecoder.decode("")) == true) {
						return true;
					}
					return false;
				}
				
			}, false);
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ioe.getMessage());
		}
	}

	/**
	 * Set once during construction and null after init has run on this instance.
	 */
	public String getBrandString() {
		return brandString;
	}

	public String getExplorerTitle() {
		if (explorerTitle == null) return "";
		return explorerTitle;
	}

	public File getBrandingFolder() {
		return new File (StaticConfig.getInstance().getDataFolder() + StringDecoder.decode(""));
	}

	/**
	 * Overwrites the file with the given values but leaves this instance's fields unchanged.
	 * Properties rejects null values with a NullPointerException, so every argument that is stored
	 * must be non-null.
	 */
	public void createBrandingFile(String line1, String line2, String imageFile, String imageAnchor, String brand, String explorerTitle , String customTemplateUrl) {
		File brandingFile = getBrandingFile();	
		Properties props = new Properties ();
		FileWriter fw = null;

		//write the stuff the user supplied
		brandingFile.getParentFile().mkdirs();
		props.setProperty(LINE1_KEY, line1);
		props.setProperty(LINE2_KEY, line2);
		props.setProperty(LOGO_IMAGE_KEY, imageFile);
		props.setProperty(LOGO_ANCHOR_KEY, imageAnchor);
		props.setProperty(EXPLORER_TITLE_KEY, explorerTitle);
		props.setProperty(CUSTOM_TEMPLATE_URL_KEY, customTemplateUrl);

		try {
			fw = new FileWriter(brandingFile);
			props.store(fw, StringDecoder.decode(""));
			fw.close();
		} catch (IOException ioe) {
			LoggingFW.log(40000, LOG_SOURCE, ioe.getMessage());
		}
	}
	
}
