/*
 * Logs in by normalizing the server URL, finding its auth token in TokenRegistry and passing the
 * token's owner, host and path, the license id and the caller's arguments to
 * FileUploader.uploadToServers. A missing token, or one that is not read-only, ends early with
 * false.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUploader;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.Validatable;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.AuthToken;
import com.velronia.syncrify.util.LicenseProperties;

import java.net.MalformedURLException;

import unnamed.StringDecoder;

public class LoginHandler {

	public boolean login(String server, String user, String className, String userName, boolean overwrite) {

		// Create a proper URL
		try {
			server = FileUtil.normalizeUrl(server);
		} catch (MalformedURLException e) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
		}

		FileUploader fileUploader = new FileUploader();

		// Find appropriate authkey
		AuthToken token = TokenRegistry.getInstance().findToken(server);
		if (token == null) {
			LoggingFW.log(30000, this,
					StringDecoder.decode(""));
			return false;
		}
		if (!token.isReadOnly()) {
			LoggingFW.log(20000, this,
					StringDecoder.decode(""));
			return false;
		}
		
		// It is final so the anonymous Validatable below can return it.
		final boolean warn;
		CommandLine commandLine = new CommandLine(token.getHost(), "");
		// Warn only when the token timestamp is in the future, the host splits into exactly six
		// tokens and the fourth token parses as a positive number.
		if (token.getTimestamp() > System.currentTimeMillis() &&
			commandLine.getTokenCount() == 6	&&
			FileUtil.parseInt(commandLine.getToken(3), 232) > 0) { 
			warn = true;
			LoggingFW.log(20000, this,
					StringDecoder.decode(""));
		} else
			warn = false;
			
		String path = token.getPath();
		String licenseId = LicenseProperties.getInstance().getValueOr(StringDecoder.decode(""));
		int ret = fileUploader.uploadToServers(1, token.getOwnerName(), token.getHost(), path, licenseId, user, className, userName, overwrite, 
			new Validatable() {
				@Override
				public boolean isValid() {
					return warn;
				}
			}	
			,null
		);
		
		if (ret == 1 || ret == 2)
			return true;
		return false;
	}

}
