/*
 * Gets an OAuth access token for a request. On first use it builds client settings from
 * OAuthConfig and initializes the shared OAuthManager. It then returns the manager's access token
 * for the request if one exists; otherwise it creates a token, stores it in the HTTP session and
 * returns null.
 */
package com.velronia.sradef.servlet.helper;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.OAuthConfig;
import com.velronia.oauth.OAuthClientFactory;
import com.velronia.oauth.OAuthClientSettings;
import com.velronia.oauth.OAuthManager;
import com.velronia.oauth.OAuthToken;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Starts communication with an OAuth server.
 */
public class OAuthStarter {

	/** 
	 * Establish a session with the OAuth server. 
	 * @return The access token, or null if none is available yet
	 * */
	public String startOAuth (HttpServletRequest request, String s) {

		// The auth server URL always comes from OAuthConfig, replacing whatever the caller passed
		// in s.
		s = OAuthConfig.getInstance().getAuthServerUrl ();
		OAuthClientSettings settings = null;
		String accessToken = null;

		try {
			// Settings are built only while the manager is uninitialized, so later calls reuse the
			// first configuration.
			if (OAuthManager.getInstance().isInitialized() == false) {
				OAuthClientFactory f = new OAuthClientFactory ();
				settings = f.createSettings (s);
				settings.setClientId (OAuthConfig.getInstance().getClientId());
				settings.setClientSecret (OAuthConfig.getInstance().getClientSecret());
				OAuthManager.getInstance().initialize (settings);		
			}

			if ((accessToken = OAuthManager.getInstance().getAccessToken (request)) != null) {
				return accessToken;
			}

			OAuthToken t = OAuthManager.getInstance().createToken(request);
			// A freshly created token means no access token is available yet, so it is kept in the
			// session and the method returns null.
			request.getSession().setAttribute ("", t);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, unnamed.I.d("") + s + unnamed.I.d("") + e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.I.d("") + e.getMessage() );
		}

		// Null covers both the not-yet-authorized path and every logged failure.
		return null;
	}


}
