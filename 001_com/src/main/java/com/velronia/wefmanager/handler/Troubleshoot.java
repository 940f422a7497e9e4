package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.VersionManager;
import com.velronia.wefmanager.util.IntegerListXmlReader;
import com.velronia.wefmanager.util.firewall.FirewallManager;

import java.util.List;

import unnamed.StringDecoder;

public class Troubleshoot extends SynaManHandler
{
	
	/**
	 * Tests the connection to the mail server and stores the status, the error message and the
	 * tested server in the request.
	 */
	private void testMailConnection()
	{
		//  0 Test not run
		//  1 The first test failed with error code 1
		//  2 The first test failed with any other error
		//  3 The second test failed
		//100 Test successful 
		int status = 0;
		String errorMessage = "";
		String mailServer = AppConfig.getInstance().getStringValue( "" );

		if ( request.getParameter( StringDecoder.decode("") ) != null )
		{
			request.setAttribute( StringDecoder.decode(""), "" + status );
			request.setAttribute( StringDecoder.decode(""), errorMessage );
			request.setAttribute( "", mailServer );
			return;
		}
		
		JavaMailWrapper mailer = this.getMailer( StringDecoder.decode("") );
		
		String sender = StringDecoder.decode("");
		String recepient = StringDecoder.decode("");

		// Try connecting to the main configured mail server
		try 
		{
			mailer.sendMessage(mailServer, "", "",
					sender, recepient );
		} catch ( VelroniaException ex )
		{
			if ( ex.getErrorCode() == 1 )
			{
				status = 1;
			} else
			{
				status = 2;
			}
			errorMessage = ex.getMessage();
		}
		
		// If the first test passed then run it again against the second configured server
		if ( status == 0 )
		{
			mailServer = AppConfig.getInstance().getStringValue( 
					StringDecoder.decode(""), StringDecoder.decode("") );
			try 
			{
				mailer.sendMessage(mailServer, "", "",
						sender, recepient );
				status = 100;
			} catch ( VelroniaException ex )
			{
				errorMessage = ex.getMessage();
				status = 3;
			}
		}
		
		request.setAttribute( StringDecoder.decode(""), "" + status );
		request.setAttribute( StringDecoder.decode(""), errorMessage );
		request.setAttribute( "", mailServer );
	}
	
	/**
	 * Reports the firewall state and the status of the configured ports
	 */
	private void loadStatusReport()
	{
		
		if ( request.getParameter( StringDecoder.decode("") ) != null )
		{
			request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") );
			request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") );
			request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") );
			return;
		}
		
		int firewallStatus = FirewallManager.getInstance().getFirewallStatus();
		
		if ( ( firewallStatus != 100 ) &&
			 ( firewallStatus != 1 ) &&		
			 ( firewallStatus != 200 ) )
		{
			request.setAttribute( StringDecoder.decode(""), "" );
		} else
		{
			request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") );
		}
		
		String firewallState = StringDecoder.decode("");
		StringBuffer sb = new StringBuffer();
		if ( firewallStatus == 1 )
		{
			if ( appendPortStatus( sb, AppConfig.getInstance().getIntValue( "", 
					-1 ) ) == false )
			{
				firewallState = StringDecoder.decode("");
			}
			
			if ( appendPortStatus( sb, AppConfig.getInstance().getIntValue( "", 
					-1 ) ) == false )
			{
				firewallState = StringDecoder.decode("");
			}

			if ( appendPortStatus( sb, AppConfig.getInstance().getIntValue( "", 
					-1 ) ) == false )
			{
				firewallState = StringDecoder.decode("");;
			}
		}
		firewallState += "";
		
		request.setAttribute( StringDecoder.decode(""), firewallState );
		request.setAttribute( StringDecoder.decode(""), sb );
	}
	
