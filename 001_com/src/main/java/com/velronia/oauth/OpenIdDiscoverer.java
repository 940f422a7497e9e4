package com.velronia.oauth;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;

import unnamed.StringDecoder;

/**
 * This class is responsible for discovering the endpoint(s) for the OpenID service. 
 *  
 */
public class OpenIdDiscoverer
{

	private static final String WELL_KNOWN_PATH = ".well-known/openid-configuration";

	/**
	 * Discover the endpoint by taking the incoming string and appending the path used
	 * for discovery.
	 * 
	 * @param url
	 * @return
	 * @throws VelroniaException
	 *             if the URL is null, cannot be read or does not return valid JSON
	 */
	public OpenIdConfig discover(String url) throws VelroniaException
	{
		if (url == null)
		{
			throw new VelroniaException(StringDecoder.decode(""), 100);
		}

		if (!url.endsWith(WELL_KNOWN_PATH))
		{
			url = url + "/" + WELL_KNOWN_PATH;
		}
		OpenIdConfig config = new OpenIdConfig();
		String response;

		
		response = FileUtil.readUrl(url, 5000);
		
		
		if (response == null || response.isEmpty())
		{
			throw new VelroniaException(StringDecoder.decode("") + url, 101);
		}

		System.out.println(StringDecoder.decode("") + url);
		try
		{
			JsonElement elem = JsonParser.parseString(response);
			JsonObject obj = elem.getAsJsonObject();

			if (obj != null)
			{
				// Parse out all the key parts.
				config.setAuthorizationEndpoint(obj.get(OpenIdConfig.AUTHORIZATION_ENDPOINT_KEY) == null || obj.get(OpenIdConfig.AUTHORIZATION_ENDPOINT_KEY).isJsonNull() ? "" : obj.get(OpenIdConfig.AUTHORIZATION_ENDPOINT_KEY).getAsString());
				config.setTokenEndpoint(obj.get(OpenIdConfig.TOKEN_ENDPOINT_KEY) == null || obj.get(OpenIdConfig.TOKEN_ENDPOINT_KEY).isJsonNull() ? "" : obj.get(OpenIdConfig.TOKEN_ENDPOINT_KEY).getAsString());
				config.setUserinfoEndpoint(obj.get(OpenIdConfig.USERINFO_ENDPOINT_KEY) == null || obj.get(OpenIdConfig.USERINFO_ENDPOINT_KEY).isJsonNull() ? "" : obj.get(OpenIdConfig.USERINFO_ENDPOINT_KEY).getAsString());
				config.setEndSessionEndpoint(obj.get(OpenIdConfig.END_SESSION_ENDPOINT_KEY) == null || obj.get(OpenIdConfig.END_SESSION_ENDPOINT_KEY).isJsonNull() ? "" : obj.get(OpenIdConfig.END_SESSION_ENDPOINT_KEY).getAsString());
				JsonArray array = obj.get(OpenIdConfig.SCOPES_SUPPORTED_KEY) == null || obj.get(OpenIdConfig.SCOPES_SUPPORTED_KEY).isJsonNull() ? null : obj.get(OpenIdConfig.SCOPES_SUPPORTED_KEY).getAsJsonArray();
				if (array != null)
				{
					for (JsonElement e : array)
					{
						config.getScopes().add(e.getAsString());
					}
				}
			}
		}
		catch (JsonSyntaxException ex)
		{
			throw new VelroniaException(StringDecoder.decode("")+ url, 102) ;
		}
		return config;
	}

}
