/*
 * Prepares a status page. A fresh session token bound to the renderer target and the client
 * address goes into the request. An access type goes in with it, and it is set only when a setting
 * matches and the license is at least level three.
 */
package com.velronia.wefmanager.web;

import static unnamed.StringDecoder.decode;

import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.util.ClientAddressResolver;
import com.velronia.wefmanager.auth.SessionTokenStore;
import com.velronia.wefmanager.branding.LicenseLimits;

public class StatusAction extends SessionCheckAction {

	@Override
	protected void dispatchAction() {
		
		String newToken = SessionTokenStore.getInstance().createToken( this.pageRenderer.getTarget(), ClientAddressResolver.getClientAddress(request) );
		request.setAttribute( decode(""), newToken );
		
		String accessType = "";
		boolean flag = SettingsRegistry.getInstance().getValueOr("", decode("")).equals(decode(""));
		
		if ( flag == true && LicenseLimits.getInstance().hasAtLeastLevelThree() ){
			accessType = decode("");
		}
		
		request.setAttribute ( decode(""), accessType );
		request.setAttribute ( decode(""), this.pageRenderer.getTarget());
		redirectTo( decode("") );
	}
	
}
