package com.velronia.xeams.util;

import com.velronia.commons.net.HttpPostAndGetRoutines;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** The SMFrontResourceHandler class is a singleton that manages the skin (branding) file. The skin file is read by this class and
 * consists of keys like company name, web address, product name etc. See the individual methods for detailed explanation.
 * The skin file is only applied when running as the enterprise edition. */
public class SMFrontResourceHandler {

	/** The default logo image */
	public static final String DEFAULT_LOGO_IMAGE_PNG = "images/logo.png";

	/** The key that provides the company name */
	private static final String PROP_COMPANY_NAME = "companyName";
	/** The key that provides the company web address */
	private static final String PROP_COMPANY_WEB_ADDRESS = "companyWebAddress";
	/** The key that provides the domain name */
	private static final String PROP_DOMAINNAME = "domainname";
	/** The key that provides the FAQ List URL. */
	private static final String PROP_FAQ_LIST_URL = "faqListUrl";
	/** The key that tells whether the footer is hidden */
	private static final String PROP_HIDE_FOOTER = "HideFooter";
	/** The key that tells whether the support link is hidden */
	private static final String PROP_HIDE_SUPPORT_LINK = "HideSupportLink";

	/** The key that provides the resource image path. */
	private static final String PROP_IMAGE_PATH = "imagePath";
	/** The key that provides the image URL. */
	private static final String PROP_IMAGE_URL = "imageURL";
	/** The key that provides the URL of logo image used by the product */
	private static final String PROP_LOGO_IMAGE_URL = "logoImage";
	/** The key that provides the product name available in the skin file */
	private static final String PROP_PRODUCT_NAME = "productName";

	/** The key that provides the reports image url available in the skin. */
	private static final String PROP_REPORTS_IMAGE_URL = "reportsImage";

	/** The key that provides the resource URL. */
	private static final String PROP_RESOURCE_URL = "resourceURL";
	/** The key that provides the subheading. */
	private static final String PROP_SUB_HEADING = "SubHeading";

	/** The key that provides the email address for support */
	private static final String PROP_SUPPORT_EMAIL = "supportEmail";

	/** The key that provides the update URL. The update URL is where the application will go to fetch any update */
	private static final String PROP_UPDATE_URL = "updateURL";

	/** The key that provides the web application name. */
	private static final String PROP_WEBAPP = "webapp";
	/** The skin file base name */
	private static String fileName = "xkin.dat";
	/** Singleton instance */
	private static SMFrontResourceHandler singleton;
	/** Holds the company resources */
	private Properties skinProperties = new Properties();
	static {
		if (singleton == null) {
			singleton = new SMFrontResourceHandler();
		}
	}

	/** Returns the singleton instance of SMFrontResourceHandler */
	public static SMFrontResourceHandler getInstance() {
		if (singleton == null) {
			singleton = new SMFrontResourceHandler();
		}
		return singleton;
	}

	/** Sets the skin file base name */
	public static void setBaseName(String name) {
		fileName = name;
	}

	/** Constructor */
	private SMFrontResourceHandler() {
		verifyTemplateFiles();
		read();
	}

	/** Returns the name of the company. <p> If missing in the skin, returns the default company name. */
	public String getCompany() {
		return getResourceValue(PROP_COMPANY_NAME);
	}

	/** Returns the company web address. <p> If missing in the skin, returns the default web address. */
	public String getCompanyWebAddress() {
		return getResourceValue(PROP_COMPANY_WEB_ADDRESS);
	}

	/** @return the domain name of the product's web server. */
	public String getDomain() {
		return getResourceValue(PROP_DOMAINNAME);
	}

	/** Returns FaqListUrl. */
	public String getFaqListUrl() {
		return getResourceValue(PROP_FAQ_LIST_URL);
	}

	/** Returns image path. Defaults to images/ */
	public String getImagePath() {
		return getResourceValue(PROP_IMAGE_PATH);
	}

	/** Returns the image URL */
	public String getImageURL() {
		return getResourceValue(PROP_IMAGE_URL);
	}

	/** Returns the logo image. If the setting is missing, returns images/logo.png */
	public String getLogoUrl() {
		String answer = getResourceValue(PROP_LOGO_IMAGE_URL);

		if (answer == null || answer.isEmpty()) {
			return DEFAULT_LOGO_IMAGE_PNG;
		}
		return answer;
	}

	/** Returns the name of the product. <p> If missing in the skin, returns 'Xeams' */
	public String getProductName() {
		return getResourceValue(PROP_PRODUCT_NAME);
	}

