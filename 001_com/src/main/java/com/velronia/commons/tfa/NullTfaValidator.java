package com.velronia.commons.tfa;

import javax.servlet.http.HttpServletRequest;

/**
 * TFA validator that does nothing.
 */
public class NullTfaValidator implements TfaValidator
{

	/* 
	 * Does nothing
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

	/* 
	 * Always return null
	 * @see com.velronia.commons.tfa.TfaValidator#getSecret(java.lang.String)
	 */
	@Override
	public String getSecret(String username)
	{
		return null;
	}

}
