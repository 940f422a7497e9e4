package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.settings.SiteContext;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.util.SiteTemplates;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

import unnamed.StringDecoder;

/**
 * After a Website template is selected the user is presented with
 * a few choices. If he does not want to make any changes, he can 
 * simply apply the changes.
 *
 */

public class ChangeTemplate extends ReapplyTemplate {
	
	/**
	 * When proceeding to StepTwo, the template has to be found
	 * and imported into the database. The User is then asked to 
	 * finish the remaining steps.
	 */

	protected void startChangingProcess() {
		SiteContext sw = new SiteContext ();
		
		/**
		 * The user selected the template
		 */
		String templateName = request.getParameter(StringDecoder.decode(""));
		
		if (templateName == null) {
			displayError (StringDecoder.decode(""),
					StringDecoder.decode(""));
			return;
		}
		
		/*
		 * Set the presets
		 */
		String siteName = SiteTemplates.getInstance().getSiteName( request );
		sw.setSiteTitle( request.getParameter(StringDecoder.decode("")) );
		sw.setSiteName(siteName);
		sw.setSiteAddress( SiteTemplates.getInstance().getCurrentSite( request).getSITECATEGORY() );
		
		deleteOlderFilesFromResourcesFolder();
		
		/*
		 * Prepare to convert the template and display information
		 * on the screen for interaction.
		 */
		Template template = TemplateRegistry.getInstance().findByName(sw.getSiteTitle());
		sw.setSites (template.getVariables());
		
		SiteTemplates.getInstance().importTemplate (sw.getSiteName(), sw.getSiteAddress() , 
				sw.getSiteTitle() , sw.getSites() );
		/*
		 * Cache the objects for later use:
		 * SiteContext - the site's name, address, title etc
		 * Template - This would contain all the variables that need to be replaced
		 */
		request.getSession().setAttribute("",sw);
		request.getSession().setAttribute("",template);
		request.setAttribute(StringDecoder.decode(""), worker.getCurrentOperation() );
		if (displayVariableQuestionaire(sw,0)) {
			return;
		}
		LoggingFW.log(40000, this, 
				StringDecoder.decode(""),
				new Throwable ());
		displayInternalServerError ();
	}
	
	
	/**
	 * While converting a new template, the old resources of the imported template
	 * are removed.
	 */
	protected void deleteOlderFilesFromResourcesFolder() {
		/*
		 * Each line of the list file names a file that is removed.
		 */
		String contextPath = "" + SiteTemplates.getInstance().getContextPath( request );
		File fl = new File (contextPath+ "");
		if (fl.exists() == false) {
			return;
		}
		try {
			LineNumberReader lnr = 
				new LineNumberReader (new FileReader (fl));
			String fileString;
			while ((fileString = lnr.readLine()) != null) {
				fl = new File (contextPath + "" + fileString );
				fl.delete();
			}
			lnr.close();
		}
		catch (IOException ie) {
			LoggingFW.log(40000, this, ie.getMessage(), ie);
		}
	}
	
	
	/**
	 * Display the first step of the template change.
	 */
	protected void displayStepOne() {
		
		/*
		 * Simply forward to the jsp
		 */
		dispatchToJsp(StringDecoder.decode(""));
		
	}




	/**
	 * The main entry point for handling the change of a site template
	 */
	@Override
	public boolean handle() {
		if (checkForDefaultSite() == true) {
			return true;
		}
	
		/*
		 * Resetting the flag
		 */
		request.getSession().setAttribute("" , StringDecoder.decode(""));
		
		response.setHeader( StringDecoder.decode("") , 
				StringDecoder.decode(""));

		
		String action = request.getParameter(StringDecoder.decode(""));
		/*
		 * No action given. Hence invoking step one
		 */
		if (action == null || action.equals("")) {
			displayStepOne ();
		}
		/*
		 * The template list is rendered.
		 */
		else if (action.equals(StringDecoder.decode("")) == true || 
				action.equals(StringDecoder.decode("")) == true) {
			request.setAttribute( StringDecoder.decode("") , worker.getCurrentOperation());
			displayTemplates(null);
		}
		/*
		 * The next process is initiated.
		 */
		else if (action.equals(StringDecoder.decode("")) == true) {
			startChangingProcess();
		}
		/*
		 * Reading the questionaire
		 */
		else if (action.equals(StringDecoder.decode("")) == true) {
			handleQuestionaire (StringDecoder.decode(""));
		}
	
		return true;
	}


}