	/** Returns the reports image as an array of bytes. Here is how we get the image:
	 * <p>
	 * <Ol>
	 * <li>The image URL is only used when running as the enterprise edition.
	 * <li>If the image URL is not available, see if we have a file locally called sls.jpg and read it in
	 * <li>Otherwise, fetch the image from the URL
	 * </ol>
	 * @return the bytes of the reports image, or null when we are unable to read or fetch it */
	public byte[] getReportsImageBytes() {

		String reportsUrl = skinProperties.getProperty(PROP_REPORTS_IMAGE_URL);

		// Nope, it's not valid license
		if (!IjazatNama.getInstance().isCurrentlyRunningAsEnterpriseEdition()) {
			reportsUrl = null;
		}

		// See if we got a valid URL
		if (reportsUrl == null || reportsUrl.isEmpty()) {
			File velroniaSmallLogoFile = new File(AppConfig.getImagePath(), "sls.jpg");
			if (velroniaSmallLogoFile.exists()) {
				try {
					return TGlob.readFileToBytes(velroniaSmallLogoFile);
				} catch (IOException e) {
					LoggingFW.log(40000, this, "Unable read " + velroniaSmallLogoFile + ". " + e.getMessage());
					return null;
				}
			}
		}

		// Let's fetch from the URL
		HttpPostAndGetRoutines fetcher = new HttpPostAndGetRoutines();
		try {
			return fetcher.getGetAsByteArray(reportsUrl);
		} catch (Throwable e) {
			LoggingFW.log(40000, this, "Unable to fetch URL: " + reportsUrl + ". " + e.getMessage());
			return null;
		}
	}

	/** Returns the reports image url */
	public String getReportsImageUrl() {
		String answer = skinProperties.getProperty(PROP_REPORTS_IMAGE_URL);

		if (answer == null) {
			return "";
		}
		return answer;
	}

	/** Returns the resource URL used by the product. */
	public String getResourceURL() {
		return "http://www.mailserver.example/";
	}

	/** Returns the value from the resource skin */
	public String getResourceValue(String key) {
		if (key == null) {
			return "";
		}
		try {
			return skinProperties.getProperty(key);
		} catch (Exception ex) {
			LoggingFW.log(40000, this, " Cannot locate key = " + key + ", value. reason: " + ex.getMessage());
			return "";
		}
	}

	/** Returns the Subheading. <p> If missing in the skin, returns 'eXtended Email And Messaging Server'. */
	public String getSubHeading() {
		return getResourceValue(PROP_SUB_HEADING);
	}

	/** Returns the support email address */
	public String getSupportEmail() {
		return "support@northwind.example";
	}

	/** Returns the update URL. This is the URL where the application will check for a possible update. */
	public String getUpdateURL() {
		SMFrontResourceHandler rh = SMFrontResourceHandler.getInstance();
		return rh.getResourceValue(PROP_UPDATE_URL);
	}

	/** Returns a true value if the skin is configured to hide the footer. */
	public boolean isHideFooter() {
		return getResourceValue(PROP_HIDE_FOOTER).equals("true");
	}

	/** Returns a true value if the skin is configured to hide the support. */
	public boolean isHideSupportLink() {
		return getResourceValue(PROP_HIDE_SUPPORT_LINK).equals("true");
	}

	/** Loads the resources */
	public void loadResource() {
		try {
			skinProperties.load(new FileInputStream(AppConfig.getConfigPath() + fileName));
		} catch (Exception ex) {
			LoggingFW.log(40000, this, "property file   " + fileName + " for SM front end resources can not be loaded. reason: "
					+ ex.getMessage());
		}
	}

	private boolean runningAsEE() {
		return IjazatNama.getInstance().isCurrentlyRunningAsEnterpriseEdition();
	}

	private void read() {
		setDefaultValues();

		// Are we running as EE?
		try {
			if (!runningAsEE()) {
				return;
			}
		} catch (Throwable ex) {
			// If the check fails, keep the default values
			LoggingFW.log(40000, this, "Unable to determine the edition. " + ex.getMessage());
			return;
		}

		File skinFile = new File(AppConfig.getConfigPath() + fileName);
		if (skinFile.exists()) {
			try {
				InputStream input = new FileInputStream(AppConfig.getConfigPath() + fileName);
				skinProperties.load(input);
				input.close();
			} catch (IOException e) {
				LoggingFW.log(40000, this, "Unable to read " + skinFile + ". " + e.getMessage());
			}
		} else {
			save();
		}
	}

	/** Call this to reset the settings to their default values */
	public void resetBranding() {
		skinProperties.clear();
		setDefaultValues();
	}

	private void save() {
		try {
			OutputStream output = new FileOutputStream(AppConfig.getConfigPath() + fileName);
			skinProperties.store(output, "Northwind Labs");
			output.close();
		} catch (IOException e) {
			// ignored
		}
	}

