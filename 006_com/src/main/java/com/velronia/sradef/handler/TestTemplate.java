/*
 * Previews a template by building a throwaway site named templateTestSite and running it through
 * the new-site questionnaire inherited from AddNewSite. handle requires a template name and stores
 * it in a request attribute. It then calls displayStepOne when no step is given, or
 * handleQuestionaire for the matching step value. displayStepOne clears any earlier test site,
 * publishes the template and copies its content. It stores the site objects in the session before
 * showing the questionnaire.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.draft.PageBase;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.template.TemplateFolder;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.util.SiteDataCopier;

import java.io.File;
import java.io.IOException;

public class TestTemplate extends AddNewSite {

	/**
	 * Overrides the closing step to ask one question with a fixed image and a link built from the
	 * controller path and a value read from the request attributes.
	 */
	@Override
	protected void displayLastStep() {

		final String imagePath = unnamed.StringDecoder.decode("");

		final String downloadPage = StaticConfig.getInstance().getControllerPath() + unnamed.StringDecoder.decode("")+ request.getAttribute(unnamed.StringDecoder.decode(""));
		askQuestion(unnamed.StringDecoder.decode(""), imagePath, downloadPage);
	}

	@Override
	public boolean handle() {

		final String templateName = request.getParameter(unnamed.StringDecoder.decode(""));
		final String stepStr = request.getParameter(unnamed.StringDecoder.decode(""));

		if(templateName==null || templateName.length()==0){
			this.displayError(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
			return true;
		}

		request.setAttribute(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
		request.setAttribute(unnamed.StringDecoder.decode(""), templateName); // Save for future steps

		if(stepStr==null || stepStr.length()==0){
			this.displayStepOne(templateName);
			return true;
		}

		// A step value other than the expected one renders nothing and still reports the request
		// as handled.
		if(stepStr.equals(unnamed.StringDecoder.decode(""))){
			this.handleQuestionaire();
		}

		return true;
	}

	protected void displayStepOne(String templateName) {
		// Collect the files and construct the Site Data holder object

		final String siteDirectory = SiteManager.getInstance().toPathSegment("templateTestSite");
		final File siteDirectoryFile = new File(siteDirectory);
		// A leftover test site from an earlier run is deleted first; if deletion fails the request
		// stops with a server error before any files are written.
		if(siteDirectoryFile.exists() && !FileUtils.deleteDirectory(siteDirectoryFile)){
			LoggingFW.log( 40000, this, unnamed.StringDecoder.decode("") + siteDirectory);
			displayInternalServerError();
			return;
		}

		// Collect details about the template
		TemplateFolder folder = TemplateRegistry.getInstance().getTemplate(templateName);

		final ExSITE exSiteObj = new ExSITE(null);
		exSiteObj.setDIRNAME("templateTestSite");
		exSiteObj.setSITENAME("templateTestSite");
		exSiteObj.setSTATUS("");

		final PageBase newSiteDataHolder = new PageBase();
		newSiteDataHolder.setFolder("");
		newSiteDataHolder.setName("password");
		newSiteDataHolder.setBasePath("templateTestSite");
		newSiteDataHolder.setTitle(templateName);
		newSiteDataHolder.setCategory("Other");
		newSiteDataHolder.setItems(folder.getItems());

		// Publish the template resources
		SiteManager.getInstance().publishSiteTemplate(
				newSiteDataHolder.getBasePath(),
				newSiteDataHolder.getCategory(),
				newSiteDataHolder.getTitle(),
				newSiteDataHolder.getItems()
				);

		// Copy the template content into the test site
		final SiteDataCopier copyService = new SiteDataCopier();
		try {
			// A copy failure is only logged; the questionnaire is still shown.
			copyService.copySite(exSiteObj);
		} catch (IOException ex) {
			LoggingFW.log( 40000, this, unnamed.StringDecoder.decode("") + ex.getMessage());
		}

		// Both objects are kept in the session so they outlive this request.
		request.getSession().setAttribute("newSiteDataHolder", newSiteDataHolder);
		request.getSession().setAttribute("sessionsite", exSiteObj);
		response.addHeader(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));

		this.displayVariableQuestionaire(newSiteDataHolder, 0);
	}
}
