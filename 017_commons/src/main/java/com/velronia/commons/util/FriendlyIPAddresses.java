/*
 * Keeps a single shared list of IP addresses and CIDR ranges that are exempt from blocking after
 * wrong passwords, loaded through LiveFile from a text file. readFile runs the base class read and
 * then replaces each line that starts with http with the valid addresses fetched from that URL.
 * isIPFriendly first calls readIfNecessary and then checks the address against every entry with
 * NetworkCalculator. The file path comes from the system property path.4.friendly.ip and defaults
 * to config/FriendlyIP.txt.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.NetworkCalculator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class FriendlyIPAddresses extends LiveFile {

	private static FriendlyIPAddresses singleton = null;

	/**
	 * The instance is created on the first call, and its constructor reads the file once at that
	 * point.
	 */
	public static FriendlyIPAddresses getInstance() {
		if ( singleton == null ) {
			singleton = new FriendlyIPAddresses();
		}
		return singleton;
	}

	private FriendlyIPAddresses() {
		super( false, false, true );
		readFile();
	}

	@Override
	public File getFile() {
		// The property is read on every call, so the location follows any change to it.
		return new File( System.getProperty("path.4.friendly.ip", "config/FriendlyIP.txt" ) );
	}

	@Override
	protected String getFileDescription() {
		StringBuilder answer = new StringBuilder();

		answer.append("Contains a list of IP addresses in CIDR format that are exempt from getting blocked").append( TGlob.LINE_SEP );
		answer.append("when users specify an incorrect password.").append( TGlob.LINE_SEP );
		answer.append("Lines containing a hash character in the beginning are ignored.").append(TGlob.LINE_SEP);
		answer.append("For example:").append( TGlob.LINE_SEP );
		answer.append("192.168.1.0/24").append( TGlob.LINE_SEP );
		answer.append("203.0.113.89").append( TGlob.LINE_SEP );
		answer.append("There is no need to restart the application after modifying this file." ).append( TGlob.LINE_SEP );			
		return answer.toString();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void readFile() {
		super.readFile();
		
        Collection<String> tmpData;
        // When duplicatesAllowed is true the entries go into a HashSet, which drops repeats;
        // otherwise an ArrayList keeps their order and any repeats.
        if ( duplicatesAllowed ) {
            tmpData = new HashSet<String>();
        } else {
            tmpData = new ArrayList<String>();
        }
        
        for ( String oneLine : data ) {
            // The prefix test ignores case, so a line starting with HTTP is also fetched as a web
            // list; only fetched lines that pass isValidIP are kept.
            if ( oneLine.toLowerCase().startsWith("http") ) {
            	// This is to allow for lists on the web
            	try {
            		String foreignIP = TGlob.fetchUrl( oneLine.trim(), 5000, "Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; rv:11.0) like Gecko"  );
            		for ( String oneAddress : TGlob.breakLines(foreignIP) ) {
                		if ( TGlob.isValidIP( oneAddress, true ) ) {
                			tmpData.add( oneAddress );
                		}
            		}

            	} catch (VelroniaException e) {
            		// A failed fetch is only logged; that URL adds no entries, and the remaining
            		// lines are still processed.
            		LoggingFW.log( 40000, this, "Unable to load whitelisted IPs from " + oneLine + ". Error: " + e.getMessage() );
            	}
            } else {
                tmpData.add( oneLine );                
            }
        }
    
        data = tmpData;
	}

	/**
	 * Returns true if provided IP matches any of the IPs or ranges in the file.Returns false if
	 * IP does not exist in the file
	 */
	public boolean isIPFriendly( String oneIP ) {
		// Lets LiveFile reload the list first, which is what allows edits to the file to take
		// effect without a restart.
		readIfNecessary();

		List<String> friendlyIP = getData( false );
		// The first matching entry decides the result, and an empty list always yields false.
		for( String rangeInCIDR : friendlyIP ) {
			// The following method accepts single IP address as well as network in CIDR format
			if ( NetworkCalculator.isAddressInRange( oneIP, rangeInCIDR ) ) {
				return true;
			}
		}
		return false;
	}
}
