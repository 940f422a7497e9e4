/*
 * Serves the configuration pages of the web manager. handle reads the license type and an
 * operation parameter, then routes to one show or save method. The save methods copy request
 * parameters into the shared AppConfig singleton, persist it with saveConfig, and mostly end by
 * rendering the settings view again through showSettings, which turns config values into request
 * attributes before dispatching to a JSP. Other branches send a rate-limited test mail, list or
 * remove throttle and access-guard entries, save OAuth settings, toggle two config flags, or ask
 * BootLoader to restart the server. The only state kept across requests is the static pair
 * lastRunMillis and lastMessage, used by runTestMessage.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.throttle.AccessGuard;
import com.velronia.commons.util.Bits;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.oauth.OAuthClientFactory;
import com.velronia.oauth.OAuthClientSettings;
import com.velronia.sradef.BootLoader;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.OAuthConfig;
import com.velronia.sradef.util.RequestThrottle;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.KeyProvider;
import com.velronia.wefmanager.util.MailSender;
import com.velronia.wefmanager.util.PatchStatus;
import com.velronia.wefmanager.util.SchedulerHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Request-scoped handler; its methods work on the inherited request, response and worker fields
 * and render through dispatchToJsp or redirects.
 */
public class Configuration extends SynaManHandler {

	/**
	 * Start time in milliseconds of the last test-mail attempt, static so every handler instance
	 * sees it; the initial 0 makes the first attempt pass the 10-second check because
	 * currentTimeMillis minus 0 is far above 10000.
	 */
	private static long	lastRunMillis	= 0l;
	/**
	 * Result text of the last finished test-mail attempt, replayed to callers that arrive inside
	 * the 10-second window; null until an attempt has finished.
	 */
	private static String lastMessage	= null;

