/*
 * Server endpoint built from a connection string: the constructor tokenizes the string, rejects it
 * when too short, and sets the host address and port from its tokens.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TokenHolder;

import unnamed.StringDecoder;

public class ServerSpec extends ConfigBase {

/** Host address (IP or DNS) */
protected String m_hostAddress;

public void setHostAddress( String v ) {
	m_hostAddress = v;
}

public ServerSpec( String connectionString ) throws VelroniaException {
	parseConnectionString( connectionString );
}

protected void parseConnectionString( String string ) throws VelroniaException { 
	TokenHolder f = new TokenHolder( string, "" );
	// Fewer than four tokens is an error whose message includes the whole input string.
	if( f.getTokenCount() < 4 ) {
		throw new VelroniaException( StringDecoder.xorDecode( "" ) + string );
	}
	m_hostAddress = f.getTokenAt( 0 ); 
	setPort( f.getTokenAtAsInt( 0, 0 ) );
}

public String getHostAddress() {
	return m_hostAddress;
}

}
