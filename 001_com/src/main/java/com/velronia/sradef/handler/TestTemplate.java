/*
 * Tries out a template by building a throwaway site named templateTestSite and running the
 * inherited AddNewSite questionnaire against it. handle requires a template parameter. With no
 * step it runs displayStepOne, which installs the template, copies site files and stores the site
 * objects in the session. With the matching step value it hands over to handleQuestionaire.
 * displayLastStep overrides the final prompt with a URL built from the controller path.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.menu.SiteBase;
import com.velronia.sradef.template.TemplateFolder;
import com.velronia.sradef.template.TemplateManager;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.ResourceCopier;
import com.velronia.sradef.util.SiteManager;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

public class TestTemplate extends AddNewSite {
	
	@Override
	protected void displayLastStep() {
		
		String dirName = StringDecoder.decode("");
		
		// Current view to display 
		String url = StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("") + request.getAttribute(StringDecoder.decode(""));
				
		askQuestion(StringDecoder.decode(""), dirName, url);
	}

	/**
	 * @param templateName name of the template to test
	 */
	protected void displayStepOne(String templateName) {

		String siteDir = SiteManager.getInstance().withPrefix("templateTestSite");
		File sf = new File(siteDir);
		// A path that does not exist yet passes; only an existing path that FileUtil finds
		// unusable stops the run with an internal server error.
		if(sf.exists() && !FileUtil.isUsableDirectory(sf)) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + siteDir);
			displayInternalServerError();
			return;			
		}
		
		// -- Get the template
		TemplateFolder template = TemplateManager.getInstance().findByName(templateName);
		
		
		ExSITE site = new ExSITE(null);
		site.setDIRNAME("templateTestSite");
		site.setSITENAME("templateTestSite");
		site.setSTATUS("");
		
		SiteBase siteData = new SiteBase();
		siteData.setDomain("");
		siteData.setSiteName("password");
		siteData.setPath("templateTestSite");
		siteData.setLabel(templateName);
		siteData.setFolder("Other");
		siteData.setEntries(template.getEntries());	
		
		// -- Install the template
		SiteManager.getInstance().installTemplate(siteData.getPath(), siteData.getFolder(), siteData.getLabel(), siteData.getEntries());		
				
		// -- Copy etc directory from the template
		ResourceCopier rc = new ResourceCopier();
		// A failed copy is only logged, so the questionnaire is still shown with whatever the
		// install step produced.
		try {
			rc.copySiteDirectory(site);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		
		// -- Stuff the solution into session object			
		request.getSession().setAttribute("newSiteDataHolder", siteData);		
		request.getSession().setAttribute("sessionsite", site);
       
		response.addHeader(StringDecoder.decode(""), StringDecoder.decode(""));

		// -- Display the form
		displayVariableQuestionaire(siteData, 0);
	}
	

	@Override
	public boolean handle() {
		
		// Get template name
		String template = request.getParameter(StringDecoder.decode(""));		
		String step     = request.getParameter(StringDecoder.decode(""));		
		
		// Check parameters
		if(template == null || template.length() == 0) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;	
		}
		
		// Start step one
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), template);
				
		if(step == null || step.length() == 0) {			
			displayStepOne(template);
			return true;
		}		
				
		// A step value that is neither empty nor the matching value falls through to return true
		// without sending any output.
		if(step.equals(StringDecoder.decode(""))) {
			
			// -- Proceed with questions
			handleQuestionaire();
			
			return true;
		}				
		return true;
	}

}
