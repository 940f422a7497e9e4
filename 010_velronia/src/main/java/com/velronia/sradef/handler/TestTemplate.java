/*
 * Runs the new-site wizard against a fixed throwaway site so a template can be tried out. With no
 * step parameter it builds the test site from the named template and starts the variable
 * questionnaire. A matching step value continues the inherited questionnaire handling. The final
 * step asks a question that links to a path built from the controller path.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.newsite.PageModel;
import com.velronia.sradef.template.SiteTemplate;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.util.DirectoryCopier;
import com.velronia.sradef.util.SiteManager;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

public class TestTemplate extends AddNewSite {

	@Override
	protected void displayLastStep() {
		String lastMsg = StringDecoder.decode("TbH_jghxnU-B9mmYVQkl6g");
		// The link target ends with a value taken from a request attribute, which must be set
		// earlier in the request for the path to be complete.
		String path = StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("rdzQCIWpu30iJPn4d6AYA3" ) + request.getAttribute(StringDecoder.decode("XT3f1QNV9CwptCjczDcnppr1i1fXFpe5_aK01nRZ"));
		askQuestion(StringDecoder.decode("Lpt2TSXIfGSBeXKjzfnmzQ"), lastMsg, path );
	}

	/**
	 * Prepares the test site once per run. It copies template resources, creates the site
	 * directories, stores the model and site in the session, and shows the first questionnaire
	 * page (index 0).
	 */
	protected void displayStepOne(String templName) {
	
		// Create a dummy site 
		String dirName = SiteManager.getInstance().withPrefix("templateTestSite");
			
		// An existing, non-empty test site directory is an error
		File f;
		// A missing or empty directory is allowed. Only leftover content aborts with a server
		// error.
		if ((f=new File(dirName)).exists() &&  !FileUtil.isEmptyDirectory(f)) {
			LoggingFW.log(40000,  this, StringDecoder.decode("C-N37V9aEdfM0kz8HzBfCd9odcSAm0qj")+ dirName );
			displayInternalServerError();
			return; 
		}
		SiteTemplate tpl = TemplateRegistry.getInstance().findTemplateByName(templName);
		
		ExSITE site = new ExSITE(null);
		site.setDIRNAME("templateTestSite");
		site.setSITENAME("templateTestSite");
		site.setSTATUS("");

		// Create new data holder object and set its attributes 
		PageModel siteModel = new PageModel();
		siteModel.setStatus(StringDecoder.decode("FbdtmeaN88_vMwmyq5_QtQ"));
		siteModel.setHeading("password");
		siteModel.setPath("templateTestSite");
		siteModel.setTitle(templName);
		siteModel.setMessage("Other");
		siteModel.setItems(tpl.getTemplateTags());
	
		// Resources are copied using the model's path, message, title and template tags, so the
		// model must be filled in first.
		SiteManager.getInstance().copyTemplateResources(siteModel.getPath(), siteModel.getMessage(), siteModel.getTitle(), siteModel.getItems());

		// Create the site directories
		DirectoryCopier helper = new DirectoryCopier(); 
		try {
			// A directory copy failure is only logged. The session is still populated and the
			// questionnaire is still shown.
			helper.copySite(site);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("LWM7nRKu3SYSbSJW37nFVg") + e.getMessage());
		}
		
		// Store the siteModel object and the site in the session
		request.getSession().setAttribute("newSiteDataHolder", siteModel);
		request.getSession().setAttribute("sessionsite", site);			

		response.addHeader(StringDecoder.decode("2KRR07lX4liH1cFKn7CsIw"), StringDecoder.decode("YF9iZWZvcmU9R1R8SmFuIDI1LCAyMDAyIDA6MDA6MDAgR01U"));
			
		displayVariableQuestionaire(siteModel, 0);
	}
	
	@Override
	public boolean handle() {
		// Any non-empty step value other than the one matched below does nothing and still returns
		// true.
		String step = request.getParameter(StringDecoder.decode("MBJtqDwJrhbRgLtTG3lHTw"));
		String templName = request.getParameter(StringDecoder.decode("StlsPkTcIi1jU902t0tx4w"));
		
		// The template name is required for every step because it is stored on the request for the
		// later pages.
		if (templName==null || templName.length()==0) {
			displayError(StringDecoder.decode("ujzrqnlERffFr4kBzXpI9w"), StringDecoder.decode("M4UF1-chXJ5tvnC9lqrroz9OROneeJoZ"));
			return true;
		}
		
		request.setAttribute(StringDecoder.decode("wXgdDzxJjZ0-0DNdxySacDoi7MxbAYhm"), StringDecoder.decode("z7uUJe-YPP-E9aUv2a4oO9mBs7W3qso9"));
		request.setAttribute(StringDecoder.decode("Ft5kqQ_cpFqzNPuFEJPtvQ"), templName);

		if (step == null || step.length() == 0) {
			displayStepOne(templName);
		}else if (step.equals(StringDecoder.decode("dqderS977-U7o4U-IeOuHA"))){
			handleQuestionaire();
		}
		
		return true;
	}

}
