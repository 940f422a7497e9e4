package com.velronia.syncrify.client;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.DelimitedFields;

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
	DelimitedFields f = new DelimitedFields( string, "" );
	if( f.getFieldCount() < 4 ) {
		throw new VelroniaException( StringDecoder.xorDecode( "" ) + string );
	}
	m_hostAddress = f.getString( 0 ); 
	setPort( f.getInt( 0 ) );
}

public String getHostAddress() {
	return m_hostAddress;
}

}
