/*
 * Changes the template of the current site, reusing the questionnaire steps inherited from
 * ReapplyTemplate. handle does nothing more for the default site. Otherwise it marks the session,
 * sets a response header, and uses the method parameter to choose between the first-step page, the
 * template list, starting the change and answering the questionnaire. Starting the change fills a
 * PageBase from the chosen template and the site's name and category, and removes the files listed
 * in the site's resources folder. It then publishes the template through SiteManager and keeps the
 * page and TemplateFolder in the session for the questionnaire requests that follow.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.draft.PageBase;
import com.velronia.sradef.template.TemplateFolder;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.util.SiteManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

import unnamed.StringDecoder;

public class ChangeTemplate extends ReapplyTemplate
{
	/** Starts changing the template of the current site. */
	protected void startChangingProcess() {
		
		PageBase page = new PageBase();
		
		// The template parameter is required, because its value becomes the page title used to
		// find the TemplateFolder.
		if (request.getParameter(StringDecoder.decode("")) == null) {
			this.displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		String siteName = SiteManager.getInstance().getSiteName(request);
		
		page.setTitle(request.getParameter(StringDecoder.decode("")));
		page.setBasePath(siteName);
		page.setCategory(SiteManager.getInstance().getCurrentSite(request).getSITECATEGORY());
		
		// Old resource files are removed before the new template is published into the same site.
		this.deleteOlderFilesFromResourcesFolder();
		
		TemplateFolder folder = TemplateRegistry.getInstance().getTemplateFolder(page.getTitle());
		page.setItems(folder.getVariables());
		
		SiteManager.getInstance().publishSiteTemplate(page.getBasePath(), page.getCategory(), page.getTitle(), page.getItems());
		
		// The page and folder are kept in the session so they survive across the questionnaire's
		// separate requests.
		request.getSession().setAttribute("", page);
		request.getSession().setAttribute("", folder);
		request.setAttribute(StringDecoder.decode(""), worker.getBaseUrl());
		// Step 0 is the first question. A false result is logged with a new Throwable so the stack
		// trace shows where it happened.
		if (!this.displayVariableQuestionaire(page, 0)) {
			LoggingFW.log(40000, this, 
					StringDecoder.decode("")
					, new Throwable());
			this.displayInternalServerError();
		}
	}

	/**
	 * Deletes the files named in the list file of the site's resources
	 * folder.
	 */
	protected void deleteOlderFilesFromResourcesFolder() {
		String basePath = new  StringBuilder("").append(SiteManager.getInstance().getDirPrefix(request)).toString();
		File f = new File(new StringBuilder(basePath).append("").toString());
		// Without the list file there is nothing to delete, so the method returns quietly.
		if (!f.exists())  {
			return;
		}
		try {
			FileReader fr = new FileReader(f);
			LineNumberReader lnr = new LineNumberReader(fr);
			String line=null;

			// Each line names one file relative to the base path. The result of delete is ignored,
			// so missing files are skipped silently.
			while ((line=lnr.readLine())!=null){
				new File(new StringBuilder(basePath).append("").append(line.toString()).toString()).delete();
			}
			lnr.close();
		} catch (IOException e) {
			// An IOException is only logged, so deletion stops at the failing point and the change
			// process carries on.
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
	}


	@Override
	public boolean handle() {
		
		// When checkForDefaultSite returns true, the request counts as handled and none of the
		// steps run.
		if (this.checkForDefaultSite()) {
			return true;
		}
		
		request.getSession().setAttribute("", StringDecoder.decode(""));
		response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));

		String method = request.getParameter(StringDecoder.decode(""));
		// A null or empty method shows the first step.
		if (method == null || method.equals("")) {
			this.displayStepOne();
		}
		else
		if (method.equals(StringDecoder.decode(""))|| method.equals(StringDecoder.decode(""))) {
			request.setAttribute(StringDecoder.decode(""), worker.getBaseUrl());
			this.displayTemplates(null);
		}
		else
		if (method.equals(StringDecoder.decode(""))) {
			this.startChangingProcess();
		}
		else
		if (method.equals(StringDecoder.decode(""))) {
			this.handleQuestionaire(StringDecoder.decode(""));
			return true;
		}
		// Every branch returns true, including a method value that matches none of them.
		return true;
	}
	
	/**
	 * Shows the first step of the template change.
	 */
	protected void displayStepOne() {
		dispatchToJsp(StringDecoder.decode(""));
	}	
}
