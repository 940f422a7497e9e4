package com.velronia.mail.convert;

import com.velronia.crypto.ErrorCodeException;

public interface ConnectionValidator {
    /**
     * Validates the connection configuration
      * 
     * @param pSmtpServer the String, SMTP server
     * @param pPort the String, the port
     * @param userName the String, username used for authentication
     * @param pPassword the String, the password
     * @param pEmailAddress the String, the email address or identifier
     * @param pUseSsl a boolean, true means SSL is required
     * @return a boolean, true means valid connection can be established using supplied configuration parameters
     * @throws ErrorCodeException
     */
    public boolean validateConnection(String pSmtpServer, String pPort, String userName, String pPassword, 
    		                           String pEmailAddress, boolean pUseSsl) throws ErrorCodeException;
}
