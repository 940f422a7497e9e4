package com.velronia.sradef.session;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * RequestTracker forwards details of selected requests to a tracking URL.
 * The URL is looked up, by the value of a request header, in a properties
 * file from the configuration folder, and the call is made on a background
 * thread.
 */
public class RequestTracker {

	private static final String EMPTY = "";


	private Properties properties;

	private void loadProperties() {
		File file = null;
		if (!(file = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.d("")) ).exists()) { return; }
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			this.properties = new Properties();
			this.properties.load(in);
			in.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.d("")).append(file).append(StringDecoder.d("")).append(e.getMessage()).toString());
		}
	}

	/**
	 * Loads the tracking properties from the configuration folder.
	 */
	private RequestTracker() {
		loadProperties();
	}

	private static RequestTracker instance = null;

	/**
	 * Returns the shared instance, creating it on first use.
	 * @return RequestTracker
	 */
	public static RequestTracker getInstance() {
		if (instance == null) {
			instance = new RequestTracker();
		}
		return instance;
	}


	public void trackRequest(HttpServletRequest req) {
		String visitorId = null;
		if ( ( visitorId = req.getParameter(StringDecoder.d("")) ) != null) {
			req.getSession().setAttribute(EMPTY,  visitorId);
		}
		if (visitorId == null || visitorId.isEmpty()) {
			visitorId = (String) req.getSession().getAttribute(EMPTY);
		}

		if( visitorId != null && !visitorId.isEmpty() ) {
			if( !FileUtil.isValidIdentifier(visitorId) ) {
				return ;
			}
		}else {
			return ;
		}

		String segmentId = null;
		if ( (segmentId = req.getHeader(StringDecoder.d("")) ) == null) {
			return ;
		}

		// Without the properties file there is nothing to track
		String value = null;
		if ( this.properties == null || (value = this.properties.getProperty(segmentId.toLowerCase()) ) == null ) {
			return ;
		}

		String servletPath = req.getServletPath().toLowerCase();

		boolean ops = servletPath.endsWith(StringDecoder.d("")) || servletPath.endsWith(StringDecoder.d("")) ||
				servletPath.endsWith(StringDecoder.d("")) || servletPath.endsWith(StringDecoder.d("")) ;
		if( !ops ) {
			return ;
		}

		Map<String, String> params  = new HashMap<String, String>();
		params.put(StringDecoder.d(""), visitorId );
		params.put(StringDecoder.d(""), segmentId.toLowerCase() );
		params.put("", req.getServletPath() );
		params.put(StringDecoder.d(""), req.getHeader(StringDecoder.d("")) == null ? EMPTY : req.getHeader(StringDecoder.d("")) );
		params.put("", ClientIpResolver.getClientIp(req) );

		final String lValue = value;
		final Map<String, String> lParams = params;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					HttpClient client = new HttpClient();
					client.postForm(lValue, lParams);
				} catch (IOException e) {
					LoggingFW.log(30000, this, new StringBuilder(StringDecoder.d("")).append(e.getMessage()).toString());
				}
			}
		};
		Thread t = new Thread( r );
		t.start();
	}

}
