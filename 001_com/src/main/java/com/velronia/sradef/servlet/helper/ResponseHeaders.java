package com.velronia.sradef.servlet.helper;

import com.velronia.commons.net.httpclient.NameValuePair;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * Loads and applies response headers defined in the external header configuration file.
 */
public class ResponseHeaders {

	private List<NameValuePair> headers;
	private long lastLoadTime;

	private static ResponseHeaders instance = null;

	/**
	 * Load header entries from the configuration file.
	 */
	private void loadHeaders() {
		File file = getHeaderFile();
		if (file.exists()) {
			List<String> lines;
			try {
				lines = FileUtil.readLines(file);
				for (String line : lines) {
					if (line != null) {
						if (line.isEmpty()) {
							continue;
						} else if (line.trim().startsWith(StringDecoder.decode(""))) {
							continue;
						}
						NameValuePair nvp = new NameValuePair();
						if (nvp.parse(line, StringDecoder.decode(""))) {
							headers.add(nvp);
						}
					}
				}
				lastLoadTime = System.currentTimeMillis();
			} catch (IOException e) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			}
		}
	}

	/**
	 * Apply configured headers to the provided response, reloading them if the file changed.
	 * @param resp Response to update.
	 */
	public void applyHeaders(HttpServletResponse resp) {
		File file = getHeaderFile();
		if (file.exists() && file.lastModified() > lastLoadTime) {
			headers.clear();
			loadHeaders();
		}
		for (NameValuePair nvp : headers) {
			resp.addHeader(nvp.getName(), nvp.getValue());
		}
	}

	private File getHeaderFile() {
		return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
	}

	/**
	 * Get the singleton instance.
	 * @return Singleton instance.
	 */
	public static ResponseHeaders getInstance() {
		if (instance == null)
			instance = new ResponseHeaders();
		return instance;
	}

	private ResponseHeaders() {
		headers = new ArrayList<NameValuePair>();
		loadHeaders();
	}

}
