package com.velronia.wefmanager.handler;

import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.auth.FileStore;

import java.util.List;

import unnamed.StringDecoder;

/**
 * Lists the existing public links and removes them on request
 * 
 */
public class ViewExistingPublicLinks extends SynaManHandler
{

	@Override
	public boolean handle()
	{
		super.handle();
		
		setDeeperPageTitle( StringDecoder.decode("") );
		setBreadcrumbs( new String[][] { new String [] { 
				"", "app" },
				new String [] { StringDecoder.decode(""), StringDecoder.decode("") }} );
		
		String action = request.getParameter( StringDecoder.decode("") );
		request.setAttribute( StringDecoder.decode(""),
				StringDecoder.decode("") );
		
		if ( ( action != null ) && ( action.equals( StringDecoder.decode("") ) ) )
		{
			removePublicLink();
		} else
		{
			listPublicLinks();
		}

		return true;
	}

	/**
	 * Removes the public link specified in the request
	 */
	private void removePublicLink()
	{
		final String linkId = request.getParameter( "" );
		LoggingFW.log( 20000, this, 
				StringDecoder.decode("") + linkId + 
				StringDecoder.decode("") + worker.getCurrentUserName() + 
				StringDecoder.decode("") +
				ClientAddressResolver.getClientAddress( request ) );
		
		FileStore.getInstance().switchSession( linkId );
		FileStore.getInstance().saveSessions();
		
		listPublicLinks();
	}	
	
	/**
	 * Lists all the public links generated so far.
	 */
	private void listPublicLinks()
	{
		final int userType = worker.getAuthorizationLevel();
		final List entries = FileStore.getInstance().listSessions();
		
		// For users of type 1 the current user is passed on as the link owner
		if ( userType == 1 )
		{
			request.setAttribute( StringDecoder.decode(""), worker.getCurrentUserName() );
		}
		request.setAttribute( StringDecoder.decode(""), entries );
		dispatchToJsp( StringDecoder.decode("") );
	}
}
