package com.warrenstrange.googleauth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.utils.URIBuilder;

import unnamed.StringDecoder;

public final class H {

    private static final String h = "";

    /**
     * Builds the key URI and puts its URL-encoded form into a format string.
     *
     * @param issuer             The service provider.
     * @param username           The username where this key will be used.
     * @param credentials The credentials to be put into the URI
     * @return The formatted URL.
     */
    public static String C(final String issuer,
                           final String username,
                           final F credentials) {

        return String.format("",
                E(E(issuer, username, credentials)));
    }

    private static String E(final String issuer, final String username) {

        if (username == null || username.trim().length() == 0) {

            throw new IllegalArgumentException(StringDecoder.decode(""));
        }

        final StringBuilder label = new StringBuilder();

        if (issuer != null) {

            if (issuer.contains(StringDecoder.decode(""))) {

                throw new IllegalArgumentException(StringDecoder.decode(""));
            }

            label.append(issuer).append(StringDecoder.decode(""));
        }

        label.append(username);

        return label.toString();
    }

    /**
     * Builds the key URI for the given issuer, user and credentials.
     *
     * @param issuer             The service provider.
     * @param username           The username where this key will be used.
     * @param credentials The credentials to be put into the URI
     * @return The key URI.
     */
    public static String E(final String issuer,
                           final String username,
                           final F credentials) {

        final URIBuilder uriBuilder = new URIBuilder()
                .setScheme(StringDecoder.decode(""))
                .setHost(StringDecoder.decode(""))
                .setPath(new StringBuilder("").append(E(issuer, username)).toString())
                .setParameter(StringDecoder.decode(""), credentials.E_3());

        if (issuer != null) {

            if (issuer.contains(StringDecoder.decode(""))) {

                throw new IllegalArgumentException(StringDecoder.decode(""));
            }

            uriBuilder.setParameter(StringDecoder.decode(""), issuer);
        }

        return uriBuilder.toString();
    }

    private static String E(final String str) {

        try {
            
        	return URLEncoder.encode(str, "");
        } catch (UnsupportedEncodingException e) {
        	
            throw new RuntimeException(StringDecoder.decode(""), e);
        }
    }
}
