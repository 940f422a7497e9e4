/*
 * Two-factor handler with no behaviour. Sending is a no-op, and validation and prompt text both
 * return null.
 */
package com.velronia.commons.tfa;

import javax.servlet.http.HttpServletRequest;

public class NullTFAHandler implements TFAHandler
{
    @Override
    public void sendCode(HttpServletRequest request, String userId, String tfaData) {
        return ;
    }

    @Override
    public TFAValidatorResults validateCode( HttpServletRequest request, String userId, String tfaData, String userCode )
    {
        // Callers must handle null here. TFAManager.validateCode treats it as a failed check.
        return null;
    }

    @Override
    public String getPromptText( String tfaData )
    {
        return null;
    }

}
