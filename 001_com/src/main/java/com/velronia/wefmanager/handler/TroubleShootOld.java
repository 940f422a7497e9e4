/*
 * Handles a troubleshooting page for discovery ports. When the request carries the matching
 * action, it reads two port numbers from the configuration and builds a URL on the discovery host
 * that lists them. It then fetches that URL, parses the integers in the XML response, and forwards
 * to a page showing either the succeeded ports or the failed ports. With any other action, or
 * none, only the form is shown.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.wefmanager.web.DiscoveryPage;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.util.IntegerListXmlReader;

import java.util.List;

import unnamed.StringDecoder;

public class TroubleShootOld extends SynaManHandler
{
	
	private void showForm()
	{
		dispatchToJsp( StringDecoder.decode("") );
	}

	/**
	 * Asks the discovery host about the two configured ports. Negative values in the response
	 * are ports that failed, the others succeeded. Shows the succeeded ports when all of them
	 * succeeded, the failed ports otherwise.
	 */
	private void checkDiscoveryPorts()
	{
		final String port1 = "";
		final String port2 = "";

		int portNumber = 0;
		String portString = "";
		
		// Build the list of configured ports
		portNumber = AppConfig.getInstance().getIntValue( port1, 0 );
		// A port of zero or below, including the default 0 when the key is unset, is left out of
		// the list.
		if ( portNumber > 0 )
		{
			portString = "" + portNumber;
		}

		portNumber = AppConfig.getInstance().getIntValue( port2, 0 );
		if ( portNumber > 0 )
		{
			// The separator goes only between two entries, so ports 0 and 8080 give just "8080".
			if ( portString.length() > 0 )
			{
				portString = portString + StringDecoder.decode("") + portNumber;
			} else
			{
				portString = "" + portNumber;
			}
		}
		String urlString = DiscoveryPage.getDiscoveryHost() + StringDecoder.decode("") + portString;
		
		try 
		{
			String response = FileUtil.readUrl( urlString );
			
			try {
				final IntegerListXmlReader decoder = new IntegerListXmlReader( response );
				
				List<Integer> outList = decoder.readIntegers();

				boolean allSuccessful = true;
				String messageSuccess = "";
				String messageFailed = "";
				int ii = 0;
				for( ii=0; ii< outList.size(); ii++ )
				{
					// Results are either positive or negative
					if ( outList.get( ii ) < 0 )
					{
						allSuccessful = false;
						if ( messageFailed.trim().length() == 0 )
						{
							// A failed port comes back negative and is negated for display, so -25
							// is shown as 25.
							messageFailed = (( outList.get( ii ) * - 1) + "");
						} else
						{
							messageFailed = (messageFailed + StringDecoder.decode("") +
									(outList.get( ii ) * - 1));
						}
					} else
					{
						if ( messageSuccess.trim().length() == 0 )
						{
							messageSuccess = "" + outList.get( ii );
						} else
						{
							messageSuccess = (messageSuccess + StringDecoder.decode("") + 
									outList.get( ii ));
						}
					}
				}				
				// An empty integer list leaves allSuccessful true, so the success page is shown
				// with an empty message.
				if ( allSuccessful )
				{
					request.setAttribute( StringDecoder.decode(""), messageSuccess );
					dispatchToJsp( StringDecoder.decode("") );
				} else
				{
					request.setAttribute( StringDecoder.decode(""), messageFailed );
					dispatchToJsp( StringDecoder.decode("") );
				}						
			} catch (InvalidInputException e) 
			{
				// A response that cannot be parsed is logged and reported through displayError,
				// while a failed URL read dispatches a page without logging.
				LoggingFW.log( 
						40000, 
						this, e.getMessage(), e );
				displayError( StringDecoder.decode(""), StringDecoder.decode("") );
			}
		} catch ( VelroniaException ex )
		{
			dispatchToJsp( StringDecoder.decode("") );
			return;
		}
	}

	@Override
	public boolean handle() 
	{
		super.handle();
		
		String action = request.getParameter( StringDecoder.decode("") );
		if ( ( action != null ) && ( action.equals( StringDecoder.decode("") ) ) )
		{
			checkDiscoveryPorts();
		} else
		{
			showForm();
		}
		// Every path returns false, after the page has already been dispatched.
		return false;
	}
}
