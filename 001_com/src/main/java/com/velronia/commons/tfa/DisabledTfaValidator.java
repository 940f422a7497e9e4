package com.velronia.commons.tfa;

import javax.servlet.http.HttpServletRequest;

/**
 * Meaning, feature is disabled.
 */
public class DisabledTfaValidator implements TfaValidator
{

	/* 
	 * Always return null
	 * @see com.velronia.commons.tfa.TfaValidator#getSecret(java.lang.String)
	 */
	@Override
	public String getSecret(String username)
	{
		return null;
	}

	/* 
	 * Do nothing
	 * @see com.velronia.commons.tfa.TfaValidator#sendCode(javax.servlet.http.HttpServletRequest, java.lang.String, java.lang.String)
	 */
	@Override
	public void sendCode(HttpServletRequest request, String username, String tfaData)
	{
	}

	/* 
	 * Always return null
	 * @see com.velronia.commons.tfa.TfaValidator#validate(javax.servlet.http.HttpServletRequest, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public TFAValidatorResults validate(HttpServletRequest request, String username, String tfaData, String code)
	{
		return null;
	}

}
