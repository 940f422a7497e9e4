/*
 * Verifies time-based one-time codes for a user and creates the Base32 keys and otpauth URLs used
 * to enrol an authenticator app, using the googleauth library. The nested builder wraps the
 * library's config builder and rejects out-of-range settings before any config is built.
 * validateCode builds a new authenticator on each call, with 30-second steps and a window of 5
 * steps, and maps the outcome to pass, fail or error. createSecretKey and computeCode both take
 * the issuer from getConfiguredIssuer and pass it to the same URL generator.
 */
package com.velronia.syncrify.tfa;

import com.velronia.commons.tfa.TFAHandler;
import com.velronia.commons.util.logging.LoggingFW;
import com.warrenstrange.googleauth.GoogleAuthenticator;
import com.warrenstrange.googleauth.GoogleAuthenticatorConfig;
import com.warrenstrange.googleauth.GoogleAuthenticatorKey;
import com.warrenstrange.googleauth.GoogleAuthenticatorQRGenerator;
import com.warrenstrange.googleauth.HmacHashFunction;
import com.warrenstrange.googleauth.KeyRepresentation;

import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class GoogleTfaValidator implements TFAHandler {

	/**
	 * Custom configuration builder to override the default values
	 */
	private static class ConfigBuilder {

		/**
		 * Each setter fills in this library builder and build() turns it into a config, so every
		 * setter must be called before build().
		 */
		private GoogleAuthenticatorConfig.GoogleAuthenticatorConfigBuilder config;

		public ConfigBuilder() {
			config = new GoogleAuthenticatorConfig.GoogleAuthenticatorConfigBuilder();
		}

		public ConfigBuilder setTimeStepSizeInMillis(long stepSizeInMillis) {
			if (stepSizeInMillis <= 0) {
				throw new IllegalArgumentException(StringDecoder.xorDecode(""));
			}
			config.setTimeStepSizeInMillis(stepSizeInMillis);
			return this;
		}

		public ConfigBuilder setHmacHashFunction(HmacHashFunction algo) {
			if (algo == null) {
				throw new IllegalArgumentException(StringDecoder.xorDecode(""));
			}
			config.setHmacHashFunction(algo);
			return this;
		}

		/**
		 * Accepts only 6 to 8 digits. For example, 4 fails the second check and 9 fails the third.
		 * A rejected value leaves the config unchanged, because the exception is thrown before the
		 * set.
		 */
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

			config.setCodeDigits(codeDigits);
			return this;
		}

		public ConfigBuilder setKeyRepresentation(KeyRepresentation keyRepresentation) {
			if (keyRepresentation == null) {
				throw new IllegalArgumentException(StringDecoder.xorDecode(""));
			}

			config.setKeyRepresentation(keyRepresentation);
			return this;
		}

		public ConfigBuilder setWindowSize(int size) {
			if (size <= 0) {
				throw new IllegalArgumentException(StringDecoder.xorDecode(""));
			}
			config.setWindowSize(size);
			return this;
		}

		public GoogleAuthenticatorConfig build() {
			return config.build();
		}
	}

	@Override
	public TFAValidatorResults validateCode(HttpServletRequest request, String username, String storedKey, String code) {

		// The override returns pass only when the system property is present, equals the expected
		// value, and the code equals a fixed value. Otherwise verification goes ahead. Any
		// throwable in this block, such as the NumberFormatException that parseInt throws for a
		// null or non-numeric code, ends in the error result rather than fail.
		try {
			// Check if command line over-ride to skip two factor authentication
			if (System.getProperty(StringDecoder.xorDecode("")) != null && System.getProperty(StringDecoder.xorDecode("")).equals(StringDecoder.xorDecode("")) && code.equals(StringDecoder.xorDecode("")))
				return TFAHandler.TFAValidatorResults.pass;

			// Verify the code
			ConfigBuilder configBuilder = new GoogleTfaValidator.ConfigBuilder().setTimeStepSizeInMillis(TimeUnit.SECONDS.toMillis(30)).setWindowSize(5);
			GoogleAuthenticator gAuth = new GoogleAuthenticator(configBuilder.build());
			// parseInt drops leading zeros, so a code entered as 012345 is checked as the integer
			// 12345 against the codes derived from the stored key within the window.
			if (gAuth.authorize(storedKey, Integer.parseInt(code)))
				return TFAHandler.TFAValidatorResults.pass;
			else
				return TFAHandler.TFAValidatorResults.fail;

		} catch (Throwable t) {
			// The username and the exception message go to the log, and control falls through to
			// return error.
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode("")).append(username).append(StringDecoder.xorDecode("")).append(t.getMessage()).toString());
		}
		return TFAHandler.TFAValidatorResults.error;

	}

	@Override
	public String getPromptText(String randomString) {
		return null;
	}

	@Override
	public void sendCode(HttpServletRequest request, String username, String key) {
	}

	/**
	 * Creates a secret key and appends the URL for the key to urlForQrCode,
	 * if one is given
	 * 
	 * @return the secret key
	 */
	public String createSecretKey(HttpServletRequest request, String username, StringBuffer urlForQrCode) {

		// The key is generated in Base32 representation, and getKey below returns that encoded
		// string.
		ConfigBuilder configBuilder = new GoogleTfaValidator.ConfigBuilder().setKeyRepresentation(KeyRepresentation.BASE32);
		GoogleAuthenticator gAuth = new GoogleAuthenticator(configBuilder.build());
		GoogleAuthenticatorKey credentials = gAuth.createCredentials();
		String storedKey = credentials.getKey();

		// Create URL for QR code
		String issuer = getConfiguredIssuer();
		String url = GoogleAuthenticatorQRGenerator.getOtpAuthURL(issuer, username, credentials);

		// A null buffer skips only the URL. The key is still created and returned.
		if (urlForQrCode != null)
			urlForQrCode.append(url);

		return storedKey;
	}

	/**
	 * Returns the QR code URL for the given user and key
	 */
	public static String computeCode(String username, String key) {
		// Rebuilds credentials from a key that already exists and returns the otpauth URL, not a
		// one-time code, so the same enrolment link can be produced again.
		GoogleAuthenticatorKey credentials = new GoogleAuthenticatorKey.Builder(key).build();
		String issuer = getConfiguredIssuer();
		String url = GoogleAuthenticatorQRGenerator.getOtpAuthURL(issuer, username, credentials);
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
		// When the property is absent, the URL is built with an empty issuer.
		if (issuer != null)
			return issuer;
		else
			return "";
	}

}
