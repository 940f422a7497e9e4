/*
 * Serves the branding settings page. A request whose operation parameter matches saves new
 * branding; any other request shows the form with the branding folder's absolute path. Saving
 * writes a branding file through Brander and re-initialises it. It reloads images and the template
 * only when the custom template URL changed, then stores a checkbox flag in AppConfig. Finally it
 * forwards with either the template's load errors or a success attribute.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.Brander;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.util.BrandingTemplate;

import unnamed.StringDecoder;

public class SBrand extends SynaManHandler {
	
	/**
	 * Runs the base handler's work before dealWithIt, and returns true whichever path dealWithIt
	 * takes.
	 */
	@Override
	public boolean handle(){
		super.handle();
		dealWithIt();
		return true;	
	}
	
	protected void dealWithIt(){
		String  oper = null;
	    oper = request.getParameter(StringDecoder.decode(""));
	    request.setAttribute(StringDecoder.decode(""),StringDecoder.decode(""));
	    // A missing operation parameter goes to the display branch, because the null check comes
	    // before equals.
	    if (oper != null && oper.equals(StringDecoder.decode(""))){
	    	saveBranding();
	    }else{
    		request.setAttribute(StringDecoder.decode(""),Brander.getInstance().getBrandingFolder().getAbsolutePath());
	    	dispatchToJsp(StringDecoder.decode(""));
	    }
	}
	
	private void saveBranding(){
		String imgPath=""; String header = ""; String tagLine=""; String link=""; 
		// Only one pair of branding fields is taken, depending on the chosen option. The other
		// pair stays as empty strings and is written that way into the branding file.
		if (request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""))){
			imgPath = request.getParameter(StringDecoder.decode(""));
			header = request.getParameter(StringDecoder.decode(""));
		}else{
			tagLine = request.getParameter(StringDecoder.decode(""));
			link = request.getParameter(StringDecoder.decode(""));
		}
		String customTemplate = request.getParameter(StringDecoder.decode(""));
		// License types of 2 or below cannot keep a custom template, so it is forced empty; e.g.
		// type 2 with a submitted template saves none.
		if (LicBean.getInstance().getLicType() <= 2){
			customTemplate = "";
		}
		
		// Everything needs reloading when the custom template changed
		boolean reloadEverything = false;
		// Read before createBrandingFile runs, so the comparison is against the template URL in
		// effect before this save.
		String localFName = Brander.getInstance().getCustomTemplateUrl();
		if (!localFName.equals(customTemplate)){
			reloadEverything = true;
		}
			
		// Create the branding file and reload it
		Brander.getInstance().createBrandingFile(imgPath, header, tagLine, link, "", request.getParameter(StringDecoder.decode("")), customTemplate);
		Brander.getInstance().init(true);
		
		// Reload images and the template only if the template changed
		Brander.getInstance();
		if (reloadEverything){
			Brander.getInstance().initializeImage();
			BrandingTemplate.getInstance().reload();
		}
		
		// Save the checkbox flag
		boolean newValue = request.getParameter(StringDecoder.decode("")) != null;
		try {
			// A false result means the key does not exist yet, so it is added with type 4, the
			// type this code uses for boolean flags.
			if (!AppConfig.getInstance().setConfigValue("", "" + newValue)){
				AppConfig.getInstance().addConfigValue("", "" + newValue, (short) 4);
			}
			AppConfig.getInstance().saveConfig();
		} catch (InvalidInputException e1) {
			LoggingFW.log(40000, this, e1.getMessage());
		}
		
		// Reload the page and show an error if template did not load
		if (BrandingTemplate.getInstance().getLoadErrors() != null){
			request.setAttribute(StringDecoder.decode(""),""+BrandingTemplate.getInstance().getLoadErrors());
		}else{
			request.setAttribute(StringDecoder.decode(""),StringDecoder.decode(""));
		}	
		worker.forward(StringDecoder.decode(""), request, response);
	}
}
