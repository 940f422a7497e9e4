package com.velronia.sradef.servlet.helper;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.oauth.AuthServerParamFactory;
import com.velronia.oauth.AuthServerParams;
import com.velronia.oauth.OAuthManager;
import com.velronia.oauth.OAuthUser;
import com.velronia.sradef.config.OAuthConfig;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Makes it easier to integrate OAuth into application
 * 
 */
public class OAuthHelper {

	/**
	 * Authenticates the user through OAuth. The OAuth manager is initialized on first use.
	 * If no redirect is needed, the logged in user is stored in the session.
	 * 
	 * @param request
	 * @param factoryMethod not used
	 * @return the URL to redirect to; null if no redirect is needed or an error occurred
	 */
	public String authenticate(HttpServletRequest request, String factoryMethod) {
		String url = null;
		try {

			// initialize oauthmgr
			String authServerUrl = OAuthConfig.getInstance().getAuthServerUrl();
			url = authServerUrl;
			if (!OAuthManager.getInstance().isInitialized()) {
				AuthServerParamFactory fac = new AuthServerParamFactory();
				AuthServerParams params = fac.fetchParams(url);
				params.setClientId(OAuthConfig.getInstance().getClientId());
				params.setClientSecret(OAuthConfig.getInstance().getClientSecret());

				OAuthManager.getInstance().initialize(params);
			}

			// Get redirect URL
			String actionUrl = OAuthManager.getInstance().redirectTo(request);
			if (actionUrl != null) {
				return actionUrl;
			}

			OAuthUser usr = OAuthManager.getInstance().getLoggedInUser(request);

			// Update session and go to the requested page
			request.getSession().setAttribute("", usr);

		} catch (VelroniaException e) {
			LoggingFW.log(40000, this,
					unnamed.G.L("") + url + unnamed.G.L("")
							+ e.getMessage());

		} catch (IOException e) {
			LoggingFW.log(40000, this,
					unnamed.G.L("") + e.getMessage());

		}
		return null;

	}
}
