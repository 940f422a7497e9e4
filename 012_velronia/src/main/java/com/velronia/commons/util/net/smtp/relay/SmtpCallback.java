package com.velronia.commons.util.net.smtp.relay;

import java.util.List;

/**
 * The application may implement the various methods to cause a
 * certain action.
 */
public interface SmtpCallback {
		public boolean authenticate(String userid, String password);
		public void reportError(String message);
		/**
		 * smartHosts is an untyped List; the registry stores SmartHost objects in its own list.
		 */
		public String sendMessage(String from, String to, String subject, List smartHosts, byte data[]);
		public String fetchAuthToken(String userid, String tokenId, String token);
}
