/*
 * Shows and saves advanced settings through AppConfig. A request whose command matches the save
 * value writes each form field, using addConfigValue when setConfigValue returns false, and then
 * calls saveConfig. Any other request only renders the form. Both paths end in showConfig, which
 * reads settings back into request attributes and forwards to a JSP, so a save is followed by a
 * redisplay.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.PropertiesStore;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.backup.BackupScheduler;
import com.velronia.syncrify.util.BackupReporter;

import unnamed.StringDecoder;

public class AdvancedConfig extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {
		String cmd = request.getParameter(StringDecoder.decode("") );
		if(cmd != null && cmd.equals(StringDecoder.decode("") )) {
			saveSettings();
		}else{
			showConfig();
		}
	}
	
	private void saveSettings() {
		// License state 1 blocks saving: nothing is written, a message attribute is set and the
		// form is shown again.
		if(BackupScheduler.getInstance().getLicenseState() == 1){
			request.setAttribute(StringDecoder.decode("") , 
					StringDecoder.decode("") );
			showConfig();
			return;
		}
		
		// These flags are true when the field is present in the request at all, whatever its
		// value; an omitted field stores false.
		boolean backupAtStartup 			= request.getParameter(StringDecoder.decode("") ) != null;
		boolean sleepModeAvailable 			= request.getParameter("" ) != null;
		boolean disableEncryption 			= request.getParameter(StringDecoder.decode("") ) != null;
		boolean disableRegEntry 			= request.getParameter(StringDecoder.decode("") ) != null;
		boolean duplicate 					= request.getParameter("" ) != null;
		boolean disableCompress 			= request.getParameter(StringDecoder.decode("") ) != null;
		// Inverted: netSmartRefresh is true only when its field is absent.
		boolean netSmartRefresh 			= request.getParameter(StringDecoder.decode("") ) == null;
		// A missing log level falls back to a decoded default; missing directories become empty
		// text.
		String logLevel 					= request.getParameter(StringDecoder.decode("") ) == null ? StringDecoder.decode("") : request.getParameter(StringDecoder.decode("") );
		String dataDir 			= request.getParameter(StringDecoder.decode("") ) == null ? "" : request.getParameter(StringDecoder.decode("") );
		String logDir					= request.getParameter(StringDecoder.decode("") ) == null ? "" : request.getParameter(StringDecoder.decode("") );
		String uiLogLevel 			= request.getParameter(StringDecoder.decode("") );
		boolean ignorePropFiles 	 		= true;

		try{
			// Each setting is updated first, and a false result leads to addConfigValue; in this
			// method the short is 4 for the boolean values, 1 for text and 2 for integers.
			if(!AppConfig.getInstance().setConfigValue(StringDecoder.decode("") , backupAtStartup + "")){
				AppConfig.getInstance().addConfigValue(StringDecoder.decode("") , backupAtStartup + "", (short) 4);
			}

			if(!AppConfig.getInstance().setConfigValue("" , ignorePropFiles + "")){
				AppConfig.getInstance().addConfigValue("" , ignorePropFiles + "", (short) 4);
			}

			if(!AppConfig.getInstance().setConfigValue(StringDecoder.decode("") , disableEncryption + "")){
				AppConfig.getInstance().addConfigValue(StringDecoder.decode("") , disableEncryption + "", (short) 4);
			}
			if(!AppConfig.getInstance().setConfigValue("" , duplicate + "")){
				AppConfig.getInstance().addConfigValue("" , duplicate + "", (short) 4);
			}
			
			// These two use the three-argument setter with no add fallback, and its return value
			// is ignored.
			AppConfig.getInstance().setConfigValue("" , disableCompress + "", (short) 4);
			AppConfig.getInstance().setConfigValue("" , netSmartRefresh + "", (short) 4);
			
			if(!AppConfig.getInstance().setConfigValue("" , logLevel + "")){
				AppConfig.getInstance().addConfigValue("" , logLevel + "", (short) 1);
			}
			if(!AppConfig.getInstance().setConfigValue(StringDecoder.decode("") , dataDir + "")){
				AppConfig.getInstance().addConfigValue(StringDecoder.decode("") , dataDir + "", (short) 1);
			}

			if(!AppConfig.getInstance().setConfigValue(StringDecoder.decode("") , logDir + "")){
				AppConfig.getInstance().addConfigValue(StringDecoder.decode("") , logDir + "", (short) 1);
			}
			// The checkbox is stored as a number: the current build number when checked, -1
			// otherwise.
			int buildNumber = disableRegEntry ? VersionManager.getInstance().getBuildNumber() : -1;

			if(!AppConfig.getInstance().setConfigValue(StringDecoder.decode("") , buildNumber + "")){
				AppConfig.getInstance().addConfigValue(StringDecoder.decode("") , buildNumber + "", (short) 2);
			}
			
			// FileUtil.parseInt gets -1 as its default, so -1 is stored whenever that default is
			// returned.
			AppConfig.getInstance().setConfigValue("" , FileUtil.parseInt( request.getParameter(StringDecoder.decode("") ) , -1) +"", (short) 2);


			// saveConfig runs only after every value above was set; an InvalidInputException
			// thrown earlier skips it and the remaining settings.
			AppConfig.getInstance().saveConfig();
			
			// Update LoggingFW log level, if it has been changed.
			if(uiLogLevel != null && !uiLogLevel.equals(System.getProperty(StringDecoder.decode("") ))){
				new PropertiesStore().writeProperty(StringDecoder.decode("") , uiLogLevel, true);
			}
			

		}catch(InvalidInputException e){
			// The failure is only logged; execution continues to the confirmation attribute and
			// the redisplay below.
			LoggingFW.log(40000, this, e.getMessage());
		}

		request.setAttribute(StringDecoder.decode("") , StringDecoder.decode("") );
		showConfig();
	}

	/**
	 * Populate the form with configuration values and display those
	 */
	private void showConfig() {
	
		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode("") ,
										  StringDecoder.decode("") , 
										  StringDecoder.decode("") ), 
										  								StringDecoder.decode("") );
		
		request.setAttribute(StringDecoder.decode("") , BackupReporter.getInstance().getDataDirectory().getAbsolutePath());
		request.setAttribute(StringDecoder.decode("") 		, AppConfig.getInstance().getBooleanValue(StringDecoder.decode("") ) ? StringDecoder.decode("") : "" );
		request.setAttribute("" 	, AppConfig.getInstance().getBooleanValue("" ) ? StringDecoder.decode("") : "" );
		request.setAttribute(StringDecoder.decode("") 			, AppConfig.getInstance().getStringValue("" , StringDecoder.decode("") ));
		request.setAttribute(StringDecoder.decode("") 					, AppConfig.getInstance().getStringValue(StringDecoder.decode("") , ""));
		request.setAttribute(StringDecoder.decode("") 						, AppConfig.getInstance().getStringValue(StringDecoder.decode("") , ""));
		request.setAttribute(StringDecoder.decode("") 				, AppConfig.getInstance().getBooleanValue(StringDecoder.decode("") ) ? StringDecoder.decode("") : "");
		// A stored value at or above 0 gives the checked value and a negative one gives empty
		// text; a missing value defaults to 0, which counts as checked.
		request.setAttribute(StringDecoder.decode("") 	, AppConfig.getInstance().getIntValue(StringDecoder.decode("") , 0) >= 0 ? StringDecoder.decode("") : "");
		request.setAttribute("" 			, AppConfig.getInstance().getBooleanValue("" ) ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode("") 				, AppConfig.getInstance().getBooleanValue("" ) ? StringDecoder.decode(""): "");
		
		// Inverted mapping: a true setting yields empty text and false yields the decoded value.
		String bigFilesSetting = AppConfig.getInstance().getBooleanValue("" ) ? "" : StringDecoder.decode("");
		request.setAttribute(StringDecoder.decode("") 					, bigFilesSetting);
		
		request.setAttribute(StringDecoder.decode("") 			, System.getProperty(StringDecoder.decode("") , "")); // Blank, if the property was not found
		request.setAttribute(StringDecoder.decode("") 				, AppConfig.getInstance().getIntValue("" , -1));
		
		dispatchToJsp(StringDecoder.decode("") );
	}
}
