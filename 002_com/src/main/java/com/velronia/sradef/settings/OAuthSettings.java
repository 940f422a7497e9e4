package com.velronia.sradef.settings;

/**
 * Setting names used for OAuth
 */
public interface OAuthSettings {
	public static String OAUTH_USER = "sv_OAuthUser";
}
