package com.velronia.syncrify.tfa;

import com.velronia.commons.tfa.TfaProvider;
import com.velronia.commons.util.logging.LoggingFW;
import com.warrenstrange.googleauth.GoogleAuthenticator;
import com.warrenstrange.googleauth.GoogleAuthenticatorConfig;
import com.warrenstrange.googleauth.GoogleAuthenticatorKey;
import com.warrenstrange.googleauth.GoogleAuthenticatorQRGenerator;
import com.warrenstrange.googleauth.HmacHashFunction;
import com.warrenstrange.googleauth.KeyRepresentation;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class GoogleTfaValidator implements TfaProvider {

	/**
	 * Custom configuration builder to override the default values
	 */
	private static class ConfigBuilder {

		private GoogleAuthenticatorConfig config;

		public ConfigBuilder() {
			config = new GoogleAuthenticatorConfig();
		}

		public ConfigBuilder setTimeStepSizeInMillis(long stepSizeInMillis) {
			if (stepSizeInMillis <= 0) {
				throw new IllegalArgumentException(StringDecoder.xorDecode(""));
			}
			config.timeStepSizeInMillis = stepSizeInMillis;
			return this;
		}

		public ConfigBuilder setHmacHashFunction(HmacHashFunction algo) {
			if (algo == null) {
				throw new IllegalArgumentException(StringDecoder.xorDecode(""));
			}
			config.hmacHashFunction = algo;
			return this;
		}

		public ConfigBuilder setCodeDigits(int codeDigits) {
			if (codeDigits <= 0) {
				throw new IllegalArgumentException(StringDecoder.xorDecode(""));
			}

			if (codeDigits < 6) {
				throw new IllegalArgumentException(StringDecoder.xorDecode(""));
			}

			if (codeDigits > 8) {
				throw new IllegalArgumentException(StringDecoder.xorDecode(""));
			}

			config.codeDigits = codeDigits;
			config.keyModulus = (int) Math.pow(10, codeDigits);
			return this;
		}

		public ConfigBuilder setKeyRepresentation(KeyRepresentation keyRepresentation) {
			if (keyRepresentation == null) {
				throw new IllegalArgumentException(StringDecoder.xorDecode(""));
			}

			config.keyRepresentation = keyRepresentation;
			return this;
		}

		public ConfigBuilder setWindowSize(int size) {
			if (size <= 0) {
				throw new IllegalArgumentException(StringDecoder.xorDecode(""));
			}
			config.windowSize = size;
			return this;
		}

		public GoogleAuthenticatorConfig build() {
			return config;
		}
	}

	@Override
	public TFAValidatorResults validate(HttpServletRequest request, String username, String storedKey, String code) {

		try {
			// Check if command line over-ride to skip two factor authentication
			if (System.getProperty(StringDecoder.xorDecode("")) != null && System.getProperty(StringDecoder.xorDecode("")).equals(StringDecoder.xorDecode("")) && code.equals(StringDecoder.xorDecode("")))
				return TfaProvider.TFAValidatorResults.pass;

			// Verify the code
			ConfigBuilder configBuilder = new GoogleTfaValidator.ConfigBuilder().setTimeStepSizeInMillis(TimeUnit.SECONDS.toMillis(30)).setWindowSize(5);
			GoogleAuthenticator gAuth = new GoogleAuthenticator(configBuilder.build());
			if (gAuth.e(storedKey, Integer.parseInt(code)))
				return TfaProvider.TFAValidatorResults.pass;
			else
				return TfaProvider.TFAValidatorResults.fail;

		} catch (Throwable t) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode("")).append(username).append(StringDecoder.xorDecode("")).append(t.getMessage()).toString());
		}
		return TfaProvider.TFAValidatorResults.error;

	}

	@Override
	public String createKey(String randomString) {
		return null;
	}

	@Override
	public void storeKey(HttpServletRequest request, String username, String key) {
	}

	/**
	 * Creates a secret key and appends the URL for the key to urlForQrCode,
	 * if one is given
	 * 
	 * @return the secret key
	 */
	public String createSecretKey(HttpServletRequest request, String username, StringBuffer urlForQrCode) {

		ConfigBuilder configBuilder = new GoogleTfaValidator.ConfigBuilder().setKeyRepresentation(KeyRepresentation.BASE32);
		GoogleAuthenticator gAuth = new GoogleAuthenticator(configBuilder.build());
		GoogleAuthenticatorKey credentials = gAuth.createCredentials();
		String storedKey = credentials.getKey();

		// Create URL for QR code
		String issuer = getConfiguredIssuer();
		String url = GoogleAuthenticatorQRGenerator.e(issuer, username, credentials);

		if (urlForQrCode != null)
			urlForQrCode.append(url);

		return storedKey;
	}

	/**
	 * Returns the QR code URL for the given user and key
	 */
	public static String computeCode(String username, String key) {
		GoogleAuthenticatorKey credentials = new GoogleAuthenticatorKey(key, 0, new ArrayList<>());
		String issuer = getConfiguredIssuer();
		String url = GoogleAuthenticatorQRGenerator.e(issuer, username, credentials);
		return url;
	}

	/**
	 * If command line option for issuer name is specified, return that.
	 * Otherwise return an empty string.
	 * 
	 * @return issuer string
	 */
	public static String getConfiguredIssuer() {
		// Check if command line over-ride is present for the issuer name
		String issuer = System.getProperty(StringDecoder.xorDecode(""));
		if (issuer != null)
			return issuer;
		else
			return "";
	}

}
