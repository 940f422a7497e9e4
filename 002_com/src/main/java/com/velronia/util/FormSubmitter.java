/*
 * Builds a map of form fields and sends it through HttpClient to a URL rebuilt from the given
 * URL's scheme, host and optional port. The fields include a session id, a timestamp, server,
 * user, password, title, flags, attachments encoded by Base64Files and the Base64-encoded extra
 * text. A cookie set beforehand is reused for every submission; otherwise each call sends a
 * freshly generated id. Errors are logged and reported through the returned string instead of
 * thrown.
 */
package com.velronia.util;

import com.velronia.http.HttpClient;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

/**
 * Posts form fields with optional Base64-encoded attachments and an optional session cookie.
 * <p>
 * The request is sent to the scheme, host and port of the given URL using {@link HttpClient}. A provided session cookie is
 * reused across submissions.
 * </p>
 * <p>
 * This class is not thread-safe.
 * </p>
 */
public class FormSubmitter
{
	/**
	 * Null until setSessionCookie is called; while null, each submission uses
	 * FileUtils.generateSessionId.
	 */
	String sessionCookie = null;

	public void setSessionCookie(final String _cookie)
	{
		sessionCookie = _cookie;
	}

	/**
	 * Submit the request
	 * 
	 * @return The response
	 */
	public String submitForm(final String _url, final String _server, final String _userName, final String _password, final String _titleText, final String _extraText, final boolean _sendDate, final boolean _compress,
					final List<File> _attachments)
	{
		URL urlReq;
		String urlNew;
		try
		{
			urlReq = new URL(_url);
			// Path and query of _url are dropped; only protocol, host and any explicit port carry
			// over, followed by a constant suffix.
			urlNew = urlReq.getProtocol() + StringDecoder.decode("") + urlReq.getHost();
			// getPort returns -1 when the URL names no port, so the port part is added only for an
			// explicit one.
			if (urlReq.getPort() > 0)
			{
				urlNew += StringDecoder.decode("") + urlReq.getPort();
			}
			urlNew += StringDecoder.decode("");
		}
		catch (MalformedURLException e)
		{
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			// A malformed URL yields an empty string without any request being sent.
			return "";
		}
		HttpClient http = new HttpClient();

		Map<String, String> map = new HashMap<String, String>();
		map.put(StringDecoder.decode(""), (sessionCookie == null ? FileUtils.generateSessionId() : sessionCookie));
		map.put("", "" + System.currentTimeMillis());
		map.put(StringDecoder.decode(""), _server);
		map.put(StringDecoder.decode(""), _userName);
		map.put("", _password);
		map.put(StringDecoder.decode(""), _titleText);
		map.put(StringDecoder.decode(""), StringDecoder.decode(""));

		if (_compress)
		{
			map.put(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		// Set the attachments
		if (_attachments != null && _attachments.size() > 0)
		{
			// The count is sent together with one data field and one name field per attachment,
			// each key suffixed with its index from 0 to size-1.
			map.put(StringDecoder.decode(""), "" + _attachments.size());
			for (int i = 0; i < _attachments.size(); i++)
			{
				map.put(StringDecoder.decode("") + i, Base64Files.encodeFileToString(_attachments.get(i)));
				map.put(StringDecoder.decode("") + i, _attachments.get(i).getName());
			}
		}

		// _extraText must not be null. getBytes uses the platform default charset, so the encoded
		// bytes depend on it.
		String base64 = new String(Base64Files.encodeBase64(_extraText.getBytes()));
		map.put(StringDecoder.decode(""), base64);

		map.put(StringDecoder.decode(""), "" + _sendDate);

		map.put(StringDecoder.decode(""), StringDecoder.decode(""));
		String response;
		try
		{
			response = http.fetchTextWithEncoding(urlNew, map, "", 60000);
		}
		catch (IOException e)
		{
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + _userName + StringDecoder.decode("") + _titleText);
			return StringDecoder.decode("");
		}
		return response;
	}

	public String submitForm(final String _url, final String _server, final String _userName, final String _password, final String _titleText, final String _extraText, final boolean _sendDate)
	{
		// Shorthand with compression off and no attachments.
		return submitForm(_url, _server, _userName, _password, _titleText, _extraText, _sendDate, false, null);
	}

}
