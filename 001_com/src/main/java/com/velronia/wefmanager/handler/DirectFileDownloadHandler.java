/*
 * Resolves a direct-download id from the request to stored server settings through DfdHolderStore,
 * checks that they belong to the worker's domain, then hands the host (in the session) and the
 * address (in the request) to a forwarded page. A missing id, an unknown id or a domain mismatch
 * each show an error and return false.
 */
package com.velronia.wefmanager.handler;

import com.velronia.wefmanager.util.ServerSettings;
import com.velronia.wefmanager.util.DfdHolderStore;

import unnamed.StringDecoder;

public class DirectFileDownloadHandler extends SynaManHandler
{
	@Override
	public boolean handle()
	{
		String urlID = request.getParameter( "");
		if( urlID == null)
		{
			displayError( StringDecoder.decode( ""), StringDecoder.decode( ""));
			return false;
		}
		
		DfdHolderStore dfdHolderStore = new DfdHolderStore( urlID);
		ServerSettings dfdHolder = dfdHolderStore.findHolder();
		
		if( dfdHolder == null)
		{
			displayError( StringDecoder.decode( ""), StringDecoder.decode( ""));
			return false;
		}

		// The domain match is case-insensitive, so "Example" and "example" are treated as the same
		// domain.
		if( !dfdHolder.getDomain().equalsIgnoreCase( worker.getDomain()))
		{
			displayError( StringDecoder.decode( ""), StringDecoder.decode( ""));
			return false;
		}

		request.getSession().setAttribute( "", dfdHolder.getHost());
		request.setAttribute( "", dfdHolder.getAddress());
		
		worker.forward( StringDecoder.decode( ""), request, response);
		return true;
	}
}