	/**
	 * Checks the firewall for the specified port and appends the result to the buffer
	 * @param sb The buffer to store the data in
	 * @param value The port to check
	 * @return false if the check reported status 4 or 2, true otherwise
	 */
	private boolean appendPortStatus( StringBuffer sb, int value )
	{
		if ( value > 0 )
		{
			int firewallPortStatus = FirewallManager.getInstance().checkPort( value );
			if ( firewallPortStatus == 3 )
			{
				sb.append( StringDecoder.decode("") ).append( value ).append( StringDecoder.decode("") );
			} else if ( firewallPortStatus == 4 )
			{
				sb.append( StringDecoder.decode("") ).append( value ).append( StringDecoder.decode("") );
				return false;
			} else if (firewallPortStatus == 2 )
			{
				sb.append( StringDecoder.decode("") ).append( value ).append( StringDecoder.decode("") );
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Checks whether a new version is available
	 * @return false if the check failed, true otherwise
	 */
	private boolean checkVersion()
	{
		if ( request.getParameter( StringDecoder.decode("") ) != null )
		{
			request.setAttribute( StringDecoder.decode(""), "" );
			request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") );
			return true;
		}
		
		try {
			if ( VersionManager.getInstance().checkForNewVersion() == true)
			{
				request.setAttribute( StringDecoder.decode(""), "" );
			} else
			{
				request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") );
			}
		} catch ( VelroniaException ex )
		{
			LoggingFW.log( 40000, 
					this, StringDecoder.decode("") + ex.getMessage(), ex );
			request.setAttribute( StringDecoder.decode(""), "" );
			request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") );
			return false;
		}
				
		request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") );

		return true;
	}
	
	/**
	 * Asks the configured server which of the configured ports are reachable
	 */
	private void checkServerPorts()
	{
		final String serverName = AppConfig.getInstance()
				.getStringValue( "", 
						"" );

		StringBuffer portList = new StringBuffer();
		int port = AppConfig.getInstance().getIntValue( "", -1 );
		int port2 = AppConfig.getInstance().getIntValue( "", -1 );
		int port3 = AppConfig.getInstance().getIntValue( "", -1 );
		
		// Possible status 
		// 0 - Not checked 
		// 1 - The port is in the response
		// 2 - The port is not in the response
		// 3 - An error occurred and the test could not be run
		int status = 0;										// Status of port 1
		int status2 = 0;									// Status of port 2
		int status3 = 0;									// Status of port 3

		if ( request.getParameter( StringDecoder.decode("") ) != null )
		{
			request.setAttribute( StringDecoder.decode(""), status + "" );
			request.setAttribute( StringDecoder.decode(""), status2 + "" );
			request.setAttribute( StringDecoder.decode(""), status3 + "" );
			request.setAttribute( "", port );
			request.setAttribute( "", port2 );
			request.setAttribute( "", port3 );
			return;
		}
		
		if ( port > 0 )
		{
			portList.append( port );
		}
		if ( port2 > 0 )
		{
			if ( portList.length() > 0 )
			{
				portList.append( StringDecoder.decode("") );
			}
			portList.append( port2 );
		}
		if ( port3 > 0 )
		{
			if ( portList.length() > 0 )
			{
				portList.append( StringDecoder.decode("") );
			}
			portList.append( port3 );
		}
		
		if ( portList.length() > 0 )
		{
			final String url = serverName + StringDecoder.decode("") + portList.toString();
			try {
				String content = (FileUtil.readUrlWithTimeout( url, 30000 ));
				IntegerListXmlReader decoder = new IntegerListXmlReader( content );
				List<Integer> outPortList = decoder.readIntegers();
				
				if ( outPortList.contains( port ) )
				{
					status = 1;
				} else
				{
					status = 2;
				}
				if ( outPortList.contains( port2 ) )
				{
					status2 = 1;
				} else
				{
					status2 = 2;
				}
				if ( outPortList.contains( port3 ) )
				{
					status3 = 1;
				} else
				{
					status3 = 2;
				}
			} catch (Throwable e) {
				LoggingFW.log( 40000, this, e.getMessage() );
				status  = 3;
				status2 = 3;
				status3 = 3;
			}
		}
		request.setAttribute( StringDecoder.decode(""), status + "" );
		request.setAttribute( StringDecoder.decode(""), status2 + "" );
		request.setAttribute( StringDecoder.decode(""), status3 + "" );
		request.setAttribute( "", port );
		request.setAttribute( "", port2 );
		request.setAttribute( "", port3 );
	}
	
	@Override
	public boolean handle() 
	{
		super.handle();
		
		String action = request.getParameter( StringDecoder.decode("") );
		if ( ( action != null ) && ( action.equals( StringDecoder.decode("") ) ) )
		{
			FirewallManager.getInstance().enableConfiguredPorts();
		}
		
		checkVersion();
		checkServerPorts();
		testMailConnection();
		loadStatusReport();

		dispatchToJsp( StringDecoder.decode("") );
		return true;
	}
}
