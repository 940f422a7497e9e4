/*
 * Builds the about page from the stored license key and other AppConfig settings. In license mode
 * 2 it also adds update-window details from UpdateChecker, or stops early with a message. It then
 * labels the key by its length and format, adds a breadcrumb and forwards to a JSP.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.util.LicenseManager;
import com.velronia.syncrify.util.UpdateChecker;

import unnamed.StringDecoder;

public class AboutSyncrify extends SyncrifyHandler {
	@Override
	protected void dealWithIt() {
		request.setAttribute(StringDecoder.decode("") , StringDecoder.decode(""));
		
		String licenseKey = AppConfig.getInstance().getStringValue("", StringDecoder.decode(""));
		request.setAttribute("" , AppConfig.getInstance().getStringValue("", StringDecoder.decode("")));
		
		String serialWithAttrib = worker.getSerialKey();
		if(serialWithAttrib == null) {
			serialWithAttrib = "";
		}
		
		// Show update status
		boolean isEval = false;
		// Only license mode 2 sets isEval, which adds attributes later at the type-3 key check and
		// just before dispatch.
		if(worker.getLicenseMode() == 2){
			isEval = true;
			String updateWindowEndTime = AppConfig.getInstance().getStringValue(FileUtil.decodeText(StringDecoder.decode("")) , "");
			int licenseState = new LicenseManager().getLicenseType();
			
			// Returning here skips the key label, the breadcrumb and the JSP dispatch.
			if(updateWindowEndTime == null || updateWindowEndTime.trim().length() == 0 || licenseState == 0){
				worker.showMessage(FileUtil.decodeText(StringDecoder.decode("")) , request, response);
				return;
			}
			
			request.setAttribute(StringDecoder.decode("") , licenseKey);
			request.setAttribute(StringDecoder.decode("") , AppConfig.getInstance().getStringValue(StringDecoder.decode("") , ""));

			// doReset holds only when the parameter is present and equal to the compared text; it
			// is passed to getTimestamp.
			boolean doReset = request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals("");
			long updateWindowEndTimeLong = UpdateChecker.getInstance().getTimestamp(doReset);
			boolean withinWindow = UpdateChecker.getInstance().isWithinWindow(false);
			
			// Branches are tested in order: below 1000, exactly 1000, earlier than now (date
			// wrapped in decoded text), else a future end time shown as a date; e.g. 500 takes the
			// first branch.
			if (updateWindowEndTimeLong < 1000){
				request.setAttribute(StringDecoder.decode("") , StringDecoder.decode(""));
				
			}else if(updateWindowEndTimeLong == 1000){
				request.setAttribute(StringDecoder.decode("") , StringDecoder.decode(""));
				
			}else if (updateWindowEndTimeLong < System.currentTimeMillis()){
				request.setAttribute(StringDecoder.decode("") , StringDecoder.decode("") + FileUtil.formatDate(updateWindowEndTimeLong) +  StringDecoder.decode("") );
				
			}else{
				request.setAttribute(StringDecoder.decode("") , FileUtil.formatDate(updateWindowEndTimeLong));
			}
			
			request.setAttribute(StringDecoder.decode("") , withinWindow + "");
		}

		/* Display validity of the key. */
		String trueKey;
		// A key of any length other than 31 or 41 gets the fallback label.
		if(licenseKey.length() == 31 || licenseKey.length() == 41){
			if(licenseKey.length() == 31){
				// For a 31-character key, index 15 (the 16th character) picks one of two labels.
				boolean isEvalLicense = licenseKey.toCharArray()[15] == '2';
				trueKey = isEvalLicense ? StringDecoder.decode("") : StringDecoder.decode("");

			}else{
				CommandLine cl = new CommandLine(licenseKey, "");
				// A 41-character key is classified only if it splits into exactly 6 parts; type 3
				// then overrides the label chosen for type 2 or any other type.
				if(cl.getCount() == 6){
					int licenseType = new LicenseManager().classifyKey(licenseKey);
					trueKey = licenseType == 2? StringDecoder.decode("") : StringDecoder.decode("") ;
					if(licenseType == 3){
						trueKey = StringDecoder.decode("");
						if(isEval){
							request.setAttribute(StringDecoder.decode("") , StringDecoder.decode(""));
						}
					}
				}else{
					trueKey = StringDecoder.decode("");
				}
			}
		}else{
			trueKey = StringDecoder.decode("");
		}
		request.setAttribute("" , trueKey);

		if(isEval){
			request.setAttribute(StringDecoder.decode("") , StringDecoder.decode(""));
		}

		addBreadcrum(StringDecoder.decode("") );
		dispatchToJsp(StringDecoder.decode("") );
	}

}
