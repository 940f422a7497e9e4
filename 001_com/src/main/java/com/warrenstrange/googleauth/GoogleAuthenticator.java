package com.warrenstrange.googleauth;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Base64;

import unnamed.StringDecoder;

/**
 * The main driver for Google authenticator TOTP calculation and verification.
 */
public final class GoogleAuthenticator implements
		com.warrenstrange.googleauth.GoogleAuthenticator2 {
	/** The number of bytes in an integer. */
	private static final int INT_BYTES = 4;

	/** The maximum number of windows size for time based value validation. */
	private static final int MAX_WINDOW_SIZE = 80;

	/**
	 * The number of bytes required to store Initial Counter Value in case of
	 * HMAC based OTP calculation.
	 */
	private static final int COUNTER_BYTES = 8;

	/** The number of scratch codes generated with each key. */
	private static final int SCRATCH_CODE_COUNT = 5;

	/** The modulus applied to scratch codes. */
	public static final int CODE_MODULUS = (int) Math.pow(10, 8);

	/** Marks a scratch code that could not be used. */
	private static final int INVALID_CODE = -1;

	public static final String DEFAULT_EMPTY_VALUE = "";

	private static final String EMPTY_SUFFIX = "";



	
	



	/**
	 * The CredentialRepository implementation to make available basic fetch and
	 * store functionalities.
	 */
	private CredentialRepository credentialRepository;

	/**
	 * The Google Authenticator configuration.
	 */
	private final GoogleAuthenticatorConfig config;

	/**
	 * Generator of unforgeable random values to be used as initial secrets.
	 */
	private SecureRandomSource randomSource = new SecureRandomSource(
			getRandomProvider(), getRandomAlgorithm());

	public GoogleAuthenticator() {
		config = new GoogleAuthenticatorConfig();
	}

	public GoogleAuthenticator(GoogleAuthenticatorConfig config) {
		if (config == null) {
			throw new IllegalArgumentException(StringDecoder.decode(""));
		}

		this.config = config;
	}

	/**
	 * Tests whether a scratch code is at least a tenth of the code modulus,
	 * so that it has no leading zeros.
	 * 
	 * @param code
	 *            The code to test.
	 */
	boolean isCodeInRange(final int code) {
		return code >= CODE_MODULUS / 10;
	}

	


	private String getRandomAlgorithm() {
		return System.getProperty("", "");
	}

	private String getRandomProvider() {
		return System.getProperty("", "");
	}

	


	@Override
	public void setConfig(CredentialRepository config) {
		this.credentialRepository = config;
		initialized = true;
	}

	private boolean initialized;

	@Override
	public CredentialRepository getConfig() {
		if (!initialized) {
			initialized = true;

			Iterator<CredentialRepository> services = ServiceLoader
					.load(CredentialRepository.class).iterator();
			if (services.hasNext()) {
				credentialRepository = services.next();
			}
		}
		return credentialRepository;
	}

	private CredentialRepository requireCredentialRepository() {
		CredentialRepository config = getConfig();

		if (config == null) {
			final String error = String
					.format(StringDecoder.decode(""),
							com.warrenstrange.googleauth.CredentialRepository.class
									.getName());
			throw new UnsupportedOperationException(error);
		}

		return config;
	}

	@Override
	public GoogleAuthCredentials createKey(String userName) {
		if (userName == null) {
			throw new IllegalArgumentException(StringDecoder.decode(""));
		}

		final GoogleAuthCredentials credentials = generateKey();

		requireCredentialRepository().saveCredentials(userName,
				credentials.getSecretKey(), credentials.getValidationCode(),
				credentials.getScratchCodes());

		return credentials;
	}

	@Override
	public boolean authorizeUser(String userName, int verificationCode)
			throws GoogleAuthenticatorException {

		return authorizeAtTime(userName, verificationCode, new Date()
				.getTime());

	}

	@Override
	public boolean authorize(String secret, int verificationCode)
			throws GoogleAuthenticatorException {

		return authorizeUserAtTime(secret, verificationCode, new Date()
				.getTime());

	}

	@Override
	public boolean authorizeAtTime(String userName, int verificationCode,
			long time) throws GoogleAuthenticatorException {
		return authorizeUserAtTime(
				requireCredentialRepository().getSecretKey(userName),
				verificationCode, time);
	}

	@Override
	public boolean authorizeUserAtTime(String secret, int code, long time)
			throws GoogleAuthenticatorException {
		if (secret == null) {
			throw new IllegalArgumentException(StringDecoder.decode(""));
		}

		if (code <= 0 || code >= config.getKeyModulus()) {
			return false;
		}

		return checkWindow(secret, code, time, config.getWindowSize());
	}

	/**
	 * Checks if given code is in range.
	 * 
	 * @param secret
	 *            the account secret key value.
	 * @param code
	 *            the TOTP code for current time.
	 * @param time
	 *            the current timestamp value.
	 * @param window
	 *            the window size
	 */
	private boolean checkWindow(final String secret, final long code,
			final long time, final int window) {
		final byte[] decodedKey = decodeKey(secret);

		for (long i = -((window - 1) / 2); i <= window / 2; ++i) {
			final long hash = computeCode(decodedKey,
					toTimeWindow(time) + i);
			if (hash == code) {
				return true;
			}
		}

		return false;
	}

	/**
	 * It decodes given key into bytes taking into account the configured
	 * representation.
	 * 
	 * @param secret
	 *            the account secret key value.
	 * 
	 * @throws IllegalArgumentException
	 *             if key is base64 encoded and has non-alphabet characters
	 */
	private byte[] decodeKey(String secret) {
		switch (config.getKeyRepresentation()) {
		case BASE32:
			return new Base32().decode(secret);
		case BASE64:
			return new Base64().decode(secret);
		default:
			throw new IllegalArgumentException(StringDecoder.decode(""));
		}
	}

	@Override
	public int calculateCodeAtTime(String secret, long time) {
		return computeCode(decodeKey(requireCredentialRepository()
				.getSecretKey(secret)), toTimeWindow(time));
	}

	@Override
	public int generateCodeAtTime(String secret, long time) {
		return computeCode(decodeKey(secret), toTimeWindow(time));
	}

	@Override
	public int generateCurrentCode(String secret) {

		return generateCodeAtTime(secret, new Date().getTime());
	}

	@Override
	public int generateCode(String account) {
		return calculateCodeAtTime(account, new Date().getTime());
	}

	public static final String DEFAULT_KEY_PREFIX = "";

	private static final String PROPERTY_PREFIX = "";	

	// The logger.
	private static final Logger LOGGER = Logger
			.getLogger(GoogleAuthenticator.class.getName());

	/**
	 * Generates a new secret key along with its validation code and scratch
	 * codes.
	 *
	 * @return the generated credentials.
	 */
	@Override
	public final GoogleAuthCredentials generateKey() {
		// 10 bytes of secret key followed by the bytes of the scratch codes
		final byte[] buffer = new byte[10 + SCRATCH_CODE_COUNT
				* INT_BYTES];

		randomSource.nextBytes(buffer);

		final byte[] bufferRandomStart = Arrays.copyOf(buffer, 10);
		final String secretKey = encodeKey(bufferRandomStart);
		final int validationCode = computeCodeFromBytes(bufferRandomStart);
		final List<Integer> scratchCodes = generateScratchCodes(buffer);

		return new GoogleAuthCredentials(secretKey, validationCode, scratchCodes);
	}

	private  int 		extractCode(byte[] randomBuffer) {
		if (randomBuffer.length < INT_BYTES) {
			throw new IllegalArgumentException(
					String.format(
							StringDecoder.decode(""),
							randomBuffer.length));
		}

		int scratchCode = 0;
		for (int i = 0; i < INT_BYTES; ++i) {
			scratchCode = (scratchCode << 8) + (randomBuffer[i] & 0xff);
		}
		
		scratchCode = (scratchCode & 0x7FFFFFFF)% CODE_MODULUS;

		if (isCodeInRange(scratchCode)) {
			return scratchCode;
		} else {
			return INVALID_CODE;
		}
	}

	/**
	 * Generates a random scratch code.
	 */
	private int generateValidCode() {
		int code;

		do {
			final byte[] b = new byte[4];
			randomSource.nextBytes(b);

			code = extractCode(b);
		} while (code == INVALID_CODE);

		return code;
	}

	private List<Integer> generateScratchCodes(byte[] buffer) {
		final List<Integer> scratchCodes = new ArrayList<Integer>();
		while (scratchCodes.size() < SCRATCH_CODE_COUNT) {
			final byte[] scratchBuffer = Arrays.copyOfRange(buffer,
					10 + INT_BYTES * scratchCodes.size(),
					10 + (INT_BYTES * scratchCodes.size()) + INT_BYTES);

			final int scratchCode = extractCode(scratchBuffer);
			if (scratchCode != INVALID_CODE) {
				scratchCodes.add(scratchCode);
			} else {
				scratchCodes.add(generateValidCode());
			}
		}
		return scratchCodes;
	}

	private String encodeKey(final byte[] buffer) {
		switch (config.getKeyRepresentation()) {
		case BASE32:
			return new Base32().encodeToString(buffer);
		case BASE64:
			return new Base64().encodeToString(buffer);
		default:
			throw new IllegalArgumentException(StringDecoder.decode(""));
		}
	}

	/**
	 * Converts time of supplied current time.
	 *
	 * @param time
	 *            The current time in milliseconds.
	 * @return The current time mapped in a defined time span.
	 */
	private long toTimeWindow(final long time) {		
		return time / config.getTimeStepSizeMillis();
	}

	/**
	 * Calculates the verification code based on given initial buffer and
	 * initial counter value.
	 *
	 * @param key
	 *            the secret key
	 * @param tm
	 *            the initial counter value.
	 *
	 * @return calculated verification code for given secret key and counter
	 *         value.
	 */
	int computeCode(final byte[] key, final long tm) {		
		byte[] counterData = new byte[COUNTER_BYTES];

		// Write the counter as big endian bytes.
		long value = tm;
		for (int i = counterData.length; i-- > 0; value >>>= 8) {
			counterData[i] = (byte) value;
		}

				
		final SecretKeySpec macKey = new SecretKeySpec(key, config.getHmacHashFunction()					
				.toString()                                                                          
				);

		try {

			final Mac mac = Mac.getInstance(config.getHmacHashFunction()
					.toString());
			mac.init(macKey);

			final byte[] hash = mac.doFinal(counterData);

			// Select the 4 Rightmost bits.
			final int offset = hash[hash.length - 1] & 0xF;

			long truncatedHash = 0;
			for (int i = 0; i < INT_BYTES; ++i) {
				truncatedHash <<= 8;

				truncatedHash |= (hash[offset + i] & 0xFF);
			}

			truncatedHash &= 0x7FFFFFFF;
			truncatedHash %= config.getKeyModulus();

			return (int) truncatedHash;

		} catch (InvalidKeyException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw new GoogleAuthenticatorException(
					StringDecoder.decode(""));

		} catch (NoSuchAlgorithmException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw new GoogleAuthenticatorException(
					StringDecoder.decode(""));
		}
	}

	private int computeCodeFromBytes(byte[] key) {
		return computeCode(key, 0);
	}

}
