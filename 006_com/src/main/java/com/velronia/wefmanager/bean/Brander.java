/*
 * Holds site branding read from a properties file under the data folder and turns it into one
 * markup string used as the brand. A single lazily created instance loads the file in its
 * constructor, writing a file of empty values if none exists, and falls back to a version-based
 * brand when no logo or text lines are usable. createBrandingFile rewrites the file without
 * touching the loaded fields, so init(true) is needed to reload them. initializeImage separately
 * copies branding images into the images folder.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.VersionManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import unnamed.StringDecoder;

public final class Brander {
	private static final String CUSTOM_TEMPLATE_URL_KEY = "CustomTemplateUrl";
	private static Brander instance = null;
	private static final String LOG_SOURCE = "com.velronia.wefmanager.bean.Brander";
	private static final String LINE2_KEY = "Line2";
	private static final String LINE1_KEY = "Line1";
	private static final String EXPLORER_TITLE_KEY = "ExplorerTitle";
	private static final String LOGO_IMAGE_KEY = "LogoImage";
	private static final String LOGO_ANCHOR_KEY = "LogoAnchor";
	private String anchor;
	private String logoImage;
	private String line1, line2, rightImage, explorerTitle;
	private String customTemplateUrl;

	public String getExplorerTitle() {
		if ( explorerTitle == null ) { return ""; }
		return explorerTitle;
	}

	/**
	 * Every argument must be non-null, because Properties rejects null values with
	 * NullPointerException. Parent folders are created first so the writer can open the file, and
	 * write errors are logged, not thrown.
	 */
	public void createBrandingFile ( String linel, String line2h, String image, String anchorh, String rImage, String explorerTitle, String customTemplateUrl ) {
		File brandingFile = brandingFile();
		Properties props = new Properties();
		brandingFile.getParentFile().mkdirs();
		props.setProperty ( LINE1_KEY, linel );
		props.setProperty ( LINE2_KEY, line2h );
		props.setProperty ( LOGO_IMAGE_KEY, image );
		props.setProperty ( LOGO_ANCHOR_KEY, anchorh );
		props.setProperty ( EXPLORER_TITLE_KEY, explorerTitle );
		props.setProperty ( CUSTOM_TEMPLATE_URL_KEY, customTemplateUrl );
		try {
			FileWriter fw = new FileWriter ( brandingFile );
			props.store ( fw, StringDecoder.decode("") );
			fw.close();
		} catch ( IOException e ) {
			LoggingFW.log ( 40000, LOG_SOURCE, e.getMessage() );
		}
	}

	public void initializeImage() {

		// License types of 2 or below skip image handling entirely.
		if ( LicBean.getInstance().getLicType() <= 2 ) { return; }

		File brandFolder = new File ( getBrandingFolder(), StringDecoder.decode("") );
		File imagesFolder = new File ( StaticConfig.getInstance().getImagesFolder ( true ) );
		// A folder that exists and lists at least one entry is copied; a missing, unlistable or
		// empty folder is created instead and seeded with one default file.
		if ( brandFolder.exists() && brandFolder.listFiles() != null && brandFolder.listFiles().length != 0 ) {
			try {
				FileUtils.copyFolder ( brandFolder, imagesFolder, new FileFilter() {
					@Override public boolean accept ( File pathname ) {
						// Only names ending in one of three fixed suffixes are copied, matched
						// case-insensitively through the lowercased name.
						String name = pathname.getName().toLowerCase();
						if ( name.endsWith ( StringDecoder.decode("") ) ||
								name.endsWith ( StringDecoder.decode("") ) ||
								name.endsWith ( StringDecoder.decode("") ) )        { return true; }
						else { return false; }
					}
				}, false );
			} catch ( IOException e ) {
				LoggingFW.log ( 40000, this, StringDecoder.decode("") + e.getMessage() );
			}
		} else {
			brandFolder.mkdirs();
			String imageString = StringDecoder.decode("");
			File writeFile = new File ( brandFolder, StringDecoder.decode("") );
			FileUtils.writeFile ( writeFile, imageString );
		}
	}

	private Brander() {
		explorerTitle = null;
		logoImage = line1 = line2 = rightImage = customTemplateUrl = "";
		brandString = loadBrandString();
	}

	public String getRightImage() {
		if ( rightImage == null ) { return ""; }
		return rightImage;
	}

	public String getImageLogo() {
		if ( logoImage == null ) { return ""; }
		return logoImage;
	}

	public String getAnchor() {
		if ( anchor == null ) { return ""; }
		return anchor;
	}

	public String getLine1() {
		if ( line1 == null ) { return ""; }
		return line1;
	}

	public String getLine2() {
		if ( line2 == null ) { return ""; }
		return line2;
	}

	/**
	 * Joins the major version, fixed separator text and the minor version, then wraps the result
	 * in fixed text.
	 */
	private String defaultBrandString() {
		String major = VersionManager.getInstance().getMajorVersion() + StringDecoder.decode("");
		major = major + VersionManager.getInstance().getMinorVersion();
		String brand = StringDecoder.decode("") + major + StringDecoder.decode("");
		return brand;
	}

	/**
	 * Fills the branding fields as a side effect and may create the file or copy the logo. A read
	 * error is logged and leaves props empty, so every field becomes empty and the default brand
	 * is returned.
	 */
	private String loadBrandString() {
		File configFile = brandingFile();
		Properties props = new Properties();
		if ( !configFile.exists() ) {
			writeDefaultProperties ( configFile, props );
			return defaultBrandString();
		} else {
			try {
				FileReader in = new FileReader ( configFile );
				props.load ( in );
				in.close();
			} catch ( IOException e ) {
				LoggingFW.log ( 40000, LOG_SOURCE, e.getMessage() );
			}
			logoImage = props.getProperty ( LOGO_IMAGE_KEY, "" );
			line1 = props.getProperty ( LINE1_KEY, "" );
			line2 = props.getProperty ( LINE2_KEY, "" );
			anchor = props.getProperty ( LOGO_ANCHOR_KEY, "" );
			explorerTitle = props.getProperty ( EXPLORER_TITLE_KEY, "" );
			customTemplateUrl = props.getProperty ( CUSTOM_TEMPLATE_URL_KEY, "" );

			// With no logo, blank line1 and line2 together mean the default; otherwise both lines
			// are embedded, even if one is blank.
			if ( logoImage.trim().length() == 0 ) {
				if ( line1.trim().length() == 0 && line2.trim().length() == 0 ) {
					return defaultBrandString();
				}
				String brand = StringDecoder.decode("") + line1 + StringDecoder.decode("") + line2 + StringDecoder.decode("");
				return brand;
			}
			File fromFile = new File ( StaticConfig.getInstance().getDataFolder() + StringDecoder.decode("") + logoImage );
			File toFile = new File ( StringDecoder.decode("") + logoImage );
			// A missing logo source or a failed copy logs the problem and falls back to the
			// default brand.
			if ( !fromFile.exists() ) {
				LoggingFW.log ( 40000, LOG_SOURCE, StringDecoder.decode("") + fromFile.getAbsolutePath() + StringDecoder.decode("") );
				return defaultBrandString();
			} else {
				try {
					FileUtils.copyFile ( fromFile, toFile );
					// A non-blank anchor wraps the logo markup; otherwise the logo is emitted
					// alone.
					if ( getAnchor().trim().length() > 0 ) {
						return StringDecoder.decode("") + anchor + StringDecoder.decode("") + logoImage + StringDecoder.decode("");
					} else {
						return StringDecoder.decode("") + logoImage + StringDecoder.decode("");
					}
				} catch ( IOException e ) {
					LoggingFW.log ( 40000, LOG_SOURCE, StringDecoder.decode("") + e.getMessage() );
					return defaultBrandString();
				}
			}
		}
	}

	private File brandingFile() {
		return new File ( getBrandingFolder(), StringDecoder.decode("") );
	}

	public File getBrandingFolder() {
		String fn = StaticConfig.getInstance().getDataFolder() + StringDecoder.decode("");
		return new File ( fn );
	}

	/**
	 * Writes all six keys with empty values, so a later load reads every field as empty and yields
	 * the default brand.
	 */
	private void writeDefaultProperties ( File configFile, Properties props ) {
		configFile.getParentFile().mkdirs();
		props.setProperty ( LINE1_KEY, "" );
		props.setProperty ( LINE2_KEY, "" );
		props.setProperty ( LOGO_IMAGE_KEY, "" );
		props.setProperty ( LOGO_ANCHOR_KEY, "" );
		props.setProperty ( EXPLORER_TITLE_KEY, "" );
		props.setProperty ( CUSTOM_TEMPLATE_URL_KEY, "" );

		try {
			FileWriter fw = new FileWriter ( configFile );
			props.store ( fw, StringDecoder.decode("") );
			fw.close();
		} catch ( IOException e ) {
			LoggingFW.log ( 40000, LOG_SOURCE, e.getMessage() );
		}
	}
	public String getBrandString() {
		return brandString;
	}
	/**
	 * Instance field initializers run before the constructor body, so this null does not undo the
	 * value loadBrandString stores.
	 */
	private String brandString = null;

	/**
	 * Creates the instance on the first call; later calls return the same object until init(true)
	 * replaces it.
	 */
	public static Brander getInstance() {
		if ( instance == null ) {
			instance = new Brander();
		}
		return instance;
	}

	/**
	 * Nothing reloads brandString after it is cleared, so getBrandString on this instance returns
	 * null; forceReset installs a new instance whose constructor loads the file again.
	 */
	public void init ( boolean forceReset ) {
		brandString = null;
		if ( forceReset ) { instance = new Brander(); }
	}

	public String getCustomTemplateUrl() {
		return customTemplateUrl;
	}

}
