/*
 * Static helpers that turn a javax.mail Part into text and return the part that follows a marker.
 * getRawContent writes the whole part to a buffer, headers included. getBody looks in that text
 * for a decoded marker and returns what comes after it, and getContentBytes turns that result into
 * bytes. A private constructor and one static instance mean no other instances are made.
 */
package com.velronia.commons.util.net.imap.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.mail.MessagingException;
import javax.mail.Part;

import unnamed.StringDecoder;

public class PartUtils {
    /**
     * Counts lines the way BufferedReader splits them, so "a\nb" and "a\nb\n" both give 2, and an
     * empty string gives 0.
     */
    public static int countLines(String str) {
        BufferedReader reader = new BufferedReader( new StringReader( str ));
        int lines = 0;
        try {
            while( reader.readLine() != null ) { 
                lines++; 
            }
            return lines;
        } catch( IOException x ) {
            throw new RuntimeException(x);
        }
    }

    public static byte[] getContentBytes(Part part ) throws IOException {
        return getBody(part).getBytes();
    }

    public static String getRawContent( Part part ) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            part.writeTo(baos);
        } catch (MessagingException e) {
            // A part that can't be written gives a single space instead of an exception.
            return " ";
        }
        return  baos.toString( "US-ASCII" ).trim();
    }
    
    private PartUtils() {
    }
    
	private static PartUtils instance = new PartUtils();

	public static PartUtils getInstance() {
		return instance;
	}

	public static String getBody(Part part) throws IOException {
		String body = getRawContent(part); 
		int start = body.indexOf( StringDecoder.decode("") );
		// Returns an empty string when the marker is absent. On a match, the result starts four
		// characters after the start of the marker.
		if( start == -1 || body.length() < 4) return "";
		return body.substring( start + 4, body.length() );
	}
	
 
}
