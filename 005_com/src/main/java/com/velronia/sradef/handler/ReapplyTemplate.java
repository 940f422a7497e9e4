/*
 * Reapplies the current site's template as a multi-step flow selected by one request parameter,
 * after first refusing the default site. A blank parameter shows the first page. The start step
 * restores the template from its backup, rebuilds a SiteContext from the current site and the
 * template variables, writes the template files, and stores both the context and the template in
 * the session. Later questionnaire steps read those session objects, save the submitted variables,
 * apply the template again, and show the next questionnaire page.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.settings.SiteContext;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.util.SiteTemplates;

import java.util.List;

import unnamed.StringDecoder;

/**
 * Reapplies the template of the current site.
 */
public class ReapplyTemplate extends AddNewSite {

	/**
	 * Depends on the context that startReapplicationProcess put in the session. A "Text" result
	 * shows questionnaire mode 1 and an "Anchor" result shows mode 2; any other result leaves rz
	 * false, which shows an error titled altTitle and removes NoCachePlease from the session.
	 */
	protected void handleQuestionaire(String altTitle) {
		boolean rz = false;
		SiteContext ctx = (SiteContext)request.getSession().getAttribute("newSiteDataHolder");
		if ( ctx == null ) {
			displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			return;
		}
		request.setAttribute(StringDecoder.xorDecode(""), this.worker.getCurrentOperation() );
		
		
		// Saving has to happen before the next questionnaire page is chosen, because its return
		// value selects the mode.
		String didWhat = saveModifiedVariables(ctx);
		
		if ( didWhat.equals("Text")) {
			rz = displayVariableQuestionaire (ctx, 1);
		}  else if ( didWhat.equals("Anchor")) {
			rz = displayVariableQuestionaire (ctx, 2);
		}
		
		// Display error if necessary
		if ( rz == false ) {
			displayError(StringDecoder.xorDecode(""), altTitle);
			request.getSession().removeAttribute("NoCachePlease");
		}
	}
	
	/**
	 * Extends the inherited save so that, after the request values are stored into ctx, the
	 * template kept in the session is applied again and the site reflects each answered step.
	 */
	@Override
	protected String saveModifiedVariables ( SiteContext ctx) {
		// Make sure to get the most recent template object
		Template t = (Template)request.getSession().getAttribute("currentTemplateObject");
		String didWhat = saveModifiedVariablesFromRequest (ctx);
		SiteTemplates.getInstance().applyTemplate(ctx, t);	
		return didWhat;
	}
	
	@Override
	public boolean  handle () {
		String param = request.getParameter(StringDecoder.xorDecode(""));
		// The default-site check runs before any step is chosen, so every stage is refused for
		// that site.
		if (checkForDefaultSite()) {
			return true;
		}

		
		// A parameter value that matches none of these branches does nothing and still returns
		// true.
		if ( param == null || param.trim().length() == 0 ) {
			displayFirstStep ();
		} else if ( param.equals(StringDecoder.xorDecode(""))) {
			startReapplicationProcess();
		} else if ( param.equals(StringDecoder.xorDecode(""))) {
			handleQuestionaire(StringDecoder.xorDecode(""));
		}
	
		return true;
	}
	
	protected boolean checkForDefaultSite() {
		if (SiteTemplates.getInstance().isDefaultSite2(request)) {
			displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			return true;
		}
		return false;
	}
	
	
	protected void startReapplicationProcess () {
		// Get the template
		Template t = new Template ();
		// Backup mode is switched on before the restore so that the template is read from its
		// backup.
		t.enableBackupMode();
		String TmplPath = "htdocs/webapps/ROOT/"+SiteTemplates.getInstance().getContextPath(request);
		// If the restore fails, the error is logged and shown, and the session is left untouched.
		if (t.restoreFromBackup(TmplPath) == false ) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode(""))
								.append(t.getLastError()).toString() );
			displayError(StringDecoder.xorDecode(""), t.getLastError() );
			return;
		}
		
		
		
		// Recreate site context object
		ExSITE site = SiteTemplates.getInstance().getCurrentSite(request);
		String sitename = site.getSITENAME();
		String siteaddress = site.getSITECATEGORY();
		List vl = t.getVariables();
		
		SiteContext ctx = new SiteContext ();
		ctx.setSiteTitle(TmplPath);
		ctx.setSites (vl);
		ctx.setSiteName(sitename);
		ctx.setSiteAddress(siteaddress);
		
		
		SiteTemplates.getInstance().writeTemplateFiles(sitename, siteaddress, t, vl, false);
		
		// Place in session so it can be used to update values entered into other forms
		request.getSession().setAttribute("newSiteDataHolder", ctx);
		
		// Both session attributes are read back by handleQuestionaire and saveModifiedVariables in
		// later requests.
		request.getSession().setAttribute("currentTemplateObject", t);
		
		request.setAttribute(StringDecoder.xorDecode(""), this.worker.getCurrentOperation() );
		
		// Display Questionaire with first Text variable
		displayVariableQuestionaire (ctx,0);
	}
	
	
	protected void displayFirstStep() {
		dispatchToJsp(StringDecoder.xorDecode(""));
	}

	
}
