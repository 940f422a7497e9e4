/*
 * Registers an account on a backup server using credentials already stored for that server. The
 * host URL is normalized and used to look up a ServerToken in TokenStore. The token's user name,
 * token value and server URL go to UploadClient.uploadForEach together with the supplied email,
 * name, password and validate-only flag. A missing or inactive token ends the call with false
 * before any upload is attempted.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.UploadClient;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.Readiness;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.util.ServerToken;
import com.velronia.syncrify.util.AppSettings;

import java.net.MalformedURLException;

import unnamed.StringDecoder;

public class AccountRegistrar {

	public boolean registerAccount(String host, String emailAddress, String name, String password, boolean validateOnly) {
		try {
			// If normalization throws, the failure is logged and the unnormalized host string is
			// still used for the token lookup.
			host = CommonUtil.normalizeUrl(host);
		} catch (MalformedURLException e) {
			LoggingFW.log(30000, this,  StringDecoder.xorDecode("") + e.getMessage());
		}

		UploadClient uc = new UploadClient();
		ServerToken token = TokenStore.getStore().findToken(host);
		if (token == null) {
			LoggingFW.log(30000, this, StringDecoder.xorDecode(""));
			return false;
		}
		if (!token.getActive()) {
			LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
			return false;
		}
		TokenHolder df = new TokenHolder(token.getUserName(), "");
		// True only when the token timestamp lies in the future, the TokenHolder built from the
		// user name reports exactly six tokens, and token 3 compares greater than 232.
		final boolean subscriptionExpired = token.getTimestamp() > System.currentTimeMillis()
				&& df.getTokenCount() == 6
				&& CommonUtil.compareNumbers(df.getTokenAt(3), 232) > 0;

		if (subscriptionExpired) {
			LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
		}

		// The Readiness callback captures the final flag, so the upload client reads the same
		// value that was computed and logged above.
		int result = uc.uploadForEach(1, token.getToken(), token.getUserName(), token.getServerUrl(), AppSettings.getInstance().getPropertyWithFallback(StringDecoder.xorDecode("")), emailAddress, name, password, validateOnly, new Readiness() {
			@Override
			public boolean isReady() {
				return subscriptionExpired;
			}
		}, null);

		// Result codes 1 and 2 both count as success; any other value, including 0 or negatives,
		// returns false.
		if (result == 1 || result == 2) {
			return true;
		}
		return false;
	}

}
