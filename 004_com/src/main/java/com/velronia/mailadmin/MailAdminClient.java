package com.velronia.mailadmin;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.HttpClient;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.xml.XmlConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import unnamed.StringDecoder;

public class MailAdminClient {

	private String serverAddress;

	public MailAdminClient(String serverAddress ) {
		this.serverAddress								= serverAddress;
	}
	
	/**
	 * Adds a user with the given e-mail address and password.
	 * @param emailAddress
	 * @param password
	 * @param flag
	 * @throws VelroniaException
	 * @throws InvalidInputException if the e-mail address is missing or invalid
	 */
	public void addUser( String emailAddress, String password, boolean flag ) throws VelroniaException, InvalidInputException {
		if ( emailAddress == null || EmailAddressUtil.isValid( emailAddress ) == false ) {
			throw new InvalidInputException( StringDecoder.decode( "" ) );
		}
		String normalized = EmailAddressUtil.normalize( emailAddress );
		Map<String, String> collection = new HashMap<String, String>( );
		collection.put( "", normalized );
		collection.put( StringDecoder.decode( "" ), emailAddress );
		collection.put( StringDecoder.decode( "" ), password );
		collection.put( StringDecoder.decode( "" ), 		flag ?  StringDecoder.decode( "" ) : "false" );
		collection.put( "", "XcAddUser" );
		this.sendCommand( collection );
	}

	/**
	 * Wrapper for removeUserWithOptions
	 * @param emailAddresss
	 * @throws VelroniaException
	 */
	public void removeUser( String emailAddresss ) throws VelroniaException {
		removeUserWithOptions( emailAddresss, false );
	}

	private String buildUrl( ) {
		StringBuilder sb = new StringBuilder( );
		sb.append( serverAddress ).append( StringDecoder.decode( "" ) );
		
		return sb.toString();
	}

	/**
	 * Removes a user. When {@code flag} is set, an extra option is sent with the request.
	 * @throws VelroniaException if the request fails or the server reports an error
	 */
	public void removeUserWithOptions( String emailAddress, boolean flag ) throws VelroniaException {
		Map<String, String> collection = new HashMap<String, String>( );
		collection.put( StringDecoder.decode( "" ), emailAddress );
		collection.put( "", "XcRemoveUser" );
		if ( flag ) {
			collection.put( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		}
		this.sendCommand( collection );
	}
	
	/**
	 * Wrapper for addNewDomainWithFlag
	 * @param domain
	 * @param password
	 * @throws VelroniaException 
	 */
	public void addNewDomain( String domain, String password ) throws VelroniaException {
		addNewDomainWithFlag( domain, password, false );
	}
	/**
	 * Adds a new domain. When {@code flag} is set, an extra option is sent with the request.
	 * @throws VelroniaException 
	 */
	public void addNewDomainWithFlag( String domain, String password, boolean flag ) throws VelroniaException {
		Map<String, String> collection = new HashMap<String, String>( );
		collection.put( "", domain );
		collection.put( StringDecoder.decode( "" ), "" );
		if ( flag ) {
			collection.put( StringDecoder.decode( "" ), "" );
		}
		collection.put( "", "XcAddNewDomain" );
		this.sendCommand( collection );
	}

	private boolean containsMarker( String payload ) {
		if ( payload == null ) {
			return false;
		}
		return payload.contains( StringDecoder.decode( "" ) );
	}

	
	/**
	 * Sends the command to the server and returns the payload of the response
	 * @param collection
	 * @return
	 * @throws VelroniaException
	 */
	private String sendCommand( Map<String, String> collection ) throws VelroniaException {
		String s;
		XmlConfig xc;
		
		HttpClient httpClient = new HttpClient( );
		String baseUrl = buildUrl();
		collection.put( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		
		// Get response
		try {
			 s = httpClient.postForm( baseUrl, collection );
		} catch (IOException e) {
			throw new VelroniaException( StringDecoder.decode( "" ) + e.getMessage(), e );
		}		
		
		// Validate response
		xc = new XmlConfig( s );
		if ( !xc.isLoaded() ) {
			throw new VelroniaException( StringDecoder.decode( "" ) );			
		}
		if ( !xc.getValue( "Status" ).equals( "" ) ) {
			throw new VelroniaException( StringDecoder.decode( "" ) + xc.getValue( "Message" ) );
		}
		
		return xc.getDeeperXml( "Payload", false );
	}
	
	/**
	 * Checks if the specified domain exists
	 * @param domain
	 * @return
	 * @throws VelroniaException 
	 */
	public boolean domainExists( String domain ) throws VelroniaException {
		Map<String, String> collection = new HashMap<String, String>( );
		collection.put( "", domain );
		collection.put( "", "XcDomainExists" );
		
		String payload = this.sendCommand( collection );
		return this.containsMarker( payload );
	}
	
	/**
	 * Removes the specified domain
	 * @param domain
	 * @throws VelroniaException
	 */
	public void removeDomain( String domain ) throws VelroniaException {
		Map<String, String> collection = new HashMap<String, String>( );
		collection.put( "", domain );
		collection.put( "", "XcRemoveDomain" );
		this.sendCommand( collection );
	}
	
	/**
	 * Checks if the specified user exists
	 * @param localPart
	 * @return
	 * @throws VelroniaException
	 */
	public boolean userExists( String localPart ) throws VelroniaException {
		Map<String, String> collection = new HashMap<String, String>( );
		collection.put( StringDecoder.decode( "" ), localPart );
		collection.put( "", "XcUserExists" );
		localPart = this.sendCommand( collection );
		return this.containsMarker( localPart );
	}
}
