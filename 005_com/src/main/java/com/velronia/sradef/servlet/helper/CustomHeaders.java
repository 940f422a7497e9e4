/*
 * Reads extra HTTP response headers from a file in the config folder, one name-value pair per
 * line, and adds them to every response passed to addHeaders. The list is loaded once on
 * construction and reloaded whenever the file's modification time passes the last load time.
 */
package com.velronia.sradef.servlet.helper;

import com.velronia.commons.net.httpclient.NameValuePair;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class CustomHeaders {

	private List<NameValuePair> headers;
	private static CustomHeaders instance = null;
	/**
	 * Starts at 0 so that, if the first read fails, any existing file counts as newer and the next
	 * addHeaders retries.
	 */
	private long lastLoaded = 0;

	public static CustomHeaders getInstance() {
		if (instance == null) {
			instance = new CustomHeaders();
		}
		return instance;
	}

	private CustomHeaders() {
		super();
		headers = new ArrayList<NameValuePair>();
		loadHeaders();
	}

	private File getConfigFile() {
		return new File(StaticConfig.getInstance().getConfigFolder(), unnamed.F.c(""));
	}

	private void loadHeaders() {
		File configFile = getConfigFile();
		if (configFile.exists()) {
			try {
				List<String> contents = CommonUtil.readLines(configFile);
				for (String line: contents) {
					if (line == null) {
						continue;
					}
					// Blank lines and comment-marker lines are skipped; lines that fail to parse
					// are dropped without a log entry.
					if (line.isEmpty()) {
						continue;
					}
					if (line.trim().startsWith(unnamed.F.c(""))) {
						continue;
					}
					NameValuePair nvp = new NameValuePair();
					if (nvp.parse(line, unnamed.F.c(""))) {
						headers.add(nvp);
					}
				}
				// Set only after a full read, so an IOException keeps the old time and forces
				// another attempt.
				lastLoaded = System.currentTimeMillis();
			} catch (IOException e) {
				LoggingFW.log(40000, this, new StringBuilder(unnamed.F.c("")).append(e.getMessage()).toString());
			}
		}
	}

	public void addHeaders(HttpServletResponse response) {
		// Reload the headers when the file has changed since the last load
		File configFile = getConfigFile();
		if (configFile.exists() && configFile.lastModified() > lastLoaded) {
			// loadHeaders only appends, so without clearing, every reload would duplicate the
			// headers.
			headers.clear();
			loadHeaders();
		}
		// Add headers defined in the config file
		for (NameValuePair header : headers) {
			// addHeader rather than setHeader, so a repeated name yields several header values.
			response.addHeader(header.getName(), header.getValue());
		}
	}
}
