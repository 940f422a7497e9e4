/*
 * Fills the request with a link built from the worker name and client address, a browser-switching
 * flag and the worker name, then forwards to a JSP view.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.util.PublicLinkSettings;

import unnamed.StringDecoder;

public class RExplore extends Explore {
	
	@Override
	protected void dispatchToView () {

		String webDavUrl = PublicLinkSettings.getInstance().buildLink(worker.getWorkerName(), ClientIpResolver.getClientAddress(request));
		request.setAttribute(StringDecoder.decode(""), webDavUrl);

		// The flag is set only when the config value matches and the license is enterprise or
		// higher; otherwise the attribute is false.
		boolean allowBrowserSwitching = AppConfig.getInstance().getStringValue("allowBrowserSwitching", "false").equals(StringDecoder.decode(""));
		allowBrowserSwitching = allowBrowserSwitching && LicBean.getInstance().isEntOrHigher();
		
		String browserSwitchingValue =  (allowBrowserSwitching ? StringDecoder.decode("") : "false"); 
		request.setAttribute(StringDecoder.decode(""), browserSwitchingValue);
		
		request.setAttribute(StringDecoder.decode(""), worker.getWorkerName());
		dispatchToJsp(StringDecoder.decode(""));
	}
}
