package com.velronia.sradef.servlet.helper;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.oauth.OAuthManager;
import com.velronia.oauth.OAuthUser;
import com.velronia.oauth.OpenIdConfig;
import com.velronia.oauth.OpenIdDiscoverer;
import com.velronia.sradef.config.OAuthConfig;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class OAuthStarter {

	/**
	 * Starts the OAuth flow against the configured authorization server.
	 * 
	 * @param req HTTP Servlet Request
	 * @param clientIdAKAIgnore not used; the configured authorization server URL is used instead
	 * 
	 * @return Redirection URL or null
	 */
	public String startOAuth(HttpServletRequest req, String clientIdAKAIgnore) {
		String url = OAuthConfig.getInstance().getAuthServerUrl();
		try {
			if (! OAuthManager.getInstance().isInitialized()) {
				OpenIdDiscoverer discoverer = new OpenIdDiscoverer();
				OpenIdConfig openIdConfig = discoverer.discover(url);
				openIdConfig.setIssuer(OAuthConfig.getInstance().getClientId());
				openIdConfig.setCustomAuthorizationEndpoint(OAuthConfig.getInstance().getClientSecret());
				OAuthManager.getInstance().configure(openIdConfig);
			}

			String redirectUrl;
			if ((redirectUrl = OAuthManager.getInstance().authorize(req)) != null) {
				// Redirect to the authorization server
				return redirectUrl; 
			}
			// Let's get the user
			OAuthUser user = OAuthManager.getInstance().getUser(req);
			req.getSession().setAttribute("", user);

		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(url).append(StringDecoder.decode("")).append(e.getMessage()).toString());
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			
		}
		return null;
	}

}
