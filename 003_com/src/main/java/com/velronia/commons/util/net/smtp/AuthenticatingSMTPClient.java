package com.velronia.commons.util.net.smtp;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * This is just one of a class that extends {@link SMTPClient}. Refer to
 * {@link SMTPClient#handleVerbsBeforeMailFrom(StringBuffer)}.
 * <p>
 * It supports the authentication methods XOAUTH2, LOGIN, PLAIN and CRAM-MD5.
 */
public final class AuthenticatingSMTPClient extends SMTPClient {

    /**
     * This class identifies various authentication protocol methods. Use
     * mechanismName() method to get the string representation of an
     * auth method as it is sent to the server.
     */
    public enum AUTH_METHOD {
    	
        /**
         * mechanismName maps each constant to the name sent after AUTH, so the constant names
         * themselves never reach the server.
         */
        PLAIN, CRAM_MD5, LOGIN, XOAUTH2;

        /**
         * @return The name of an authentication mechanism in string, or null
         *         for an unknown method.
         */
        public static final String mechanismName(final AUTH_METHOD method) {
            // The method is compared with equals, so a null argument throws NullPointerException
            // instead of returning null.
            if (method.equals(PLAIN)) {
                return "PLAIN";
            } else if (method.equals(CRAM_MD5)) {
                return "CRAM-MD5";
            } else if (method.equals(LOGIN)) {
                return "LOGIN";
            } else if (method.equals(XOAUTH2)) {
                // XOAUTH2 is the only mechanism name returned in lower case.
                return "xoauth2";
            }
            return null;
        }
    }

    private String username;
    private String password;

    public AuthenticatingSMTPClient() {
    }

    /*
	 * Authenticates with the server. If the user name is empty or the password
	 * is not set, this method returns true because it doesn't need to do
	 * anything. Otherwise it picks the first method advertised by the server in
	 * the order XOAUTH2 (only for passwords starting with "OAAccessToken:"),
	 * LOGIN, PLAIN and CRAM-MD5.
	 */
    @Override
    protected final boolean handleVerbsBeforeMailFrom(final StringBuffer reply) {
        // Connection doesn't need authentication
        if (this.username == null || this.username.isEmpty() || this.password == null) {
            // Only a null password skips authentication; an empty password still goes through the
            // mechanism selection below.
            return true;
        }
        try {
            // Let's check for authentication method
            final boolean isXob = ((this.capabilities & 0x40) == 64) && this.password
                    .startsWith("OAAccessToken:");

            // XOAUTH2 is chosen only when capability bit 0x40 is set and the password starts with
            // "OAAccessToken:". Any other password falls through to LOGIN (0x08), then PLAIN
            // (0x10), then CRAM-MD5 (0x20), and is sent as it stands. The first advertised one is
            // tried, and no other mechanism is tried after it fails.
            if (isXob) {
                if (!this.tryAuthMethod(AUTH_METHOD.XOAUTH2, this.username, this.password)) {
                    reply.append(this.getReplyString());
                    return false;
                }
                return true;
            }
            else if ((this.capabilities & 8) == 8) {
                if (!this.tryAuthMethod(AUTH_METHOD.LOGIN, this.username, this.password)) {
                    reply.append(this.getReplyString());
                    return false;
                }
                return true;
            }
            else if ((this.capabilities & 0x10) == 16) {
                if (!this.tryAuthMethod(AUTH_METHOD.PLAIN, this.username, this.password)) {
                    reply.append(this.getReplyString());
                    return false;
                }
                return true;
            } else if ((this.capabilities & 0x20) == 32) {
                if (!this.tryAuthMethod(AUTH_METHOD.CRAM_MD5, this.username, this.password)) {
                    reply.append(this.getReplyString());
                    return false;
                }
                return true;
            }
        } catch (final Throwable e) {
            // Any exception or error, such as a missing MAC algorithm or an I/O failure, is logged
            // and reported as failure. In that case nothing is appended to reply.
            LoggingFW.log(40000, this, "Unable to authenticate either using LOGIN or PLAIN methods. " + e.getMessage());
            return false;
        }
        // This is reached when the server advertises none of the four bits. The session continues
        // without authentication and success is reported.
        return true;
    }

    /*
	 * Sends the EHLO command.
	 */
    @Override
    public final int ehlo(final String address) throws IOException {
        return sendCommand("EHLO", address);
    }

    /**
     * This method tries authenticating with the mail server using the given
     * auth method.
     *
     * @param method the authentication method to use
     * @return true if the server accepted the credentials
     */
    private boolean tryAuthMethod(final AUTH_METHOD method, final String username, final String password) 
    		throws IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {

    	// XOAUTH2 sends the encoded response on the AUTH line itself and waits for no challenge.
    	// Only reply 235 counts as success.
    	if (method.equals(AUTH_METHOD.XOAUTH2)) {
    		String v = this.getHeaderValue(username, password);
            this.sendCommand("AUTH XOAUTH2 " + v);
            int responseCode = this.getReplyCode();
            if (responseCode == 235) {
                return true;
            } else {
                return false;
            }
        } else if (!com.velronia.commons.net.mail.MailMessage.isRedirectCode(this.sendCommand("AUTH", AUTH_METHOD.mechanismName(method)))) {
            // The other mechanisms first send AUTH with the mechanism name (command index 17).
            // They continue only when isRedirectCode accepts the reply.
            return false;
        }
    	
        if (method.equals(AUTH_METHOD.PLAIN)) {
            // The PLAIN response is NUL, user, NUL, password in UTF-8, then encoded. For example,
            // user "bob" with password "pw" gives the 7 bytes \0bob\0pw.
            return com.velronia.commons.net.mail.MailMessage.isSuccessCode(this.sendCommand(com.velronia.commons.util.net.util.Base64Utils.encode(new StringBuilder("\0").append(username).append("\0").
            	append(password).toString().getBytes("UTF-8"))));
        } else if (method.equals(AUTH_METHOD.CRAM_MD5)) {
            // substring(4) drops the three-digit code and the character after it. trim removes the
            // CRLF that getReplyString appends, leaving only the encoded challenge.
            final byte[] prefix = com.velronia.commons.util.net.util.Base64Utils.decode(this.getReplyString().substring(4).trim());

            final Mac macInstance = Mac.getInstance("HmacMD5");
            // The HMAC-MD5 key is the UTF-8 password, and it is applied to the decoded challenge
            // bytes.
            final SecretKeySpec macInstanceSpecs = new SecretKeySpec(password.getBytes("UTF-8"), "HmacMD5");
            macInstance.init(macInstanceSpecs);

            // The 16-byte digest becomes 32 lowercase hex characters.
            final byte[] hmac = toHex(macInstance.doFinal(prefix)).getBytes("UTF-8");
            byte[] u = username.getBytes("UTF-8");
            // The message is user, one space, then the hex digest. For user "bob" that is 3 + 1 +
            // 32 = 36 bytes.
            final byte[] msg = new byte[u.length + 1 + hmac.length];

            System.arraycopy(u, 0, msg, 0, u.length);
            // 32 is the ASCII space between the user name and the digest.
            msg[u.length] = 32;
            System.arraycopy(hmac, 0, msg, u.length + 1, hmac.length);

            return com.velronia.commons.net.mail.MailMessage.isSuccessCode(this.sendCommand(com.velronia.commons.util.net.util.Base64Utils.encode(msg)));
        } else if (method.equals(AUTH_METHOD.LOGIN)) {
            // The password is sent only after the encoded user name gets a reply accepted by
            // isRedirectCode.
            if (!com.velronia.commons.net.mail.MailMessage.isRedirectCode(this.sendCommand(com.velronia.commons.util.net.util.Base64Utils.encode(username.getBytes("UTF-8"))))) {
                return false;
            }
            return com.velronia.commons.net.mail.MailMessage.isSuccessCode(this.sendCommand(com.velronia.commons.util.net.util.Base64Utils.encode(password.getBytes("UTF-8"))));
        }

        else if (method.equals(AUTH_METHOD.XOAUTH2)) {
        	
            int responseCode = this.getReplyCode();
            if (responseCode != 334) {
                LoggingFW.log(30000, this, "Reply code for OAuth is not 334. It is " + responseCode + " instead.");
                return false;
            }

            String v = this.getHeaderValue(username, password);
            
            sendCommand(v);

            responseCode = this.getReplyCode();
            if (responseCode == 235) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /*
     * Builds the Base64 encoded XOAUTH2 response from the user name and the
     * access token that follows the "OAAccessToken:" prefix of the password.
     */
    private String getHeaderValue(final String username, final String password) throws UnsupportedEncodingException 
    {
    	// This expects the "OAAccessToken:" prefix to be present. For example, "OAAccessToken:abc"
    	// yields the token "abc".
    	final String token = password.substring("OAAccessToken:".length());
        final char separator = 1;
        // Fields are separated by the 0x01 character, and the string ends with two of them. For
        // user "bob" and token "abc" this is user=bob^Aauth=Bearer abc^A^A.
        final String v = "user=" + username + separator + "auth=Bearer " + token + separator + separator;
        @SuppressWarnings("unused")
		String encoded = com.velronia.commons.util.net.util.Base64Utils.encode(v.getBytes("UTF-8"));

        final byte[] sending = com.velronia.commons.util.net.util.Base64Utils.encodeToBytes(v.getBytes("UTF-8"));
        return new String(sending);
    }


    private static String toHex(final byte[] bytes) {
        // Each byte becomes exactly two characters, so the capacity is twice the byte count.
        final StringBuilder hexBuilder = new StringBuilder(bytes.length << 1);
        for (final byte b : bytes) {
            // Values 0x00 to 0x0F get a leading zero, so 0x0A becomes "0a" and not "a".
            if ((b & 0xFF) <= 0xF) {
                hexBuilder.append("0");
            }
            hexBuilder.append(Integer.toHexString(b & 0xFF));
        }
        return hexBuilder.toString();
    }

    /**
     * Stores the user name used by handleVerbsBeforeMailFrom. A null or empty value turns authentication off.
     */
    public final void setUserId(final String username) {
        this.username = username;

    }

    /**
     * Stores the password used by handleVerbsBeforeMailFrom. A null value turns authentication off.
     */
    public final void setPassword(final String password) {
        this.password = password;
    }

}
