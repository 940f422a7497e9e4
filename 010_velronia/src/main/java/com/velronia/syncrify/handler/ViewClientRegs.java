/*
 * Shows the client registrations in sorted order, along with a configured machine count and the
 * number of entries. If the request asks for a removal, the matching entry is deleted first, and
 * the list is always shown again afterwards.
 */
package com.velronia.syncrify.handler;

import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.util.MachineLicenseStore;

import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Shows the list of client registrations and lets one be removed.
 */
public class ViewClientRegs extends SyncrifyHandler {


	private void showClientRegs() {

		final int registeredMachineCount = AppConfig.getInstance().getIntValue( StringDecoder.decode("") , 1 ); //$NON-NLS-1$
		List list = MachineLicenseStore.getInstance().getClientRegistrations();
		// The list is sorted in place before it is stored, so the page receives it already
		// ordered.
		Collections.sort( list );
	
		request.setAttribute( StringDecoder.decode("") , list ); //$NON-NLS-1$
		// Both counts are turned into strings by appending an empty string.
		request.setAttribute( StringDecoder.decode("") , registeredMachineCount + "" ); //$NON-NLS-1$ //$NON-NLS-2$
		request.setAttribute( StringDecoder.decode("") , list.size() + "" ); //$NON-NLS-1$ //$NON-NLS-2$
		
		dispatchToJsp( StringDecoder.decode("") ); //$NON-NLS-1$
	}

	@Override
	protected void dealWithIt() {
		
		String rmvBnts = request.getParameter( StringDecoder.decode("") ); //$NON-NLS-1$
		// Only an exact, case-sensitive match selects removal; any other value, or none, just
		// shows the list.
		if( rmvBnts != null && rmvBnts.equals("") ) { //$NON-NLS-1$
			saveClientReg();
		} else {
			showClientRegs();
		}
	}

	private void saveClientReg() {
		
		String username		= request.getParameter( StringDecoder.decode("") ); //$NON-NLS-1$
		String clientID		= request.getParameter( StringDecoder.decode("") ); //$NON-NLS-1$
		
		// Both the user name and the client ID must be non-empty; otherwise nothing is removed,
		// yet the list is still shown.
		if( username != null && username.length() > 0 && clientID != null && clientID.length() > 0 ) {

			MachineLicenseStore.getInstance().removeEntry(username, clientID );

		}
		
		showClientRegs();
		
	}
}
