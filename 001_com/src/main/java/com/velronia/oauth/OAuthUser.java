/*
 * Holds the profile and access token taken from the userinfo response and exposes them through
 * RequestKeyResolver. resolveKey starts a logout through the shared OAuthManager.
 */
package com.velronia.oauth;

import com.velronia.commons.callback.RequestKeyResolver;

import javax.servlet.http.HttpServletRequest;

/**
 * Fields are package-private and are filled in directly by OAuthManager.exchangeCode.
 */
public class OAuthUser implements RequestKeyResolver {

	String displayName;
	String email;
	String logoutUrl;
	String pictureUrl;
	String userId;
	String accessToken;
	String locale;
	
	public String getDisplayName() {
		return displayName == null ? "" : displayName;
	}

	
	@Override
	public String toString() {		
		// Also serves as the credential key through OAuthManager.getUserId, so changing the label
		// changes the key.
		return getDisplayLabel();
	}
	

	@Override
	public String getKeyValue() {
		return getDisplayName();
	}
	
	@Override
	public String getDefaultKey() {
		return logoutUrl;
	}

	public String getDisplayLabel(){
		
		// A non-empty picture URL wins. Otherwise a non-empty email is returned. Otherwise it
		// falls back to locale, or to pictureUrl if locale is null. With pictureUrl "" and locale
		// "en" and no email, it returns "en".
		if((pictureUrl != null && !pictureUrl.isEmpty()) || (email == null) || (email.isEmpty())){
			if((pictureUrl != null && !pictureUrl.isEmpty()) || (locale == null) ){				
				return pictureUrl;				
			}
			return locale;
		}
		return email;
	}
	
	
	@Override
	public String getKeyPrefix() {
		return getDisplayLabel();
	}

	@Override
	public String resolveKey(HttpServletRequest request) {
		// Returns the end-session endpoint, or an empty string if the logout request failed.
		return OAuthManager.getInstance().handleLogout(request, accessToken);
	}

	@Override
	public String getKeyName() {
		return email == null ? locale : email;
	}

	

}
