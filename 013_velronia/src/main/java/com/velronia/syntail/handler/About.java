/*
 * Fills request attributes for the About page (company, version, edition, and the serial number
 * only for a local admin user), then forwards to About.jsp with the other forms hidden.
 */
package com.velronia.syntail.handler;

import com.velronia.commons.util.Tokenizer;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.sradef.util.IpAddresses;
import com.velronia.sradef.util.VersionManager;

public class About extends WorkerHandler {

	@Override
	public boolean handle() {
		
		request.setAttribute("showAjaxTail", "true");
		request.setAttribute("hideForms", "true");		// Hide all forms. We will just show the About page all by itself
		// With no stored value, the default "N/A" has length 3, which falls into the final else
		// and gives the edition "N/A".
		String serialNumber = AppConfig.getInstance().getStringValue("magicNumber", "N/A");
		
		// Load company
		request.setAttribute("company", AppConfig.getInstance().getStringValue("dukaan", "Not Registered"));
		
		String username = worker.getCurrentUserName();
		if (username==null) username = "";		
		if (IpAddresses.isLocalAddress(request.getRemoteAddr()) && username.equalsIgnoreCase("admin")) {
			request.setAttribute("serialNumber", serialNumber);
		}	
		// A 31-character serial is judged by its sixteenth character, index 15: '2' means
		// Professional, and anything else means Trial. A 41-character serial is split on '-': with
		// six tokens, a second token that starts with "TLLT" means Trial and any other means
		// Professional, while any other token count gives "N/A".
		if (serialNumber.length()==31 || serialNumber.length()==41) {
			if (serialNumber.length()==31) {
				request.setAttribute("edition", (serialNumber.toCharArray()[15]=='2'? "Professional":"Trial"));
			}
			else {
				Tokenizer tokens = new Tokenizer (serialNumber, "-");
				if (tokens.countTokens()==6) {
					request.setAttribute("edition", (tokens.getToken(1).startsWith("TLLT")?"Trial":"Professional"));
				}
				else request.setAttribute("edition", "N/A");
			}
		}
		else {
			request.setAttribute("edition", "N/A");
			
		}
		
		request.setAttribute("selectedTab", "About");
		request.setAttribute("version", VersionManager.getInstance().getFullVersion());
		dispatchToJsp("About.jsp");
		return true;
	}

}
