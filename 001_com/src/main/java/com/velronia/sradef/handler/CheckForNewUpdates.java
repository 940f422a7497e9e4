/*
 * Asks the VersionManager singleton whether a newer version exists and stores a flag attribute,
 * which is non-empty when one does and the empty string otherwise, then forwards to a JSP. A
 * VelroniaException is logged and the error page is shown instead. handle returns true on every
 * path.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.util.VersionManager;

import unnamed.StringDecoder;

/**
 * Checks whether a newer version is available
 */
public class CheckForNewUpdates extends ServletHelperBase {

	@Override
	public boolean handle() {
		try {
			VersionManager vm = VersionManager.getInstance();
			if ( vm.checkForNewVersion() ) {
				request.setAttribute( StringDecoder.decode( "" ) , StringDecoder.decode( "" ) );  
			} else {
				request.setAttribute( StringDecoder.decode( "" ) , ""  );  
			}
		} catch ( VelroniaException e ) {
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + e.getMessage(), e  );
			displayError( StringDecoder.decode( "" ) , StringDecoder.decode( "" ) );
			return true;
		}

		dispatchToJsp( StringDecoder.decode( "" ) );
		return true;
	}
}
