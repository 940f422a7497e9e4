package com.velronia.syncrify.tfa;

import com.velronia.commons.tfa.TFAHandler;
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

public class GoogleAuthenticatorTfa implements TFAHandler{

	private static class ConfigBuilder {
		
	    private GoogleAuthenticatorConfig config;
	    
	    private ConfigBuilder() {
	        this.config = new GoogleAuthenticatorConfig();
	    }

	    public GoogleAuthenticatorConfig build() {
	        return this.config;
	    }
	    
	    /**
	     * Sets which HMAC hash function to use when generating the key value.
	     *  
	     * @param value The {@link HmacHashFunction} to use within {@link GoogleAuthenticator}.
	     * 
	     * @return The current instance of {@link ConfigBuilder}.
	     */
	    public ConfigBuilder setHmacHashFunction(final HmacHashFunction value) {
	        if (value == null) {
	            throw new IllegalArgumentException(StringDecoder.decode(""));
	        }
	        
	        this.config.hmacHashFunction = value;
	        
	        return this;
	    }
	    
	    /** 
	     * Sets the TOTP interval in milliseconds. Must be positive.
	     * 
	     * @param value The TOTP interval in milliseconds.
	     * 
	     * @return The current instance of {@link ConfigBuilder}.
	     */
	    public ConfigBuilder setTimeStepSizeInMillis(final long value) {
	        if (value <= 0) {
	            throw new IllegalArgumentException(StringDecoder.decode(""));
	        }
	        
	        this.config.timeStepSizeInMillis = value;
	        
	        return this;
	    }
	    
	    /**
	     * Sets the number of OTP digits to generate, which must be between 6 and 8.
	     * The key modulus is set to 10 raised to that number.
	     * 
	     * @param value The number of OTP digits to generate.
	     * 
	     * @return The current instance of {@link ConfigBuilder}.
	     */
	    public ConfigBuilder setCodeDigits(final int value) {
	        if (value <= 0) {
	            throw new IllegalArgumentException(StringDecoder.decode(""));
	        }
	        
	        if (value < 6) {
	            throw new IllegalArgumentException(StringDecoder.decode(""));
	        }
	        
	        if (value > 8) {
	            throw new IllegalArgumentException(StringDecoder.decode(""));
	        }
	        
	        this.config.codeDigits = value;
	        this.config.keyModulus = (int)Math.pow(10, value);
	        
	        return this;
	    }
	    
	    /**
	     * Sets the number of verification code windows to validate against. Must be positive.
	     * 
	     * @param value The number of windows/intervals to check against.
	     * 
	     * @return The current instance of {@link ConfigBuilder}.
	     */
	    public ConfigBuilder setWindowSize(final int value) {
	        if (value <= 0) {
	            throw new IllegalArgumentException(StringDecoder.decode(""));
	        }
	        
	        this.config.windowSize = value;
	        
	        return this;
	    }
	    
	    /**
	     * Sets the key representation used with Google Authenticator.
	     * 
	     * @param value The {@link KeyRepresentation} to use within {@link GoogleAuthenticator}.
	     * 
	     * @return The current instance of {@link ConfigBuilder}.
	     */
	    public ConfigBuilder setKeyRepresentation(final KeyRepresentation value) {
	        if (value == null) {
	            throw new IllegalArgumentException(StringDecoder.decode(""));
	        }
	        
	        this.config.keyRepresentation = value;
	        
	        return this;
	    }	    
	}

	public GoogleAuthenticatorTfa(){}
	
	public String createSecret(HttpServletRequest httpRequest, String userId, StringBuffer b64Barcode) {
		
		// Create configuration
	    ConfigBuilder configBuilder = new ConfigBuilder()
	    		.setKeyRepresentation(KeyRepresentation.BASE32);
	    GoogleAuthenticatorConfig configuration = configBuilder.build();

	    GoogleAuthenticator googleAuthenticator = new GoogleAuthenticator(configuration);
	    final GoogleAuthenticatorKey credentials = googleAuthenticator.createCredentials();
	    
	    String secret = credentials.getKey();
	    String qrData = GoogleAuthenticatorQRGenerator.L(getIssuer(), userId, credentials);
	    
	    if (b64Barcode != null){	    	
	    	b64Barcode.append(qrData);
	    }
	    return secret;
	}
	
	/**
	 * No code needs to be sent for this handler
	 */
	@Override
	public void sendCode(HttpServletRequest httpRequest, String userId, String serviceText) {}

	@Override
	public TFAValidatorResults validateCode(HttpServletRequest httpRequest, String userId, String secret, String code) {
		try{
			if(System.getProperty(StringDecoder.decode("")) != null
					&& System.getProperty(StringDecoder.decode("")).equals(StringDecoder.decode(""))
					&& code.equals(StringDecoder.decode(""))){
				return TFAValidatorResults.pass;
			}
			
			ConfigBuilder configBuilder = new ConfigBuilder()
					.setTimeStepSizeInMillis(TimeUnit.SECONDS.toMillis(30))
					.setWindowSize(5);			
			GoogleAuthenticatorConfig configuration = configBuilder.build();
			if (new GoogleAuthenticator(configuration).authorize(secret, Integer.parseInt(code))){
				return TFAValidatorResults.pass;
			}else{
				return TFAValidatorResults.fail;
			}	
		}
		catch(Throwable e){
			// Log error so it can be investigated
			LoggingFW.log(40000, this, StringDecoder.decode("") + userId + StringDecoder.decode("") + e.getMessage());
		}
		return TFAValidatorResults.error;
	}
	
	@Override
	public String getPromptText(String locale) {
		return null;
	}

	public static String generateCode(String user, String secret){
		GoogleAuthenticatorKey credentials = new GoogleAuthenticatorKey(secret, 0, new ArrayList<>()); 
		return GoogleAuthenticatorQRGenerator.L(getIssuer(), user, credentials);
	}
	
	public static String getIssuer() {
		String issuer = System.getProperty(StringDecoder.decode(""));
		if (issuer!=null){
			return issuer;
		}
		return "";
	}
}