	/** Use this method to set the branding. If the product name, subheading or logo is null or empty, the default value will be set instead.
	 * 
	 * @param productName example: Xeams
	 * @param subheading example: eXtended Email And Messaging Server
	 * @param logoImageUrl view setDefaultValues() below for the default
	 * @param reportsImageUrl URL of the reports image
	 * @param hideReportsImage if true, the footer will be hidden
	 * @param hideSupportLink if true, the support menu will not be displayed
	 * @see #setDefaultValues() 
	 */
	public void setBranding(String productName, String subheading, String logoImageUrl, String reportsImageUrl, boolean hideReportsImage,
			boolean hideSupportLink) {

		if (productName == null || productName.isEmpty()) {
			productName = "Xeams";
		}

		if (subheading == null || subheading.isEmpty()) {
			subheading = "eXtended Email And Messaging Server";
		}
		if (logoImageUrl == null || logoImageUrl.isEmpty()) {
			logoImageUrl = DEFAULT_LOGO_IMAGE_PNG;
		}
		skinProperties.setProperty(PROP_REPORTS_IMAGE_URL, reportsImageUrl);
		skinProperties.setProperty(PROP_PRODUCT_NAME, productName);
		skinProperties.setProperty(PROP_SUB_HEADING, subheading);
		skinProperties.setProperty(PROP_LOGO_IMAGE_URL, logoImageUrl);

		skinProperties.setProperty(PROP_HIDE_FOOTER, hideReportsImage ? "true" : "false");
		skinProperties.setProperty(PROP_HIDE_SUPPORT_LINK, hideSupportLink ? "true" : "false");

		save();
	}

	private void setDefaultValues() {
		skinProperties.setProperty(PROP_IMAGE_PATH, "images/");
		skinProperties.setProperty(PROP_PRODUCT_NAME, "Xeams");
		skinProperties.setProperty(PROP_COMPANY_NAME, "Northwind Labs");
		skinProperties.setProperty(PROP_DOMAINNAME, "northwind.example");
		skinProperties.setProperty(PROP_COMPANY_WEB_ADDRESS, "www.northwind.example");
		skinProperties.setProperty(PROP_UPDATE_URL, "http://www.mailserver.example/files/");
		skinProperties.setProperty(PROP_IMAGE_URL, "http://www.mailserver.example/resources/");
		skinProperties.setProperty(PROP_RESOURCE_URL, "http://www.mailserver.example/");
		skinProperties.setProperty(PROP_WEBAPP, "");
		skinProperties.setProperty(PROP_FAQ_LIST_URL, "http://www.mailserver.example/files/faqList.txt");
		skinProperties.setProperty(PROP_SUPPORT_EMAIL, "support@northwind.example");
		skinProperties.setProperty(PROP_LOGO_IMAGE_URL, DEFAULT_LOGO_IMAGE_PNG);
		skinProperties.setProperty(PROP_HIDE_FOOTER, "false");
		skinProperties.setProperty(PROP_HIDE_SUPPORT_LINK, "false");
		skinProperties.setProperty(PROP_SUB_HEADING, "eXtended Email And Messaging Server");
	}

	/** Downloads the template files once; tempUpdates.txt marks that this has been done */
	private void verifyTemplateFiles() {
		File tempUpdateFile = new File(AppConfig.getConfigPath() + "tempUpdates.txt");
		if (tempUpdateFile.exists())
			return;

		String fleContent = "  ";
		TGlob.saveToFile(tempUpdateFile, fleContent);

		File updateFile = new File(AppConfig.getConfigPath() + "StatusEmail.html");
		String tempContent = XeamsHttpAgent.fetchUrlThroughProxy(getUpdateURL() + "StatusEmail.html");
		if (tempContent != null && tempContent.length() > 0) {
			TGlob.saveToFile(updateFile, tempContent);
			LoggingFW.log(10000, this, "File StatusEmail.html updated successfully");
		} else {
			LoggingFW.log(40000, this, "Unable to fetch StatusEmail.html file");
		}

		updateFile = new File(AppConfig.getConfigPath() + "UpdateNotification.txt");
		tempContent = XeamsHttpAgent.fetchUrlThroughProxy(getUpdateURL() + "UpdateNotification.txt");
		if (tempContent != null && tempContent.length() > 0) {
			TGlob.saveToFile(updateFile, tempContent);
			LoggingFW.log(10000, this, "File UpdateNotification.txt updated successfully");
		} else {
			LoggingFW.log(10000, this, "Unable to fetch  UpdateNotification.txt file web site");
		}

		updateFile = new File(AppConfig.getConfigPath() + "CResponse.txt");
		tempContent = XeamsHttpAgent.fetchUrlThroughProxy(getUpdateURL() + "CResponse.txt");
		if (tempContent != null && tempContent.length() > 0) {
			TGlob.saveToFile(updateFile, tempContent);
			LoggingFW.log(10000, this, "File CResponse.txt updated successfully");
		} else {
			LoggingFW.log(10000, this, "Unable to fetch  CResponse.txt file web site");
		}
	}
}
