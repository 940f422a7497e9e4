/*
 * Base page handler for the product's servlet pages. handle first fills the request with branding,
 * license and display attributes through setPageUrls, then passes control to the subclass's
 * dealWithIt. Helpers let subclasses forward home by authorization level, gate features on license
 * age and type, and warn about the JVM. Others build a mail header from a classpath template or
 * mail the configured admin. Branding comes from the Brander singleton with built-in fallbacks,
 * and settings come from AppConfig and StaticConfig.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.net.mail.MailUtil;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.zip.JvmZipSupport;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.bean.Brander;
import com.velronia.syncrify.util.MailSender;
import com.velronia.syncrify.util.LicenseManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

import unnamed.StringDecoder;

public abstract class SyncrifyHandler extends PageHandler {
	
	public static final String CONFIG_CUSTOM_CLIENT_AVAILABLE	= "";
	
	/** Path of the default client file in the configuration folder. */
	public static final String CLIENT_DEFAULT_FILE = StaticConfig.getInstance().getConfigFolder() + FileUtil.FILE_SEPARATOR + StringDecoder.decode("");

	/**
	 * Same value as the admin bit tested in setPageUrls and the level-2 branch of displayHome, but
	 * those checks use the literal rather than this constant.
	 */
	public static final int ADMIN_LEVEL = 2;
	
	/**
	 * Sends a mail to the configured admin address; the first argument is not used.
	 */
	protected void sendEmailToAdmin(String toEmail, String sub, String body) {
		String adminEmail = AppConfig.getInstance().getStringValue("");
		MailSender ms = new MailSender();
		ms.sendAdminMailNoThrow(adminEmail, sub, body);
	}
	

	/* Go back to the normal home page depending upon the
	 * authorization level of the user
	 */
	protected void displayHome() {
		// Only levels 1, 2 and 8 are handled. Any other level, including combined bits such as 3,
		// forwards nowhere and leaves the response untouched.
		if (worker.getAuthorizationLevel() == 1) {
			worker.forward(StringDecoder.decode(""), request, response);
		} else if (worker.getAuthorizationLevel() == 2) {
			worker.forward(StringDecoder.decode(""), request, response);
		} else if ( worker.getAuthorizationLevel() == 8) {
			worker.forward(StringDecoder.decode(""), request, response);
		}
	}
	
	public void setPageUrls() {
		
		if (AppConfig.getInstance().getBooleanValue("")) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		LicenseManager lm = new LicenseManager();
		int numLic = lm.getLicenseCount();
		
		// Flag the page once the license count reaches 50
		if ( AppConfig.getInstance().getBooleanValue("") || numLic >= 50) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} 
		
		
		String company 			= Brander.getInstance().getCompanyHome();
		String supportUrl 		= Brander.getInstance().getSupportUrl();
		String aboutUrl 		= Brander.getInstance().getAboutUrl();
		String feedbackUrl 		= Brander.getInstance().getSearchUrl();
		String browserTitle 	= Brander.getInstance().getBrowserTitle();
		
		/* Users with the admin bit get the default branding
		 */
		if ( worker.getAuthorizationLevel() > 0 && (worker.getAuthorizationLevel() & 2) == 2) {
			// Admins always see the built-in values. Level 3 has bit 2 set, so it lands here too,
			// while the positive-level check keeps negative levels out even though their bit 2 may
			// be set.
			company 	= StringDecoder.decode("");
			supportUrl 	= StringDecoder.decode("");
			aboutUrl 	= StringDecoder.decode("");
			// Feedback keeps the Brander search URL in this branch, with no fallback to a built-in
			// value.
			feedbackUrl = Brander.getInstance().getSearchUrl();
			browserTitle= StaticConfig.getInstance().getApplicationTitle() + StringDecoder.decode("") + VersionManager.getInstance().getFullVersion();
		} else {
		
			// Each null or blank Brander value, whitespace-only included, is replaced by its
			// built-in default.
			if ( company == null || company.trim().length() == 0) {
				company  = StringDecoder.decode("");
			}
			if ( supportUrl == null || supportUrl.trim().length() == 0) {
				supportUrl = StringDecoder.decode("");
			}
			if ( aboutUrl == null || aboutUrl.trim().length() == 0) {
				aboutUrl = StringDecoder.decode("");
			}
			if ( feedbackUrl == null || feedbackUrl.trim().length() == 0) {
				feedbackUrl = StringDecoder.decode("");
			}
			if ( browserTitle == null || browserTitle.trim().length() == 0){
				// Both the default and the branded title end with the full version, so the version
				// always follows the title.
				browserTitle = StaticConfig.getInstance().getApplicationTitle() + StringDecoder.decode("") + VersionManager.getInstance().getFullVersion(); 
			} else {
				browserTitle = browserTitle + StringDecoder.decode("") + VersionManager.getInstance().getFullVersion(); 
			}
			// A support address that is an e-mail address gets a prefix
			if ( MailUtil.isEmailAddress(supportUrl)) {
				supportUrl = StringDecoder.decode("") + supportUrl;
			}
		}
		
		// These attributes are set after both branches, so every request gets all five values.
		request.setAttribute(StringDecoder.decode(""), 	company);
		request.setAttribute(StringDecoder.decode(""), 		supportUrl);
		request.setAttribute(StringDecoder.decode(""), 		aboutUrl);
		request.setAttribute(StringDecoder.decode(""), 		feedbackUrl);
		request.setAttribute(StringDecoder.decode(""), 			browserTitle);
		
		
		if ( AppConfig.getInstance().getStringValue(StringDecoder.decode(""), "").equals(StringDecoder.decode("")) ) {
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), "");
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
			
		
		
		// Bit 2 takes priority over bit 1: level 3 gets only the admin attribute and level 1 only
		// the other. Levels with neither bit, such as 8, set neither.
		if ( worker.getAuthorizationLevel() > 0) {
			if ( (worker.getAuthorizationLevel() & 2) == 2 ) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			} else if ( (worker.getAuthorizationLevel() & 1) == 1 ) {
				request.setAttribute(StringDecoder.decode(""), "");
			}
		}
		
		boolean isVistaAllowed = AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""));
		if ( !isVistaAllowed) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			request.setAttribute(StringDecoder.decode(""), "");
		}
		
	}
	
	/**
	 * Compares the time the license was received with the current time.
	 * Once 30 days or more have passed and the license type is 1 or lower,
	 * the page saying the trial has expired is displayed.
	 */
	protected boolean isFeatureNotAvailable() {
		
		// Dispatches the expired page itself, so a caller that gets true must not write another
		// response.
		LicenseManager tlm = new LicenseManager();
		int nType = tlm.getLicenseType();
		
		long nowTime 	= System.currentTimeMillis();
		long lic_time 	= (FileUtil.parseLong(AppConfig.getInstance().getStringValue(StringDecoder.decode("")), 0L));
		// 86,400 * 1,000 = 86,400,000 ms per day, which fits in an int before widening. expiryTime
		// is 30 days, 2,592,000,000 ms, and is computed as a long because MILLIS_IN_A_DAY is long.
		long MILLIS_IN_A_DAY = 86400*1000;
		long expiryTime = 30*MILLIS_IN_A_DAY;

		// A license time one day old is later than nowTime minus 30 days, so the feature stays
		// available. A stored time that parses to 0 is always outside the window, which leaves
		// nType to decide.
		if ( nowTime - expiryTime < lic_time ) {
			return false;
		} else if ( nType > 1) {
			return false;
		} else {
			dispatchToJsp(StringDecoder.decode(""));
			return true;
		}
		
	}
	
	protected String getAutoEmailHeader() {
		
		String HK__AutoMailHeaderFilename = StringDecoder.decode("");
		
		// The resource is looked up through the runtime class, so a relative name resolves against
		// the subclass's package. A missing resource gives an empty header rather than an error.
		URL url = getClass().getResource(HK__AutoMailHeaderFilename); 
		if ( url == null) 
			return "";		
		try {
			InputStream is	= url.openStream();
			String header = FileUtil.readFully(is);
			is.close();
			
			Hashtable<String, String> h = new Hashtable<String, String>();
			// The host name is the only value substituted into the header template.
			h.put(StringDecoder.decode(""), NetworkUtils.getHostName2());
			
			header = FileUtil.replaceTokens(header, h, StringDecoder.decode(""));
			return header + StringDecoder.decode("");
		} catch (IOException e) {
			// Read errors are logged at level 40000 and return an empty header, like a missing
			// resource, so callers can always prepend the result.
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return "";
		}		
	}
	
	@Override
	public boolean handle() {
		// Attributes must be set before dealWithIt, because subclasses forward or dispatch inside
		// it and the target page reads them. The method reports the request as handled in every
		// case.
		setPageUrls();
		dealWithIt();
		return true;
	}
	
	abstract protected void dealWithIt();
	
	protected boolean displayJreUpgradeWarning() {
		// Returns true only after dispatching the warning page, when JvmZipSupport does not report
		// a non-standard JVM; the caller should then stop.
		if ( JvmZipSupport.isNonStandardJvm()) {
			return false;
		} else {
			dispatchToJsp(StringDecoder.decode(""));
			return true;
		}
	}
	
}
