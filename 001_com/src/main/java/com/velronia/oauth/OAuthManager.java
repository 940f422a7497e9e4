/*
 * Runs an OpenID Connect authorization-code login for servlet requests through one shared
 * instance. configure takes an OpenIdConfig. authorize then either returns a provider URL to
 * redirect to, or, on a callback with a code and matching state, exchanges the code, fetches
 * userinfo and stores an OAuthUser in the HTTP session. Credentials sit in a static in-memory
 * store keyed by a string read from that session user, so the user must be stored before its
 * credential. The flow is built on the first authorize call and dropped by configure; handleLogout
 * calls the end-session endpoint with the stored credential.
 */
package com.velronia.oauth;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.auth.openidconnect.IdToken;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.store.DataStoreFactory;
import com.google.api.client.util.store.MemoryDataStoreFactory;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class OAuthManager {

	/**
	 * Set only by configure; every endpoint, scope and app-name lookup reads it, so configure must
	 * run before any other instance method.
	 */
	private OpenIdConfig config;
	private static final String LOG_TAG = "OAuthManager";
	/**
	 * Only configure sets this and reset clears it; within this class it is read only by
	 * isInitialized.
	 */
	private boolean initialized = false;
	/**
	 * Created lazily by authorize and set back to null by configure, so a new config takes effect
	 * at the next authorize call.
	 */
	private AuthorizationCodeFlow flow;

	private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
	static final JsonFactory JSON_FACTORY = new GsonFactory();
	/**
	 * Static in-memory store shared by every session, so stored credentials are lost when the JVM
	 * stops.
	 */
	private static DataStoreFactory dataStoreFactory = new MemoryDataStoreFactory();
	private static OAuthManager instance = null;
	/**
	 * The same key holds the OAuthUser object for getUser and supplies the credential key through
	 * getUserId.
	 */
	private static final String SESSION_USER_KEY = "OAuthUserName";
	private static final String SESSION_STATE_KEY = "OAuthState";
	private static final String STATE_PARAM = "state";

	/**
	 * Returns the session user's toString, which for OAuthUser is its display label; with no user
	 * stored it returns an empty string.
	 */
	private String getUserId(HttpServletRequest req) {
		if (req.getSession().getAttribute(SESSION_USER_KEY) != null) {
			return req.getSession().getAttribute(SESSION_USER_KEY).toString();
		}
		return "";
	}

	public String getLogoutUrl(){
		return config.getEndSessionEndpoint();
	}
	
	public OAuthUser getUser(HttpServletRequest request) {
		return (OAuthUser) request.getSession().getAttribute(SESSION_USER_KEY);
	}

	/**
	 * Sends a request to the end session endpoint.
	 * @param req
	 * @param externalSessionId
	 * @return the end session endpoint, or an empty string if the request failed
	 */
	public String handleLogout(HttpServletRequest req, String externalSessionId) {

		// Loads the credential for the session user and sends a GET to the end-session endpoint
		// with it; the response body is only logged. The method returns the endpoint on success
		// and an empty string on IOException.
		try {
			// Get credentials
			Credential cred = flow.loadCredential(getUserId(req));
			HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory(cred);

			// Send a logout request
			HttpResponse response = requestFactory.buildGetRequest(new GenericUrl(config.getEndSessionEndpoint() + "")).execute();
			InputStream in = response.getContent();
			externalSessionId = FileUtil.readStream(in);
			LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + externalSessionId);
			in.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return "";
		}
		return config.getEndSessionEndpoint();
	}

	/**
	 * Marks this manager as not initialized.
	 */
	public void reset() {
		initialized = false;
	}

	/**
	 * Generates the redirect URI
	 * 
	 * @param req
	 * @return
	 */
	private String buildRedirectUri(HttpServletRequest req) {
		// Must give the same value in authorize and exchangeCode, because the provider matches the
		// redirect URI of the token request against the one in the authorization URL.
		return getBaseUrl(req) + "/" + config.getAppName();
	}

	private void storeUser(HttpServletRequest req, OAuthUser user) {
		req.getSession().setAttribute(SESSION_USER_KEY, user);
	}

	private OAuthManager() {
		// Hide
	}

	public boolean isInitialized() {
		return this.initialized;
	}

	private List<String> getScopes() {
		// The discovered scopes are used only when the named system property, which defaults to
		// "false", equals the decoded value ignoring case; otherwise the default scope list is
		// used.
		if (System.getProperty(StringDecoder.decode(""), "false").equalsIgnoreCase(StringDecoder.decode(""))) {
			return config.getScopes();
		} else {
			return config.getDefaultScopes();
		}
	}

	public static OAuthManager getInstance() {
		// Lazy singleton; every OAuthUser.resolveKey call reaches this same instance.
		if (instance == null) {
			instance = new OAuthManager();
		}
		return instance;
	}

	public void configure(OpenIdConfig config) {
		// Clearing the flow forces authorize to rebuild it from the new config's endpoints and
		// scopes.
		this.flow = null;
		this.config = config;
		this.initialized = true;
	}

	private AuthorizationCodeFlow buildFlow() throws IOException {
		// The issuer is passed as the client id and the custom authorization endpoint value, null
		// when blank, fills the client-secret slot. With PKCE enabled the verifier belongs to this
		// flow object, so the code exchange has to use the same flow that produced the
		// authorization URL.
		AuthorizationCodeFlow flow = new AuthorizationCodeFlow.Builder(BearerToken.authorizationHeaderAccessMethod(), HTTP_TRANSPORT, JSON_FACTORY, new GenericUrl(config.getTokenEndpoint()),
				new ClientParametersAuthentication(config.getIssuer(), config.getCustomAuthorizationEndpoint()), config.getIssuer(), config.getAuthorizationEndpoint()).setScopes(getScopes())
						.enablePKCE()
						.setDataStoreFactory(dataStoreFactory).build();
		return flow;
	}

	protected String getBaseUrl(HttpServletRequest req) {
		String scheme = req.getScheme(); // http
		String serverName = req.getServerName();
		String baseUrl = scheme + StringDecoder.decode("") + serverName;

		// The port is left out for a secure request on 443 and for any request on 80, secure or
		// not.
		if (req.isSecure() && req.getServerPort() == 443) {
			return baseUrl;
		} else if (req.getServerPort() == 80) {
			return baseUrl;
		}

		// Any other port is appended after a decoded string, for example an http request on port
		// 8080.
		baseUrl += StringDecoder.decode("") + req.getServerPort();
		return baseUrl;
	}

	

	public String authorize(HttpServletRequest req) throws IOException {
		String url = null;

		String code = req.getParameter(StringDecoder.decode(""));
		// The code is exchanged only if an earlier authorize call already built the flow; a
		// callback arriving right after configure skips the exchange.
		if ((code != null) && (flow != null)) {
			Object expectedState = req.getSession().getAttribute(SESSION_STATE_KEY);
			String state = req.getParameter(STATE_PARAM);
			// The saved state is removed before it is compared, so each state value is accepted at
			// most once.
			req.getSession().removeAttribute(SESSION_STATE_KEY);
			if (expectedState != null && state != null && expectedState.toString().equals(state)) {
				exchangeCode(req, code);
			} else {
				LoggingFW.log(40000, this, "Authorization response state does not match the authorization request");
			}
		}

		if (flow == null) {
			flow = buildFlow();
		}

		// A stored credential with an access token means the user is logged in, and the method
		// returns null; a non-null result is a URL the caller should redirect to.
		Credential cred = flow.loadCredential(getUserId(req));
		if ((cred != null) && (cred.getAccessToken() != null)) {
			// Nothing to do, as the user is already logged in
		} else {

			final AuthorizationCodeRequestUrl authorizationUrl = flow.newAuthorizationUrl();
			// Redirect back to this application
			authorizationUrl.setRedirectUri(buildRedirectUri(req));	
			// A new random state is saved in the session for every redirect and checked on the
			// callback.
			String state = FileUtil.randomString(10);
			req.getSession().setAttribute(SESSION_STATE_KEY, state);
			authorizationUrl.setState(state);
			
			url = authorizationUrl.toURI().toString();
			LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + url);
		}

		return url;
	}

	
	
	
	
	
	/**
	 * This method not only exchanges the code for a token but also stores the information
	 * about the user that is logging in.
	 * 
	 * @param req
	 * @param code
	 * @throws IOException
	 */
	private void exchangeCode(HttpServletRequest req, String code) throws IOException {		
		TokenResponse response = null;
		response = flow.newTokenRequest(code).setRedirectUri(buildRedirectUri(req)).execute();
		String accessTokenStr = response.getAccessToken();
		// The access token is parsed as an ID token to read its "uid" claim; a missing claim gives
		// an empty user id.
		IdToken token = IdToken.parse(JSON_FACTORY, accessTokenStr);
		IdToken.Payload payload = token.getPayload();
				
		System.out.println(StringDecoder.decode("") + token.toString());
		String uId = payload.get("uid") != null ? payload.get("uid").toString() : "";
		
		LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + payload.toPrettyString());
		LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") +uId);
		
		// The same access token is sent as a bearer header to the userinfo endpoint.
		Credential tokenCred = new Credential(BearerToken.authorizationHeaderAccessMethod()).setAccessToken(accessTokenStr);
		HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory(tokenCred);
		
		HttpResponse userInfo = requestFactory.buildGetRequest(new GenericUrl(config.getUserinfoEndpoint())).execute();
		InputStream in = userInfo.getContent();
		String userInfoStr = FileUtil.readStream(in);
		
		LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + userInfoStr);
		OAuthUser user = new OAuthUser();
		// Any parse or field error ends the method here, so neither the user nor the credential is
		// stored.
		try{			
			JsonElement elem = JsonParser.parseReader(new StringReader(userInfoStr));
			if(elem != null){
				JsonObject obj = elem.getAsJsonObject();
				user.displayName = obj.get("name") == null ?"" : obj.get("name").getAsString();
				user.email = obj.get("email") == null ?"" : obj.get("email").getAsString();
				user.pictureUrl = obj.get(StringDecoder.decode("")) == null ?"" : obj.get(StringDecoder.decode("")).getAsString();
				user.locale = obj.get(StringDecoder.decode("")) == null ?"" : obj.get(StringDecoder.decode("")).getAsString();
				user.logoutUrl = config.getEndSessionEndpoint();
				user.accessToken = accessTokenStr;
				user.userId = uId;
			}
			in.close();
			
		}catch (Exception ex){
			LoggingFW.log(40000, this, StringDecoder.decode("") + userInfoStr);
			return;
		}
		
		
		
		// This must come before the credential is stored, because getUserId reads the key from the
		// user stored here.
		storeUser(req, user);
		


		// Store the credentials to meet the objective of making the
		// credentials available at a later stage in the process.
		Credential cred = flow.createAndStoreCredential(response, getUserId(req));

		// A null result is logged and the read-back check below is skipped.
		if (cred == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return;
		}

		String userId = getUserId(req);
		// Reads the credential back with the same key to confirm it was stored; a miss is only
		// logged.
		Credential credTest = flow.loadCredential(userId);
		if (credTest == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}
	}
}
