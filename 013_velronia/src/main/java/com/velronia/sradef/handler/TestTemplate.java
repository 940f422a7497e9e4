/*
 * Tries out a template by building a scratch site named templateTestSite from it and walking the
 * user through the site questionnaire inherited from AddNewSite. Step one wipes any earlier test
 * site, registers a fresh one and puts its data in the session. Step "3" continues the
 * questionnaire. The last step asks whether to keep the template, and "no" leads to the remove
 * handler's delete link.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.site.NewSiteData;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.util.HostRequestHelper;
import com.velronia.sradef.util.ProfileSync;

import java.io.File;
import java.io.IOException;

public class TestTemplate extends AddNewSite {

	@Override
	protected void displayLastStep() {
	    askQuestion(
	    		"Template upload is complete. Would you like to keep this template? <br>" +
	    		"<br>If you click <b>NO</b> this template will be removed.", 
	    		"ResetSite.jsp",
				StaticConfig.getInstance().getControllerPath() + "?operation=rmtm&st=ok2del&tname=" + request.getAttribute("tname"));
	}

    /**
     * The old directory is removed first so the new test site starts empty; if that fails, the
     * request stops with a server error.
     */
    protected void displayStepOne( String templateName) {

    	String targetName = HostRequestHelper.getInstance().getSitePath("templateTestSite");
		File target = new File(targetName);
		if (target.exists()) {
			if (!FileUtil.deleteRecursively( target)) {
				LoggingFW.log(40000, this, "Unable to delete " + targetName);
				displayInternalServerError();
				return;
			}
		}

		Template template = TemplateRegistry.getInstance().findTemplate(templateName);

		ExSITE platSite = new ExSITE(null);
		platSite.setName("templateTestSite");
		platSite.setPath("templateTestSite");
		platSite.setStatus("B");
		
		NewSiteData initialDataHolder = new NewSiteData();
		initialDataHolder.setEmail("tester@site.example");
		initialDataHolder.setPassword("password");
		initialDataHolder.setSiteName("templateTestSite");
		initialDataHolder.setTemplateName(templateName);
		initialDataHolder.setType( "Other");
		initialDataHolder.setSource(template.getSource());
		
		// The site is registered with the same email, password, type and name held in the data
		// holder, so the two stay in agreement.
		HostRequestHelper.getInstance().registerSite( initialDataHolder.getPassword(), 
				initialDataHolder.getEmail(), initialDataHolder.getType(), initialDataHolder.getSiteName());
		
		// Synchronize JSP files with the file system
		ProfileSync ps = new ProfileSync();
		try {
			// A sync failure is only logged; the questionnaire is still shown.
			ps.syncProfile(platSite);
		} catch( IOException ioExp ) {
			LoggingFW.log(40000, this, "Unable to synchronize JSP files. " + ioExp.getMessage());
		}
		
		// Display the first page of the questionnaire
		request.getSession().setAttribute("newSiteDataHolder", initialDataHolder);
		request.getSession().setAttribute("sessionsite", platSite);
		response.addHeader("Cache-Control", "no-cache");
		displayVariableQuestionaire(initialDataHolder, 0);
    }
    
	@Override
	public boolean handle() {

		String tname = request.getParameter("tname");
		String st = request.getParameter("st");
		if( tname == null || tname.length() == 0) {
			displayError("Invalid request", "Your request is either invalid or incomplete");
			return true;
		}
		
		request.setAttribute("nextOpp", "testt");
		request.setAttribute("tname", tname);
		// Any st other than empty or "3" does nothing beyond setting the two attributes above.
		if( st == null || st.length() == 0 ) {
			displayStepOne(tname);
		} else if( st.equals("3")) {		
			handleQuestionaire();
		}
		return true;
	}
}
