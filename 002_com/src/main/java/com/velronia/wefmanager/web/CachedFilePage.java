/*
 * Serves a page kept as a file in the server home directory, downloading it again over HTTP when
 * it is missing or more than a day old. The placeholders in the page are then filled from a table,
 * and the result is written straight to the response. process either redirects, when one request
 * parameter has a given value, or calls serveCachedFile. serveCachedFile gets the path from
 * getCacheFile and calls refreshFile when the file needs renewing. Users found in LicenseCatalog
 * get a request token built by LicenseChecker from a new session token; everyone else gets a fixed
 * value.
 */
package com.velronia.wefmanager.web;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.ClientAddressResolver;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.wefmanager.auth.SessionTokenStore;
import com.velronia.wefmanager.branding.BrandingSettings;
import com.velronia.wefmanager.client.LicenseChecker;
import com.velronia.wefmanager.files.LicenseCatalog;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

/**
 * Serves a locally cached copy of a remote page, refreshed at most once a
 * day, with its placeholders filled in.
 */
public class CachedFilePage extends BaseActionHandler {

	/**
	 * Stands in for a null or empty explorer title, because Hashtable.put throws
	 * NullPointerException on a null value.
	 */
	private static final String EMPTY = "";

	/**
	 * Writes the cached page to the response after filling in its
	 * placeholders. For a known user a request token is added as well.
	 */
	private void serveCachedFile() {
		File tileFile = getCacheFile();

		// Refresh the cache when it is missing or older than a day.
		if (!tileFile.exists()
				|| tileFile.lastModified() < System.currentTimeMillis()
						- 24 * 60 * 60 * 1000) {
			// The age limit is 24*60*60*1000 = 86,400,000 ms, which fits in an int. refreshFile
			// writes nothing when the download fails or returns empty text, so an older copy stays
			// in place and is still served.
			refreshFile(tileFile);
		}

		// Neither cached nor downloadable.
		if (!tileFile.exists()) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder
					.decode("")).append(tileFile)
					.append(StringDecoder
							.decode("")).toString());
			// Reached only when there was no file before the refresh and the download did not
			// create one.
			sendNotFound();
			return;
		}
		String explorerTitle = BrandingSettings.getInstance()
				.getExplorerTitle();
		if (explorerTitle == null || explorerTitle.isEmpty()) {
			explorerTitle = EMPTY;
		}
		// Keys are placeholder names and values are their replacements. Every value put here must
		// be non-null.
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put(StringDecoder.decode(""), getOriginUrl());
		table.put(StringDecoder.decode(""), explorerTitle);

		// The renderer's target is used as the user key. A null result from findUser selects the
		// branch without a token.
		String loggedInUserEmail = pageRenderer.getTarget();
		File htmlFile;
		String htmlStr;
		if (LicenseCatalog.getInstance().findUser(loggedInUserEmail) == null) {
			htmlFile = tileFile;
			table.put(StringDecoder.decode(""), StringDecoder
					.decode(""));
		} else {
			LicenseChecker licenseChecker = new LicenseChecker();
			
			// createToken runs before the URL is parsed, so a session token is created even when
			// the origin URL turns out to be malformed.
			try {
				
				// Create a session token for the current user and client
				// address.
				String urlToken = SessionTokenStore.getInstance().createToken(
						pageRenderer.getTarget(),
						ClientAddressResolver.getClientAddress(request));
				
				licenseChecker.setUrl(new URL(getOriginUrl()));
				licenseChecker.setToken(urlToken);
				licenseChecker.setSessionKey(new StringBuilder().append(System
						.currentTimeMillis()).toString());
				// The request token is derived from the URL, session token and session key set
				// just above. The session key is the current time in milliseconds written as a
				// decimal string.
				String key = licenseChecker.createRequestToken();
				table.put(StringDecoder.decode(""), key);
				htmlFile = tileFile;
			} catch (MalformedURLException e1) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder
						.decode("")).append(getOriginUrl())
						.append(StringDecoder.decode(""))
						.append(e1.getMessage()).toString());
				// On a malformed origin URL, a fixed value fills the token placeholder so the page
				// can still be rendered.
				table.put(StringDecoder.decode(""),
						StringDecoder.decode(""));
				htmlFile = tileFile;
			}
		}
		try {
			// htmlFile is tileFile in every branch. A read failure here ends in a not-found
			// response, even though the file existed a moment earlier.
			htmlStr = FileUtils.readText(htmlFile);
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder
					.decode("")).append(tileFile)
					.append(StringDecoder
							.decode(""))
					.append(e.getMessage()).toString());
			sendNotFound();
			return;
		}
		String filteredHtml = FileUtils.replaceTokens(htmlStr, table,
				StringDecoder.decode(""));

		response.setHeader("",
				StringDecoder.decode(""));
		response.setContentType(StringDecoder
				.decode(""));
		response.setHeader(StringDecoder.decode(""),
				StringDecoder.decode(""));
		response.setHeader(StringDecoder
				.decode(""), "");
		try {
			ServletOutputStream out = response.getOutputStream();
			// getBytes() encodes with the platform default charset.
			out.write(filteredHtml.getBytes());
			out.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder
					.decode("")).append(e.getMessage())
					.toString());
		}
	}

	/**
	 * Always returns true, whichever branch runs.
	 */
	@Override
	public boolean process() {

		String btnOKPressed = request
				.getParameter(StringDecoder.decode(""));

		if (btnOKPressed != null
				&& btnOKPressed.equals(StringDecoder.decode(""))) {
			redirectTo(StringDecoder
					.decode(""));
		} else {
			serveCachedFile();
		}
		return true;
	}

	private void refreshFile(File tileFile) {
		try {
			// Null or empty text returns early, leaving any existing file untouched. An
			// ErrorCodeException is logged and swallowed, so the caller only sees whether the file
			// exists afterwards.
			String text = new com.velronia.http.client.HttpClient(4 * 1000).getText(StringDecoder.decode(""));
			if (text == null || text.isEmpty()) {
				return;
			} 
			FileUtils.writeText(tileFile, text);
		} catch (ErrorCodeException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder
					.decode("")).append(e.getMessage())
					.toString());
		}

	}

	private File getCacheFile() {
		File tileFile = new File(ServerConfig.getInstance()
				.getHomeDirectoryPath(), "");
		return tileFile;
	}

}
