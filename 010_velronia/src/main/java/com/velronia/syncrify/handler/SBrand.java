/*
 * Admin page handler for branding. dealWithIt saves the posted branding for one action value;
 * otherwise it shows the page with the Brander's branding folder path. saveBranding uses one
 * selector parameter to decide whether the sign and email pair comes from the "In" fields or the
 * "Out" fields, and the pair not chosen stays as empty strings. It passes every value to
 * Brander.createBrandingFile, then calls init before forwarding.
 */
package com.velronia.syncrify.handler;

import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.syncrify.bean.Brander;

import unnamed.StringDecoder;

/**
 * <code>SBrand</code> Branding web page handler
 *
 */
public class SBrand extends SyncrifyHandler {

	private void saveBranding() {
		String signIn  = "";
		String emailIn  = "";
		
		String signOut  = "";
		String emailOut  = "";
		
		// The selector parameter must be present, because equals is called directly on its value.
		if( request.getParameter(  StringDecoder.decode( "" )).equals( StringDecoder.decode( "" ))) {
			signIn = request.getParameter( StringDecoder.decode( "" ));		
			emailIn = request.getParameter(StringDecoder.decode( "" ));
		} else {
			signOut = request.getParameter( StringDecoder.decode( "" ));		
			emailOut = request.getParameter(StringDecoder.decode( "" ));			
		}
		
		// Audit counts as active whenever this parameter is present at all, whatever its value.
		boolean auditActive = (request.getParameter(  StringDecoder.decode( "" )) != null);
		String auditHeaders = request.getParameter(  StringDecoder.decode( "" ));
		
		String beforeStart = request.getParameter( StringDecoder.decode( "" ));
		String afterStart = request.getParameter(  StringDecoder.decode( "" ));
		String beforeEnd = request.getParameter(  StringDecoder.decode( "" ));
		String afterEnd = request.getParameter(  StringDecoder.decode( "" ));
		
		String appLogo = request.getParameter(  StringDecoder.decode( "" ));
		// Only the two logo parameters default to empty strings. The other text parameters are
		// passed on as null when absent.
		if( appLogo == null ) appLogo = "";
		
		String appNoLogo = request.getParameter(  StringDecoder.decode( "" ));
		if( appNoLogo == null) appNoLogo = "";
			
		Brander.getInstance().createBrandingFile( signIn, emailIn, signOut, appLogo, appNoLogo, "", emailOut,
				auditHeaders, beforeStart, afterStart, beforeEnd, afterEnd, auditActive);
		// init runs after the file is written, so the shared Brander reloads the branding that was
		// just saved.
		Brander.getInstance().init();
		
		worker.forward(  StringDecoder.decode( "" ), request, response);
	}

	@Override
	protected void dealWithIt() {
		String action = request.getParameter( StringDecoder.decode( "" ));
		
		if( action != null && action.equals(  StringDecoder.decode( "" ))) {
			saveBranding();
		} else {
			request.setAttribute( StringDecoder.decode( "" ), Brander.getInstance().getBrandingFolder().getAbsolutePath());
			
			addBreadcrum(new BreadcrumbHolder(StringDecoder.decode( "" ), StringDecoder.decode( "" ), StringDecoder.decode( "" )), StringDecoder.decode( "" ));
			dispatchToJsp(StringDecoder.decode(""));
		}

	}

}
