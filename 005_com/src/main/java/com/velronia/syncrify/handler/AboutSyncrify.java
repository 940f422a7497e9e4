/*
 * Fills request attributes for the about page from app config and the unique id, then dispatches
 * to a JSP. Level-2 users also get license and expiry details, and may be redirected first. The
 * license type label is chosen by the id's length and structure.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.util.LicenseManager;
import com.velronia.syncrify.util.UpdateManager;

import unnamed.StringDecoder;

public class AboutSyncrify extends SyncrifyHandler{
	
	@Override
	protected void dealWithIt() {
		request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		
		String uniqId = AppConfig.getInstance().getStringValue("", StringDecoder.xorDecode(""));
		request.setAttribute("", AppConfig.getInstance().getStringValue("", StringDecoder.xorDecode("")));
		final String userEmail = this.worker.getCurrentUserName();
		if (userEmail == null){
			
		}
		boolean showLicenseDetails = false;
		// License details are built only for authorization level 2; all other levels skip straight
		// to the id checks.
		if (this.worker.getAuthorizationLevel() == 2){
			
			String licenseConfig = AppConfig.getInstance().getStringValue(StringDecoder.xorDecode(""), "");
			int tempType = new LicenseManager().getLicenseType();
			// A blank or missing license config, or a license type of 0, sends a redirect and
			// stops before any JSP dispatch.
			if (licenseConfig == null || licenseConfig.trim().length() == 0 || tempType == 0) {
				sendRedirect(StringDecoder.xorDecode(""));
				return;
			}
			
			request.setAttribute(StringDecoder.xorDecode(""), uniqId);
			request.setAttribute(StringDecoder.xorDecode(""), AppConfig.getInstance().getStringValue(StringDecoder.xorDecode(""), ""));
			boolean forceUpdate = false;
			// forceUpdate becomes true only when the parameter is present and equals the compared
			// literal; it is passed to refreshExpiryTime.
			if ((request.getParameter(StringDecoder.xorDecode("")) != null)
							&&(request.getParameter(StringDecoder.xorDecode("")).equals(""))){
				forceUpdate = true;
			}
			long expiryTime = UpdateManager.getInstance().refreshExpiryTime(forceUpdate);
			boolean nearExpiry = UpdateManager.getInstance().isNearExpiry(false);
			// Values under 1000 and exactly 1000 are treated as markers, not times. For example,
			// 999 takes the first branch and 1000 the second; only larger values are compared with
			// the current clock.
			if (expiryTime < 1000){
				request.setAttribute(StringDecoder.xorDecode(""), 
						StringDecoder.xorDecode(""));
			}else if (expiryTime == 1000){
				request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			}else if (expiryTime < System.currentTimeMillis()){
				//Licensing episode has expired
				request.setAttribute(StringDecoder.xorDecode(""), 
						new StringBuilder(StringDecoder.xorDecode(""))
							.append(CommonUtil.formatDate(expiryTime))
							.append(StringDecoder.xorDecode("")).toString());
			}else{
				request.setAttribute(StringDecoder.xorDecode(""), CommonUtil.formatDate(expiryTime));
			}
			request.setAttribute(StringDecoder.xorDecode(""), new StringBuilder().append(nearExpiry).toString());
			showLicenseDetails = true;
		}
		int tempLicType = 0;
	
		// Only ids of exactly 31 or 41 characters are examined; any other length, including empty,
		// gets the fallback label at the else branch.
		if ((uniqId.length() == 31) || (uniqId.length() == 41)) {
			if (uniqId.length() == 31){
				// 31-character id: the type is the character at index 15
				char [] temp = uniqId.toCharArray();
				char c = temp[15];
				if (c == '2'){
					request.setAttribute("", StringDecoder.xorDecode(""));
				}else{
					request.setAttribute("", StringDecoder.xorDecode(""));
				}
				
			}else{
				// 41-character id made of six fields
				final TokenHolder orc = new TokenHolder(uniqId, "");
				// A 41-character id must split into six tokens before parseLicenseType is tried;
				// any other count gets the fallback label.
				if (orc.getTokenCount() == 6){
					tempLicType = new LicenseManager().parseLicenseType(uniqId);
					String temp = StringDecoder.xorDecode("");
					// Types 2 and 3 replace the default label. Type 3 also sets an extra
					// attribute, but only when license details were built above.
					if (tempLicType == 2){
						temp = StringDecoder.xorDecode("");
					}
					if (tempLicType == 3){
						temp = StringDecoder.xorDecode("");
						if (showLicenseDetails){
							request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
						}
					}
					request.setAttribute("", temp);
				}else{
					request.setAttribute("", StringDecoder.xorDecode(""));
				}
			}
		} else {
			request.setAttribute("", StringDecoder.xorDecode(""));
		}
		
		if (showLicenseDetails){
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		}
		addBreadcrum(StringDecoder.xorDecode(""));
		dispatchToJsp(StringDecoder.xorDecode(""));
	}

}