    /**
     * Copies the current settings into request attributes for the settings JSP. Most boolean or
     * equality checks become a choice between a StringDecoder constant and an empty string. The
     * method only reads config, so every save method can call it afterwards to show the stored
     * values.
     */
    private void showSettings(int licType) {
        request.setAttribute("", "" + AppConfig.getInstance().getIntValue("", 0));
        request.setAttribute("", "" + AppConfig.getInstance().getIntValue("", 0));
        request.setAttribute("", "" + AppConfig.getInstance().getIntValue("", 0));
        request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(StringDecoder.decode(""), "").equals(StringDecoder.decode("")) ? StringDecoder.decode("") : "");
        request.setAttribute("", AppConfig.getInstance().getStringValue("", "").equals(StringDecoder.decode("")) ? StringDecoder.decode("") : "");
        // With the patch applied, this attribute shows a constant prefix plus the patch
        // description instead of the config-based value from the else branch.
        if(new PatchStatus().isApplied()){
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + new PatchStatus().getDescription());
        }else{
            request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("", "").equals(StringDecoder.decode("")) ? StringDecoder.decode(""): "");
        }

        request.setAttribute("", AppConfig.getInstance().getStringValue("", ""));
        request.setAttribute("", AppConfig.getInstance().getBooleanValue("") ? StringDecoder.decode("") : "");
        request.setAttribute("", AppConfig.getInstance().getBooleanValue("") ? StringDecoder.decode("") : "");
        // Falls back to 25 when the key is missing.
        request.setAttribute("", "" + AppConfig.getInstance().getIntValue("", 25));
        request.setAttribute("", AppConfig.getInstance().getStringValue("", ""));
        request.setAttribute("", AppConfig.getInstance().getStringValue("", ""));
        request.setAttribute("", AppConfig.getInstance().getStringValue("", ""));
        request.setAttribute("", AppConfig.getInstance().getStringValue("", ""));

        request.setAttribute(StringDecoder.decode(""), worker.getUserName());
        // Tests bit 128 (1 << 7) of a long config value; saveSecuritySettings sets or clears the
        // same bit from RESTRICTION_FLAG.
        request.setAttribute(StringDecoder.decode(""), Bits.isSet(AppConfig.getInstance().getLongValue("", 0L), 128L) ? StringDecoder.decode("") : "");
        // The IP restriction of the signed-in user is compared with the empty string;
        // saveSecuritySettings uses the same comparison to decide whether the restriction changed.
        request.setAttribute(StringDecoder.decode(""), com.velronia.sradef.config.SecurityManager.getInstance().getIPRestriction(worker.getUserName()).equals("") ? StringDecoder.decode("") : "");
        request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("") ? StringDecoder.decode("") : "");
        request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("") ? StringDecoder.decode("") : "");
        request.setAttribute("", AppConfig.getInstance().getBooleanValue("") ? StringDecoder.decode("") : "");
        request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("") ? StringDecoder.decode("") : "");
        request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("") ? StringDecoder.decode("") : "");
        request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("") ? StringDecoder.decode("") : "");
        request.setAttribute("", AppConfig.getInstance().getBooleanValue("") ? StringDecoder.decode("") : "");
        request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("") ? StringDecoder.decode("") : "");
        request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("") ? StringDecoder.decode("") : "");
        request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")) ? StringDecoder.decode("") : "");
        request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")) ? StringDecoder.decode("") : "");
        request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("") ? StringDecoder.decode("") : "");
        request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")) ? StringDecoder.decode("") : "");
        request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(StringDecoder.decode(""), "").equals(StringDecoder.decode("")) ? StringDecoder.decode("") : "");
        request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(StringDecoder.decode(""), "").equals(StringDecoder.decode("")) ? StringDecoder.decode("") : "");
        request.setAttribute("", AppConfig.getInstance().getBooleanValue("") ? StringDecoder.decode("") : "");
        request.setAttribute("", AppConfig.getInstance().getStringValue("", ""));
        request.setAttribute("", AppConfig.getInstance().getStringValue("", ""));
        request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(StringDecoder.decode(""), ""));
        request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(StringDecoder.decode(""), ""));
        request.setAttribute("", AppConfig.getInstance().getStringValue("", ""));
        request.setAttribute("", AppConfig.getInstance().getStringValue("", ""));

        // A three-way choice: values 0, 1 and 2 each fill one of the next three attributes, and
        // any other stored value leaves all three empty.
        int selection = AppConfig.getInstance().getIntValue("", 0);
        request.setAttribute(StringDecoder.decode(""), selection == 0 ? StringDecoder.decode("") : "");
        request.setAttribute(StringDecoder.decode(""), selection == 1 ? StringDecoder.decode("") : "");
        request.setAttribute(StringDecoder.decode(""), selection == 2 ? StringDecoder.decode("") : "");
        request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        request.setAttribute(StringDecoder.decode(""), ""+ AppConfig.getInstance().getIntValue("", 0));

        // Default 21000 matches the default saveNumericSettings uses when it compares the stored
        // value; this attribute is an autoboxed Integer, not a String like most others here.
        request.setAttribute("", AppConfig.getInstance().getIntValue("", 21000));
        // The license check is passed as the string "true" or "false".
        request.setAttribute(StringDecoder.decode(""), "" + isAllowedLicType(licType));

        // The OAuth server URL, client id and client secret are exposed to the view only while
        // OAuth is enabled; otherwise only the single marker attribute is set.
        if (OAuthConfig.getInstance().isEnabled()) {
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
            request.setAttribute(StringDecoder.decode(""), OAuthConfig.getInstance().getAuthServerUrl());
            request.setAttribute(StringDecoder.decode(""), OAuthConfig.getInstance().getClientId());
            request.setAttribute(StringDecoder.decode(""), OAuthConfig.getInstance().getClientSecret());
        }else{
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        }

        // Extra attribute set only for licenses that LicBean reports as ent or higher.
        if(LicBean.getInstance().isEntOrHigher()){
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        
        request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        
        dispatchToJsp(StringDecoder.decode(""));
    }

    /**
     * Shows the page for config flag bits 1024 and 2048, each rendered as a constant or an empty
     * string.
     */
    private void showFlagSettings(int licType){
        request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getFlag(1024L)? StringDecoder.decode("") : "");
        request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getFlag(2048L)? StringDecoder.decode("") : "");
        dispatchToJsp(StringDecoder.decode(""));
    }

    /**
     * A flag is turned on when its parameter is present with any value and off when it is absent,
     * as with an HTML checkbox. After saving, the full settings view is shown, not the flag page.
     */
    private void saveFlagSettings(int licType){
        AppConfig.getInstance().setFlag(1024L, request.getParameter(StringDecoder.decode("")) != null);
        AppConfig.getInstance().setFlag(2048L, request.getParameter(StringDecoder.decode("")) != null);
        AppConfig.getInstance().saveConfig();
        markConfigSavedSuccessfully();
        showSettings(licType);
    }

    /**
     * Requests the restart through BootLoader and then redirects the browser.
     */
    private void restartServer(int licType){
        BootLoader.getInstance().restartTomcat();
        sendRedirect(StringDecoder.decode(""));
    }

    /**
     * An IOException from sendRedirect is logged at level 40000 and swallowed, so the caller goes
     * on as if the redirect had succeeded.
     */
    private void redirectBack(){
        try {
            response.sendRedirect(StringDecoder.decode(""));
        } catch ( IOException e ) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
        }
    }

	/**
	 * Dispatches to the sub-operation selected by the request parameter.
	 */
	@Override
	public boolean handle(){
		// The base handler runs before any page title, breadcrumb or attribute is set here.
		super.handle();
		
		setDeeperPageTitle(StringDecoder.decode(""));
        setBreadcrumbs(new String[][]{{"", "app"}, {StringDecoder.decode(""), StringDecoder.decode("")}});

		// The license ordinal is passed to most branches; values below 3 change the attributes set
		// just below.
		int ordinal = LicBean.getInstance().getLicType();
		// op may be null; every comparison checks for null first, so a missing op falls through to
		// showStatus.
		String op = request.getParameter(StringDecoder.decode(""));
		
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        request.setAttribute(StringDecoder.decode(""), new Integer(ordinal));
        request.setAttribute(StringDecoder.decode(""), ordinal < 3? "" : "");
		if (ordinal < 3){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		else{
            request.setAttribute(StringDecoder.decode(""), "");
		}
		
		// Branches are tried in order and the first match wins; an unknown or missing op shows the
		// status page.
		if(op != null && op.equals(StringDecoder.decode(""))){
			showSettings(ordinal);
		}
		else if(op != null && op.equals(StringDecoder.decode(""))){
			saveNumericSettings(ordinal);
		}
		else if(op != null && op.equals(StringDecoder.decode(""))){
			saveSenderSettings(ordinal);
		}
		else if(op != null && op.equals(StringDecoder.decode(""))){
			saveSecuritySettings(ordinal);
		}
		else if(op != null && op.equals(StringDecoder.decode(""))){
			saveGeneralSettings(ordinal);
		}
		else if(op != null && op.equals(StringDecoder.decode(""))){
			runTestMessage();
		}
		else if(op != null && op.equals(StringDecoder.decode(""))){
			// true shows the request-entry list, false the session-entry list.
			showTab(true);
		}
		else if(op != null && op.equals(StringDecoder.decode(""))){
			showTab(false);
		}
		else if(op != null && op.equals(StringDecoder.decode(""))){
			// false removes request and session throttle entries for an IP, true removes an
			// AccessGuard entry; both then show the request list.
			handleListEntry(false);
		}
		else if(op != null && op.equals(StringDecoder.decode(""))){
			handleListEntry(true);
		}
        else if(op != null && op.equals(StringDecoder.decode(""))){
            saveOAuthSettings(ordinal);
        }
        else if(op != null && op.equals(StringDecoder.decode(""))){
            showFlagSettings(ordinal);
        }
        else if(op != null && op.equals(StringDecoder.decode(""))){
            saveFlagSettings(ordinal);
        }
        else if(op != null && op.equals(StringDecoder.decode(""))){
            restartServer(ordinal);
        }
		else{
			showStatus(ordinal);
		}
		// Returns true on every path, including error pages rendered by the called methods.
		return true;
	}
	
	/**
	 * Saves four general values. Missing parameters become empty strings, and the second value is
	 * reset to empty when it is not numeric, so an input like "abc" is stored as "" instead of
	 * being rejected.
	 */
	private void saveGeneralSettings(int licType){
        String AGENT_ID         = request.getParameter("");
		String AGENT_FEEDS_URL	= request.getParameter("");
		String AGENT_LOG 		= request.getParameter("");
		String AGENT_DETAILS    = request.getParameter("");
		
		if(AGENT_ID == null){
			AGENT_ID = "";
		}
		if(AGENT_FEEDS_URL == null || !FileUtils.isNumeric(AGENT_FEEDS_URL)){
		    AGENT_FEEDS_URL = "";
		}
		if(AGENT_LOG == null){
			AGENT_LOG = "";
		}
		
		if(AGENT_DETAILS == null){
			AGENT_DETAILS = "";
		}
		
		try{
			// Save changes to the configuration
			if(!AppConfig.getInstance().setConfigValue("", AGENT_ID)){
				AppConfig.getInstance().addConfigValue("", AGENT_ID, (short) 1);
			}
			if(!AppConfig.getInstance().setConfigValue("", AGENT_FEEDS_URL)){
				AppConfig.getInstance().addConfigValue("", AGENT_FEEDS_URL, (short) 2);
			}
			if(!AppConfig.getInstance().setConfigValue("", AGENT_LOG)){
				AppConfig.getInstance().addConfigValue("", AGENT_LOG, (short) 1);
			}
			if(!AppConfig.getInstance().setConfigValue("", AGENT_DETAILS)){
				AppConfig.getInstance().addConfigValue("", AGENT_DETAILS, (short) 1);
			}

			// Connection settings are applied only when the string setting is non-empty and the
			// int setting is above zero; the third argument is fixed at -1.
			if(AppConfig.getInstance().getStringValue("", "").length() > 0){
				if(AppConfig.getInstance().getIntValue("", 0) > 0){
					FileUtils.applyConnectionSettings(AppConfig.getInstance().getStringValue("")
							, AppConfig.getInstance().getIntValue("", 0)
							, -1
							, "", AppConfig.getInstance().getStringValue("", ""), AppConfig.getInstance().getStringValue("", ""));

				}
			}
			// Everything is persisted with one saveConfig call; if an InvalidInputException is
			// thrown earlier, values already set stay in memory but this save is skipped.
			AppConfig.getInstance().saveConfig();
			
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showSettings(licType);
		}catch(InvalidInputException e){
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
		}
	}
	
	/**
	 * Each boolean is true only when its parameter is present and equal to a StringDecoder
	 * constant; ALLOW_REMOTE_BATCH needs only presence.
	 */
	private void saveSecuritySettings(int licType){
		String ADMIN_PWD = request.getParameter(StringDecoder.decode(""));
		boolean RESTRICT_IP = request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));
		boolean ADMIN_SENDCONTENT = request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));
		boolean ADMIN_ERROR = request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));
		boolean MONITOR_REQUESTS = request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));
		boolean ADMIN_STATUS = request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));
		boolean ADMIN_NEWFILE = request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));
		boolean ADMIN_MODIFIED = request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));
		boolean ADMIN_DELETED = request.getParameter("") != null && request.getParameter("").equals(StringDecoder.decode(""));
		boolean ALLOW_REMOTE_BATCH = request.getParameter(StringDecoder.decode("")) != null;
		boolean ADMIN_CLOCKDELAY = request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));
		boolean ALLOW_REMOTE_COMMAND = request.getParameter("") != null && request.getParameter("").equals(StringDecoder.decode(""));
		boolean STRICT_GUARD = request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));
		boolean LOG_FAILED_LOGINS = request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));
		boolean NOTIFY_LOCKOUT = request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));
		boolean AGENT_SCHEDULERBLOCK = request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));
		boolean GUARD_ENABLED = request.getParameter("") != null && request.getParameter("").equals(StringDecoder.decode(""));
		boolean ENCRYPT_PASSWORDS = request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));
		boolean RESTRICTION_FLAG = request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));
		
		// A null user name means no rename is attempted.
		String userName = request.getParameter(StringDecoder.decode(""));
		
		// Stays 0 when the parameter is absent.
		int ADMIN_RESTICTION_PERIOD = 0;
		if(request.getParameter(StringDecoder.decode("")) != null){
			ADMIN_RESTICTION_PERIOD = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
		}
				
		int ADMIN_CLOCKDELAY_SECONDS = 0;
		if(request.getParameter(StringDecoder.decode("")) != null){
			ADMIN_CLOCKDELAY_SECONDS = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
		}
		
		boolean SUCCESS = false;
		boolean PASSWORD_CHANGED = false;
        // The password changes only when the parameter is non-blank after trimming; the untrimmed
        // value is passed to alterPwd.
        if(ADMIN_PWD != null && ADMIN_PWD.trim().length() > 0){
            // Alter the password for admin user
            com.velronia.sradef.config.SecurityManager.getInstance().alterPwd(worker.getUserName(), ADMIN_PWD, "");
            SUCCESS = true;
            PASSWORD_CHANGED = true;
        }
        
		// Alter the user name for admin user
		if(userName != null && !userName.equalsIgnoreCase(worker.getUserName())){
		    // Update the user name
		    com.velronia.sradef.config.SecurityManager.getInstance().modifyUserId(worker.getUserName(), userName);
		    // The rename is applied to SecurityManager, then to UserManager, which is saved
		    // immediately. The worker is updated afterwards, so the IP check below runs against
		    // the new name. The equalsIgnoreCase test means a change of case only, such as "Admin"
		    // to "admin", is not applied.
		    UserManager.getInstance().alterUserName(worker.getUserName(), userName);
		    UserManager.getInstance().save();
		    SUCCESS = true;
		    // Save the new user name in session
		    worker.setUserName(userName);
		}

        // Alter IP restrictions
		if(com.velronia.sradef.config.SecurityManager.getInstance().getIPRestriction(worker.getUserName()).equals("") != RESTRICT_IP){
		    // Written only when the current state (restriction empty or not) differs from the
		    // RESTRICT_IP checkbox.
		    com.velronia.sradef.config.SecurityManager.getInstance().alterIPRestriction(worker.getUserName(), RESTRICT_IP ? "" : "");
		    SUCCESS = true;
		}
		// SecurityManager is saved once if a password, name or IP change happened.
		if(SUCCESS){
			com.velronia.sradef.config.SecurityManager.getInstance().saveConfig();
		}	

		// Save other information and redirect back
		boolean ACCESSGUARD_FLAG_CHANGED = !(AppConfig.getInstance().getBooleanValue("") == GUARD_ENABLED && AppConfig.getInstance().getBooleanValue("") == STRICT_GUARD);
		
		try{
			// ACCESSGUARD_FLAG_CHANGED was computed before these writes, so it compares the old
			// stored guard booleans with the new request values.
			if(!AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), "" + ADMIN_SENDCONTENT)){
			    AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), "" + ADMIN_SENDCONTENT, (short) 4);
			}
			if(!AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), "" + ADMIN_ERROR)){
				AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), "" + ADMIN_ERROR, (short) 4);
			}
			if(!AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), "" + ADMIN_STATUS)){
			    AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), "" + ADMIN_STATUS, (short) 4);
			}
			if(!AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), "" + ADMIN_NEWFILE)){
			    AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), "" + ADMIN_NEWFILE, (short) 4);
			}
			if(!AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), "" + ADMIN_MODIFIED)){
			    AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), "" + ADMIN_MODIFIED, (short) 4);
			}
			if(!AppConfig.getInstance().setConfigValue("", "" + ADMIN_DELETED)){
			     AppConfig.getInstance().addConfigValue("", "" + ADMIN_DELETED, (short) 4);
			}
			if(!AppConfig.getInstance().setConfigValue("", "" + ALLOW_REMOTE_BATCH)){
			    AppConfig.getInstance().addConfigValue("", "" + ALLOW_REMOTE_BATCH, (short) 4);
			}
			if(!AppConfig.getInstance().setConfigValue("", "" + ADMIN_CLOCKDELAY)){
			    AppConfig.getInstance().addConfigValue("", "" + ADMIN_CLOCKDELAY, (short) 4);
			}
			if(!AppConfig.getInstance().setConfigValue("", "" + NOTIFY_LOCKOUT)){
			    AppConfig.getInstance().addConfigValue("", "" + NOTIFY_LOCKOUT, (short) 4);
			}
			// From here the three-argument setConfigValue is used and its result is not checked,
			// so there is no add fallback.
			AppConfig.getInstance().setConfigValue("", "" + AGENT_SCHEDULERBLOCK, (short) 4);
			AppConfig.getInstance().setConfigValue("", "" + ADMIN_CLOCKDELAY_SECONDS, (short) 2);
			AppConfig.getInstance().setConfigValue("", "" + ADMIN_RESTICTION_PERIOD, (short) 2);
			AppConfig.getInstance().setConfigValue("", "" + GUARD_ENABLED, (short) 4);
			AppConfig.getInstance().setConfigValue("", "" + LOG_FAILED_LOGINS, (short) 4);
			AppConfig.getInstance().setConfigValue("", "" + ENCRYPT_PASSWORDS, (short) 4);
			AppConfig.getInstance().setConfigValue("", "" + STRICT_GUARD, (short) 4);
			AppConfig.getInstance().setConfigValue("", "" + MONITOR_REQUESTS, (short) 4);
			AppConfig.getInstance().setConfigValue("", "" + ALLOW_REMOTE_COMMAND, (short) 4);

			// Only bit 128 is changed: Bits.set or Bits.clear is applied to the stored long, and
			// the result is written back with code 2.
			long flag;
			if(RESTRICTION_FLAG){
				flag = Bits.set(AppConfig.getInstance().getLongValue("", 0L), 128L);
			}
			else{
				flag = Bits.clear(AppConfig.getInstance().getLongValue("", 0L), 128L);
			}
            AppConfig.getInstance().setConfigValue("", String.valueOf(flag), (short) 2);

            // Runtime state is refreshed from the values just written: AccessGuard reads the
            // stored boolean back from config, and RequestThrottle takes the request value
            // directly.
            AccessGuard.setEnabled(AppConfig.getInstance().getBooleanValue(""));
            RequestThrottle.getInstance().setMonitoring(MONITOR_REQUESTS);
            // The property holds the negation of the checkbox, so a present ALLOW_REMOTE_BATCH
            // parameter stores "false".
            System.setProperty(StringDecoder.decode(""), "" + ! ALLOW_REMOTE_BATCH);
            System.setProperty(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("")?"":StringDecoder.decode(""));

            // Saved after the runtime changes; an InvalidInputException before this point skips
            // the save while the runtime changes already made stay in place.
            AppConfig.getInstance().saveConfig();
			
			// Picks one of two message attributes depending on whether either guard boolean
			// differs from its earlier value.
			if(ACCESSGUARD_FLAG_CHANGED){
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
			else{
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
			// The key provider is initialised only when password encryption is switched on.
			if(ENCRYPT_PASSWORDS){
				 KeyProvider.initialize();
			}
			// After a password change the browser is redirected instead of rendering the settings
			// view directly.
			if(PASSWORD_CHANGED){ // redirect if the password changed
			    redirectBack();
			}else{
			    showSettings(licType);
			}			
		}catch(InvalidInputException e){
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
		}		
	}

	/**
	 * Collects the roots of the registered folders. Drive paths are reduced to their drive root, then:
	 * <ol>
	 * 	<li>Sort the list of folders registered</li>
	 * 	<li>Walk the folders one at a time
	 * 		<ol><li>If the folder starts with the current root, remove it</li>
     *          <li>Otherwise, keep it and make it the current root</li>
     *       </ol>
     *  </li>
     *  </ol>
     * If no folder is registered, the first file system root is returned.
     * 
     * @return List
	 */
	private List<String> listFolderRoots(){
		// Builds one entry per registered folder path before sorting and pruning.
		List<String> list = new ArrayList<String>();
		List<FolderHolder> fList = UserManager.getInstance().getFolders();
		for( int i = 0; i < fList.size(); i++){
			String f = ((FolderHolder)fList.get(i)).getPath();
			// A path such as "c:\data\x" is cut to its drive root "C:\"; the check needs at least
			// three characters with ':' at index 1 and '\' at index 2.
			if(f.length() > 2 && f.charAt(1) == ':' && f.charAt(2) == '\\'){
				f = f.substring(0, 3).toUpperCase();
			}
			list.add(f);
		}
		// Sorting puts each parent path before paths that start with it, which the single pass
		// below relies on.
		Collections.sort(list);
		
		String criteria = StringDecoder.decode("");
		// i advances only when an entry is kept, because remove shifts the next entry into slot i.
		// For sorted input "/a", "/a/b", "/c", "/a" becomes the criteria, "/a/b" is removed and
		// "/c" is kept.
		for(int i = 0; i < list.size();){
			String x = (String)list.get(i);
			if(x.startsWith(criteria)){
				list.remove(i);
			}
			else{
				criteria = (String)list.get(i++);
			}
		}		
		
		//If the user hasn't been assigned any folders, load the root of Linux or windows.
		if(list.size() == 0){
			// With no folders left, the first entry of File.listRoots is used, so the list is
			// never empty.
			list.add(File.listRoots()[0].getAbsolutePath());
		}
		
		return list;
	}
	
	/**
	 * This method is used to parse the numeric limits and options, validate them and update the configuration
	 */
    private void saveNumericSettings(int licType){

        // Values are read as strings and kept in that form; they are written unchanged once the
        // numeric check passes.
        String MAX_FILESIZE_STR         = request.getParameter("");
        String MAX_FILE_COUNT_STR       = request.getParameter("");
        String MAX_SESSION_TIMEOUT_STR  = request.getParameter("");
        String MAX_OPS_STR              = request.getParameter("");

        boolean CASE_INSENSITIVITY		= request.getParameter(StringDecoder.decode("")) != null;
        boolean DEVELOPMENT_MODE	    = request.getParameter(StringDecoder.decode("")) != null;
        boolean LOGGING_ENABLED         = request.getParameter("") != null;
        
        // Only the first three values must pass FileUtils.isNumeric; if any fails, nothing is
        // written and an error attribute is shown.
        if(FileUtils.isNumeric(MAX_FILESIZE_STR) && FileUtils.isNumeric(MAX_FILE_COUNT_STR) && FileUtils.isNumeric(MAX_SESSION_TIMEOUT_STR)){
            boolean reload = false;
            // reload becomes true when any of the four values differs from what is stored. For
            // example, a request of "21000" for operations with no stored value matches the 21000
            // default and causes no reload.
            if (AppConfig.getInstance().getLongValue("") != Integer.parseInt(MAX_FILESIZE_STR) || AppConfig.getInstance().getLongValue("") != Integer.parseInt(MAX_FILE_COUNT_STR)
                    || AppConfig.getInstance().getLongValue("", 21000L) != Integer.parseInt(MAX_OPS_STR) || AppConfig.getInstance().getLongValue("") != Integer.parseInt(MAX_SESSION_TIMEOUT_STR)){
                reload = true;
            }
			
			try{
                AppConfig.getInstance().setConfigValue("", MAX_FILESIZE_STR);
                AppConfig.getInstance().setConfigValue("", MAX_FILE_COUNT_STR);
                AppConfig.getInstance().setConfigValue("", MAX_SESSION_TIMEOUT_STR);
                AppConfig.getInstance().setConfigValue("", MAX_OPS_STR, (short) 2);

                if(!AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), String.valueOf(CASE_INSENSITIVITY))){
                    AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), String.valueOf(CASE_INSENSITIVITY), (short) 4);
                }
                if(!AppConfig.getInstance().setConfigValue("", String.valueOf(LOGGING_ENABLED))){
                    AppConfig.getInstance().addConfigValue("", String.valueOf(LOGGING_ENABLED), (short) 4);
                }
                
                // The development-mode value is compared and written only while the patch is not
                // applied; with the patch applied, the stored value is left as it is.
                if(! new PatchStatus().isApplied()){
                    reload |= AppConfig.getInstance().getBooleanValue("") != DEVELOPMENT_MODE;
                    AppConfig.getInstance().setConfigValue("", String.valueOf(DEVELOPMENT_MODE), (short) 4);
                }
				
				AppConfig.getInstance().saveConfig();
				// The scheduler is reloaded after every successful save, whether or not reload is
				// true.
				new SchedulerHelper().reload();

				// reload only selects which message attribute is shown.
				if(reload){
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				}
				else{
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				}
				showSettings(licType);
			}catch(InvalidInputException e){
				LoggingFW.log(40000, this, e.getMessage(), e);
				displayInternalServerError();
			}
		}
		else{
		    // Non-numeric input leaves the config unchanged and shows the settings view with an
		    // error attribute.
		    request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showSettings(licType);
		}
		
	}
	/**
	 * This method is used to parse the mail sender inputs and update the configuration
	 */
	private void saveSenderSettings(int licType){
		String ADMIN_MAIL_ADDRESS = request.getParameter("");
		String SMTP_HOST 		  = request.getParameter("");
		String SMTP_PORT 		  = request.getParameter("");
		String MAIL_USERNAME	  = request.getParameter("");
		String MAIL_PASSWORD 	  = request.getParameter("");
		String UNSUBSCRIBE_URL	  = request.getParameter("");
		boolean SMTP_USE_SSL 	  = request.getParameter("") != null;
		boolean SMTP_AUTH 		  = request.getParameter("") != null;
		
		// Only the unsubscribe value is defaulted to an empty string; the other text parameters
		// are passed on as received.
		if(UNSUBSCRIBE_URL == null){
			UNSUBSCRIBE_URL = "";
		}
		
		try{
			if(!AppConfig.getInstance().setConfigValue("", ADMIN_MAIL_ADDRESS + "")){
				AppConfig.getInstance().addConfigValue("", ADMIN_MAIL_ADDRESS + "", (short) 1);
			}
			if(!AppConfig.getInstance().setConfigValue("", String.valueOf(SMTP_USE_SSL))){
				AppConfig.getInstance().addConfigValue("", String.valueOf(SMTP_USE_SSL), (short) 4);
			}
			if(!AppConfig.getInstance().setConfigValue("", String.valueOf(SMTP_AUTH))){
				AppConfig.getInstance().addConfigValue("", String.valueOf(SMTP_AUTH), (short) 4);
			}
			AppConfig.getInstance().setConfigValue("", SMTP_HOST);
			AppConfig.getInstance().setConfigValue("", SMTP_PORT);
			AppConfig.getInstance().setConfigValue("", MAIL_USERNAME);
			AppConfig.getInstance().setConfigValue("", MAIL_PASSWORD);
			AppConfig.getInstance().setConfigValue("", UNSUBSCRIBE_URL);
			
			// Runs before saveConfig, so the system property reflects the values just set in
			// memory.
			configureGlobalSender();

			AppConfig.getInstance().saveConfig();
			
			// Success message, shown only after the config has been saved.
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showSettings(licType);
		}catch(InvalidInputException e){
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
		}
	}
	
	/**
	 * Attempt to send a test message to the configured address.
	 */
	private synchronized void runTestMessage(){
		// Prevent this from getting run multiple times within a short while
		if(System.currentTimeMillis() - lastRunMillis < 10000l){
			// Within 10000 ms of the last start, the previous result is shown and no mail is sent;
			// a retry 4000 ms after a start replays lastMessage.
			request.setAttribute(StringDecoder.decode(""), lastMessage);
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		// The timestamp is set before sending, so a failed attempt also starts the 10-second
		// window.
		lastRunMillis = System.currentTimeMillis();
		
		// Log the address of the requester
		LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + ClientIpResolver.getClientAddress(request));
		
		// The recipient comes from config, not from the request.
		String recipient = AppConfig.getInstance().getStringValue("");
		try{
			LoggingFW.log(20000, this, StringDecoder.decode("") + recipient + StringDecoder.decode(""));
			String content = StringDecoder.decode("") + ClientIpResolver.getClientAddress(request);
			// Any exception from the send, not just mail errors, is caught below and reported as a
			// failure.
			new MailSender().send(recipient, StringDecoder.decode(""), recipient, "", "", StringDecoder.decode(""), content, null, false, false, true);
			
			// lastMessage names the recipient so a later replay within the window shows the same
			// text.
			lastMessage = StringDecoder.decode("") + recipient + StringDecoder.decode("");
			request.setAttribute(StringDecoder.decode(""), lastMessage);
			dispatchToJsp(StringDecoder.decode(""));
		}
		catch(Exception e){
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			
			// On failure the stored message also carries the exception message, and the same text
			// is replayed within the window.
			lastMessage = StringDecoder.decode("") + recipient + StringDecoder.decode("") + e.getMessage();
			request.setAttribute(StringDecoder.decode(""), lastMessage);
			dispatchToJsp(StringDecoder.decode(""));
		}
	}
	
	/**
	 * This method is used to present the current status
	 */
	private void showStatus(int licType){
	    // The status page sets its own title and breadcrumbs, replacing those set in handle.
	    setDeeperPageTitle(StringDecoder.decode(""));
	    setBreadcrumbs(new String[][]{{"", StringDecoder.decode("")}});
		// Both counts default to -1 when their keys are missing.
		int fileCount = AppConfig.getInstance().getIntValue("", -1);
		int templateCount = AppConfig.getInstance().getIntValue("", -1);
		
		// Flag bit 4096 makes the counts page appear once: the flag is cleared and saved before
		// rendering. If both counts are 0 or below (for example 0 and -1), the normal status page
		// is shown instead.
		if (AppConfig.getInstance().getFlag(4096L)){
		    // Reset the flag so that the counts are shown only once.
		    AppConfig.getInstance().setFlag(4096L, false);
		    AppConfig.getInstance().saveConfig();
		    request.setAttribute("", fileCount + "");
            request.setAttribute(StringDecoder.decode(""), templateCount + "");
			if(fileCount > 0 || templateCount > 0){
				dispatchToJsp(StringDecoder.decode(""));
				return;
			}
		}
		// The folder roots and the license check are only needed by the normal status page.
		request.setAttribute(StringDecoder.decode(""), listFolderRoots());
		request.setAttribute(StringDecoder.decode(""), isAllowedLicType(licType) + "");
		
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	/**
	 * Publishes the configured value as a system property, or removes the property when the option is off.
	 */
	public static void configureGlobalSender() {
		// When the boolean setting is on, the system property is set from a config string; when it
		// is off, the property is removed so an earlier value does not stay behind. It is public
		// and static, so it can be called without a handler instance.
		if(AppConfig.getInstance().getBooleanValue("")){
			System.setProperty(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(""));
		}
		else{
			System.getProperties().remove(StringDecoder.decode(""));
		}
	}
	
    /**
     * This method is used to remove the given entry and show the list again
     * @param isWhiteList boolean
     */
    private void handleListEntry(boolean isWhiteList){
        // The entry is looked up by an IP parameter and passed to the removal calls as received.
        String ip = request.getParameter("");
        if(isWhiteList){
            AccessGuard.getInstance().removeEntry(ip);
        }
        else{
            // The request entry and the session entry for the same IP are both removed.
            RequestThrottle.getInstance().removeRequest(ip);
            RequestThrottle.getInstance().removeSessionEntry(ip);
        }
        showTab(true);
    }

    /**
     * Sets up the configuration for OAuth Settings
     */
    private void saveOAuthSettings(int licType){
        // Without EE, nothing is changed; a message is set and the settings view is shown.
        if( !isEe() ){
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
            showSettings(licType);
            return;
        }

        String oauthAuthServerUrl = request.getParameter(StringDecoder.decode(""));
        String oauthClientId = request.getParameter(StringDecoder.decode(""));
        String oauthClientSecret = request.getParameter(StringDecoder.decode(""));
        boolean isOauthEnabled = request.getParameter(StringDecoder.decode("")) != null;

        StringBuffer error = new StringBuffer();

        // If oauth is enabled, then values must be provided in the field.
        OAuthConfig.getInstance().setEnabled(isOauthEnabled);
        // The enabled flag is set before validation, so the in-memory OAuth state changes even
        // when validation fails; the config is persisted only when there is no error.
        if(isOauthEnabled){
            OAuthClientSettings oauthClientSettings = null;

            // Verify Auth server url
            if(oauthAuthServerUrl != null && !oauthAuthServerUrl.isEmpty()){
                try {
                    // The factory builds the client settings from the server URL, and the
                    // endpoints it returns are logged at level 20000.
                    oauthClientSettings = new OAuthClientFactory().create(oauthAuthServerUrl);
                    LoggingFW.log(20000, this, StringDecoder.decode("") + oauthClientSettings.getAuthorizationEndpoint());
                    LoggingFW.log(20000, this, StringDecoder.decode("") + oauthClientSettings.getTokenEndpoint());
                } catch (VelroniaException e) {
                    String errMsg = StringDecoder.decode("");
                    // Known error codes add a specific text, and code 1000003 also includes the
                    // code itself; unknown codes keep only the base text. The exception message is
                    // appended in every case.
                    if(e.getErrorCode() == 0){
                        errMsg += StringDecoder.decode("");
                    }else if(e.getErrorCode() == 1000002){
                        errMsg += StringDecoder.decode("");
                    }else if(e.getErrorCode() == 1000001){
                        errMsg += StringDecoder.decode("");
                    }else if(e.getErrorCode() == 1000003){
                        errMsg += StringDecoder.decode("") + e.getErrorCode() + StringDecoder.decode("");
                    }else if(e.getErrorCode() == 101){
                        errMsg += StringDecoder.decode("");
                    }else if(e.getErrorCode() == 102){
                        errMsg += StringDecoder.decode("");
                    }

                    error.append(StringDecoder.decode("")).append(errMsg).append(e.getMessage()).append(StringDecoder.decode(""));
                }
            }else{
                // An empty or missing server URL is recorded as an error without calling the
                // factory.
                error.append(StringDecoder.decode(""));
            }

            // Verify clientId

            if(oauthClientId == null || oauthClientId.trim().length() == 0){
                // A blank client id is an error; the client secret is not checked.
                error.append(StringDecoder.decode(""));
            }

            // URL, id and secret are stored only when both checks pass; otherwise the collected
            // error text goes to the view.
            if(error.length() == 0){
                OAuthConfig.getInstance().setAuthServerUrl(oauthAuthServerUrl);
                OAuthConfig.getInstance().setClientId(oauthClientId);
                OAuthConfig.getInstance().setClientSecret(oauthClientSecret);
            }else{
                request.setAttribute(StringDecoder.decode(""), error.toString());
            }
        }

        // With OAuth disabled, error stays empty, so the disabled state is always saved.
        if(error.length() == 0){
            OAuthConfig.getInstance().saveOAuthConfig();
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        showSettings(licType);
    }

    /**
     * Displays the request or session entries, along with the access guard details
     * @param isWhiteList boolean
     */
    private void showTab(boolean isWhiteList){
        // Both views use the same breadcrumb trail, AccessGuard details and JSP; only the entry
        // list and one attribute differ.
        setBreadcrumbs(new String[][]{{"", "app"}, {StringDecoder.decode(""), StringDecoder.decode("")}, {StringDecoder.decode(""), StringDecoder.decode("")}});
        if(isWhiteList){
            request.setAttribute(StringDecoder.decode(""), RequestThrottle.getInstance().listRequestEntries());
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        else{
            request.setAttribute(StringDecoder.decode(""), RequestThrottle.getInstance().listSessionEntries());
            request.setAttribute(StringDecoder.decode(""), "");
        }
        request.setAttribute(StringDecoder.decode(""), AccessGuard.getInstance().getDetails());
        dispatchToJsp(StringDecoder.decode(""));
    }
    
	/**
	 * Check if the user can use the license type
	 * @param licType int
	 * @return boolean
	 */
	private boolean isAllowedLicType(int licType){
		// License types 2 to 10 inclusive are refused; 1 and 11 are allowed, as are 0 and negative
		// values.
		if(licType > 1 && licType <= 10){
			return false;
		}
		return true;
	}
	
}
