/*
 * Runs a two-step site creation form and keeps the data between the steps in the HTTP session.
 * process() first calls validateForm(), which answers and stops any request for the root site. It
 * then dispatches on an action parameter. One action runs handleRegister(), which restores a
 * Template from the site's backup folder, builds a SiteContext, writes the site template and
 * stores both objects in the session. The other runs cleanup(), which reads them back, creates the
 * site through applyRequest() and checks access, so handleRegister must have run earlier in the
 * same session.
 */
package com.velronia.sradef.handlers;

import com.velronia.sradef.backup.WebSiteManager;
import com.velronia.sradef.records.Snapshot;
import com.velronia.sradef.site.SiteContext;
import com.velronia.sradef.template.Template;
import com.velronia.commons.util.logging.LoggingFW;
import java.util.List;

import unnamed.StringDecoder;

public class NewSiteHandler extends RegistrationPage2{


    @Override
	public boolean process() {
		
		// The action is read before validation but only used after it. A blank or missing action
		// redirects without a message, and an action that matches neither known value does nothing
		// and still returns true.
		String action0 = request.getParameter(StringDecoder.decode(""));

		/////////////////////////////////////////////////
		// Ensure that the form is valid
		/////////////////////////////////////////////////
		if(validateForm())
			return true;
		
		/////////////////////////////////////////////////
		// Process the operation
		/////////////////////////////////////////////////
		if(action0==null || action0.trim().length()==0) // None has been selected
			showError();
		else
		if(action0.equals(StringDecoder.decode("")))
			handleRegister();
		else
		if(action0.equals(StringDecoder.decode("")))		
			cleanup(StringDecoder.decode(""));
		
		return true;
		
	}
	
	/**
	 * Only redirects; no error text is set on the request here.
	 */
	protected void showError() {
		redirectTo(StringDecoder.decode(""));		
	}
	
	/**
	 * Second step: depends on the session objects stored by handleRegister, and shows errorMsg
	 * when the access check does not pass.
	 */
	protected void cleanup(String errorMsg) {

		
		SiteContext hud; // Holds the new site data
		/////////////////////////////////////////////////
		// The following data must be available
		/////////////////////////////////////////////////
		hud=(SiteContext)request.getSession().getAttribute("newSiteDataHolder");
		// A missing holder, for example when the session expired or the register step never ran,
		// shows a message and stops before any site is created.
		if(hud==null) {
			showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
    	request.setAttribute(StringDecoder.decode(""), this.pageRenderer.getProfile());   	
    	
		String osAuth;
		boolean authorized=false;
		
		// applyRequest creates the site before this check. A "Text" result checks access at level
		// 1 and "Anchor" at level 2; any other result leaves authorized false, so the error
		// message is shown.
		if( (osAuth=applyRequest(hud)).equals("Text")) {
			authorized=checkAccess(hud,1);
		}else if (osAuth.equals("Anchor")) {
			authorized=checkAccess(hud,2);
		}
		if(!authorized) {
			showMessage(StringDecoder.decode(""), errorMsg);
			request.getSession().removeAttribute("NoCachePlease");
		}
	}
	
	/**
	 * Returns copyParameters' result unchanged so cleanup can branch on it. The template comes
	 * from the session object stored by handleRegister.
	 */
	@Override
	protected String applyRequest(SiteContext hud) {
		Template tempObj0 = (Template)request.getSession().getAttribute("currentTemplateObject");
		String osAuth = copyParameters(hud);

		WebSiteManager.getInstance().createSiteWith(hud, tempObj0);

		return osAuth;
	}
	
	/**
	 * Returns true when the request has already been answered (root site), which makes process()
	 * stop; false lets processing continue.
	 */
	protected boolean validateForm() {
			
		if(WebSiteManager.getInstance().isRootSite(request)) {
			showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;				
		}
		
		return false;
		
	}
	
	protected void handleRegister() {
		
		
		/////////////////////////////////////////////////
		// Load up the template
		/////////////////////////////////////////////////
		Template tempObj0 = new Template();
		tempObj0.enableBackupMode();
		String doc;

		// If getContextPath returns "shop", the folder is "htdocs/webapps/ROOT/shop".
		doc = new StringBuilder("htdocs/webapps/ROOT/").append(WebSiteManager.getInstance().getContextPath(request)).toString();

		// On failure the error is logged at level 40000 and shown. The method returns before the
		// session is touched, so any holder left by an earlier run stays in place.
		if(!tempObj0.restoreFromBackup(doc)) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+tempObj0.getLastError());
			showMessage(StringDecoder.decode(""), tempObj0.getLastError());
			return;
			
		}
		
    	/////////////////////////////////////////////////
		// Get the web site contextPath
		/////////////////////////////////////////////////
    	Snapshot ss1= WebSiteManager.getInstance().getSiteInfo(this.request);
    	String contextPath=ss1.getContextPath();
    	String name0=ss1.getName();
    	
		/////////////////////////////////////////////////
		// Update the HUD
		/////////////////////////////////////////////////
		List templList=tempObj0.getTemplates();
		SiteContext hud=new SiteContext();
		hud.setPath(doc);
		hud.setTemplates(templList);
		
		hud.setContextPath(contextPath);
		hud.setName(name0);
		// The template is written before the session is updated, so it is written even if a later
		// step fails.
		WebSiteManager.getInstance().writeSiteTemplate(contextPath, name0, tempObj0, templList, false);
				
		/////////////////////////////////////////////////
		// Update HttpSession
		/////////////////////////////////////////////////    	
		request.getSession().setAttribute("newSiteDataHolder", hud);
		// cleanup and applyRequest read these two session keys back in the next step.
		request.getSession().setAttribute("currentTemplateObject", tempObj0);
		request.setAttribute(StringDecoder.decode(""), this.pageRenderer.getProfile());
		
		/////////////////////////////////////////////////////
		// Check the access
		/////////////////////////////////////////////////////
		checkAccess(hud,0);
	}

}
