/*
 * Runs the admin branding page. dealWithIt either saves the posted branding or shows the form with
 * the branding folder path and a breadcrumb. saveBranding reads the form fields and passes them to
 * Brander.createBrandingFile, then calls init on the same singleton before showing a JSP.
 */
package com.velronia.syncrify.handler;

import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.syncrify.bean.Brander;

import unnamed.StringDecoder;

public class SBrand extends SyncrifyHandler {
	
	@Override
	protected void dealWithIt() {
		String action = request.getParameter(StringDecoder.xorDecode(""));
		
		if (action != null && action.equals(StringDecoder.xorDecode(""))) {
			saveBranding();
		}  else {
			// Show the form, initially... bring all the data. 
			request.setAttribute(StringDecoder.xorDecode(""), Brander.getInstance().getBrandingFolder().getAbsolutePath());
			addBreadcrum(new BreadcrumbHolder(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), StringDecoder.xorDecode("")), StringDecoder.xorDecode(""));
			dispatchToJsp(StringDecoder.xorDecode(""));
		}
	}
	
	private void saveBranding() {
		String bPlatform;
		String bCompanyName;
		String bProductName;
		String bAbout;
		String bLogo;
		String bHeaderBackground;
		String bLeftBar;
		
		String bMessage;
		boolean bMessageIsImage;
		String bMessageImageURL;
		String bMessageHyperlink;
		String bFooterMessage;
		String bFooterImage;
		
			
		// This parameter picks one of two field sets: the first branch keeps platform and company
		// name and blanks product name and about text, and the other does the reverse.
		if (request.getParameter(StringDecoder.xorDecode("")).equals(StringDecoder.xorDecode(""))) {
			bPlatform = request.getParameter(StringDecoder.xorDecode(""));
			bCompanyName = request.getParameter(StringDecoder.xorDecode(""));
			bProductName = "";
			bAbout = "";
		} else {
			bPlatform = ""; 
			bCompanyName = "";
			bProductName = request.getParameter(StringDecoder.xorDecode(""));
			bAbout = request.getParameter(StringDecoder.xorDecode(""));
		}
		
		// Only presence counts here, so any value, even an empty one, sets the image flag.
		bMessageIsImage = request.getParameter(StringDecoder.xorDecode("")) != null;
		bMessage = request.getParameter(StringDecoder.xorDecode(""));
		bMessageHyperlink = request.getParameter(StringDecoder.xorDecode(""));
		bMessageImageURL = request.getParameter(StringDecoder.xorDecode(""));
		bFooterMessage = request.getParameter(StringDecoder.xorDecode(""));
		bFooterImage = request.getParameter(StringDecoder.xorDecode(""));
		
		// Logo and left bar are turned from null into "", while the other message and footer
		// fields are passed on as received, null included.
		String type = request.getParameter(StringDecoder.xorDecode(""));
		if (type == null) type = "";
		bLogo = type;
		type = request.getParameter(StringDecoder.xorDecode(""));
		if (type == null) type = "";
		bLeftBar = type;
		
		// Not yet... for now, empty
		bHeaderBackground = "";
		
		Brander.getInstance().createBrandingFile(bPlatform, bCompanyName, bProductName, bLogo, bLeftBar, bHeaderBackground, bAbout, 
												bMessage, bMessageHyperlink, bMessageImageURL, bFooterMessage, bFooterImage, bMessageIsImage);
		// init runs after the file is written so the singleton picks up the new branding.
		Brander.getInstance().init();

		dispatchToJsp(StringDecoder.xorDecode(""));
	}
}
