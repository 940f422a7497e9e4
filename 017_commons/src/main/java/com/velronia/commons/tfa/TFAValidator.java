package com.velronia.commons.tfa;

import javax.servlet.http.HttpServletRequest;

/** Interface to use for the various Two Factor Authentication methods. 
 * This interface needs to be implemented for each way in which 2-factor auth codes can be 
 * sent to the user.  
 */
public interface TFAValidator 
{
	public enum TFAValidatorResults {fail, pass, error, missing};
	
	/** Generates a 2 factor authentication code and delivers it to the user
	 * @param request servlet request
	 * @param uid user id
	 * @param tfaData data associated with this user's 2 factor authentication
	 */
	public void generateCode(HttpServletRequest request, String uid, String tfaData);
	
	/**
	 * @return Return email address to send the OTP for mandatory 2FA. NULL to use default.
	 */
	public String getEmailAddressForMandatory2FA(String uid);
	
	/**
	 * @return one of the {@link TFAValidatorResults} values 
	 */
	public TFAValidatorResults validateTFA(HttpServletRequest request, String uid, String tfaData, String tfaCode);
}
