/*
 * Carries the OpenID provider settings that OAuthManager uses: the endpoints, the issuer, the
 * scopes, an optional custom authorization value and the app name. The JSON key constants match
 * the discovery document fields, and the scope list is filled by adding to the list that getScopes
 * returns.
 */
package com.velronia.oauth;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class OpenIdConfig
{
	public static final String AUTHORIZATION_ENDPOINT_KEY = "authorization_endpoint";
	public static final String TOKEN_ENDPOINT_KEY = "token_endpoint";
	public static final String USERINFO_ENDPOINT_KEY = "userinfo_endpoint";
	public static final String SCOPES_SUPPORTED_KEY = "scopes_supported";
	public static final String END_SESSION_ENDPOINT_KEY = "end_session_endpoint";

	/**
	 * Forms the path part of the redirect URI, so it must match the redirect registered with the
	 * provider.
	 */
	private String appName = "app"; // Default name

	private String authorizationEndpoint;
	private String tokenEndpoint;
	private String endSessionEndpoint;
	/**
	 * Created empty by the constructor so callers can add to it; setScopes replaces the list and
	 * may also set it to null.
	 */
	List<String> scopes;

	public String getCustomAuthorizationEndpoint()
	{
		// Blank or whitespace-only values come back as null, so a caller never gets an empty
		// string from this getter.
		if (this.customAuthorizationEndpoint == null || this.customAuthorizationEndpoint.trim().isEmpty())
		{
			return null;
		}
		return customAuthorizationEndpoint;
	}

	public void setAuthorizationEndpoint(String authorizationEndpoint)
	{
		this.authorizationEndpoint = authorizationEndpoint;
	}

	public List<String> getScopes()
	{
		return this.scopes;
	}

	public String getTokenEndpoint()
	{
		return this.tokenEndpoint;
	}

	public String getEndSessionEndpoint()
	{
		return this.endSessionEndpoint;
	}

	public String getUserinfoEndpoint()
	{
		return this.userinfoEndpoint;
	}

	private String userinfoEndpoint;

	public void setEndSessionEndpoint(String endSessionEndpoint)
	{
		this.endSessionEndpoint = endSessionEndpoint;
	}

	private String customAuthorizationEndpoint;

	
	private String issuer;
	
	public void setCustomAuthorizationEndpoint(String customAuthorizationEndpoint)
	{
		this.customAuthorizationEndpoint = customAuthorizationEndpoint;
	}
	
	public String getIssuer()
	{
		return issuer;
	}

	public OpenIdConfig()
	{
		scopes = new ArrayList<String>();
	}

	public void setUserinfoEndpoint(String userinfoEndpoint)
	{
		this.userinfoEndpoint = userinfoEndpoint;
	}

	public void setTokenEndpoint(String tokenEndpoint)
	{
		this.tokenEndpoint = tokenEndpoint;
	}

	public void setScopes(List<String> scopes)
	{
		this.scopes = scopes;
	}
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public List<String> getDefaultScopes()
	{
		// A new list is built on every call, so changes made by a caller do not affect later
		// calls; it always holds three entries, the last being "email".
		List<String> s = new ArrayList<String>();
		s.add(StringDecoder.decode(""));
		s.add(StringDecoder.decode(""));
		s.add("email");
		return s;
	}

	public String getAuthorizationEndpoint()
	{
		return authorizationEndpoint;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setIssuer(String issuer)
	{
		this.issuer = issuer;		
	}

}
