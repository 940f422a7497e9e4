package com.velronia.syncrify.handler;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.syncrify.util.MachineLicenseStore;
import com.velronia.syncrify.util.LicenseManager;

import unnamed.StringDecoder;

public class Click extends BaseRequestHandler {

	@Override
	public boolean handle() {

		String mode 			= request.getParameter(StringDecoder.decode(""));
		String id 				= request.getParameter(StringDecoder.decode(""));
		String revisionStr 		= request.getParameter(StringDecoder.decode(""));
		String checkDateStr 	= request.getParameter(StringDecoder.decode(""));
		String modTimeStr 		= request.getParameter(StringDecoder.decode(""));
		String uid 			= request.getParameter("uid");		
		
		modTimeStr = (modTimeStr == null) ? "" : modTimeStr;

		int revision = 452;
		if (revisionStr != null && revisionStr.trim().length() != 0) {
			try {
				revision = Integer.parseInt(revisionStr);
				
			} catch (Throwable t) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + revisionStr);
			}
		}
		
		if (checkDateStr != null) { checkDateStr = checkDateStr.trim(); }


		if (mode != null && mode.equals(""))  {
			recordWithTimestamp(id, revision, modTimeStr, uid, ClientIpResolver.getClientIp(request));
			return true;
		} 
		
		recordIfAllowed(id, checkDateStr, modTimeStr, uid);
		return true;
	}
	
	
	/**
	 * Registers the client with the current time as long as there is a client ID.
	 */
	private void recordWithTimestamp(String id, int revision, String modTimeStr, String uid, String clientIpAddr) {
		
		if (id == null || id.trim().length() == 0) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			displayText(StringDecoder.decode(""));
			return;
		}
		
		long result = System.currentTimeMillis();
		LoggingFW.log(20000, this, StringDecoder.decode("") + id + StringDecoder.decode("") + clientIpAddr + StringDecoder.decode(""));
		
		// the time stamp, mod time string, uid and the IP address are stored with the ID
		MachineLicenseStore.getInstance().registerClient(id, Long.toString(result), modTimeStr, uid, clientIpAddr);

		if (revision >= 453) {
			displayText(StringDecoder.decode("") + result);				
			
		} else {
			displayText(StringDecoder.decode(""));				
		}
		
	}
	
	
	private void recordIfAllowed(String id, String checkDateStr, String modTimeStr, String uid) {
		
		// Only a full license accepts clients
		if ( !new LicenseManager().isEnterpriseLicense()) {
			displayText("");
			return;
		}
		
		if (id == null || id.length() == 0) {
			displayText("");
			return;
		}
		
		boolean isRegisteredClientAllowedNewBackupSets = true;
		if (AppConfig.getInstance().isConfigured("")) {
			isRegisteredClientAllowedNewBackupSets = AppConfig.getInstance().getBooleanValue("");
		}
		
		if (isRegisteredClientAllowedNewBackupSets == false) { // If reigistered clients cannot be allowed to create new backup sets
			checkDateStr = null; // then we set this value to null, this way a new backup id cannot be registered.
		}
		
		
		// Update the client details, if the client is already registered this will return true
		if (MachineLicenseStore.getInstance().updateEntry(id, checkDateStr, modTimeStr, uid, ClientIpResolver.getClientIp(request))) {
			displayText(StringDecoder.decode(""));			
			return;			
		} 
	
	
		int registeredCount = MachineLicenseStore.getInstance().getEntryCount();
		int licenseCount = new LicenseManager().getMaxClients();
		
		// If it does not exist
		// then we see if we can register the new client, we check to see if check date is set and if we have not 
		// exhausted the number of backups in the license
		if (isRegisteredClientAllowedNewBackupSets == true && checkDateStr != null && !checkDateStr.isEmpty() && registeredCount < licenseCount) {
			LoggingFW.log(20000, this, StringDecoder.decode("") + id + StringDecoder.decode(""));
			MachineLicenseStore.getInstance().registerClient(id, checkDateStr, modTimeStr, uid, ClientIpResolver.getClientIp(request));
			displayText(StringDecoder.decode(""));						
			return;
			
			// Otherwise respond based on whether there is room left in the license
		} else if (registeredCount < licenseCount) {
			displayText(StringDecoder.decode(""));			
			return;
		}

		displayText(StringDecoder.decode(""));
	}
}
