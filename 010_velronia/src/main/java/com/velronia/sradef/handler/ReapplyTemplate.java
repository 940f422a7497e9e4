package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.newsite.PageModel;
import com.velronia.sradef.template.SiteTemplate;
import com.velronia.sradef.util.SiteHelper;

import java.util.List;

/** 
 *  This class reapplies the template on an existing site.
 */
public class ReapplyTemplate extends AddNewSite {

	@Override
	public boolean handle() {
		String step = request.getParameter( unnamed.StringDecoder.decode("") ) ;
		
		// Disallow this command to run for the Default site
		//
		if ( checkForDefaultSite() ) return true ;
		
		if ( step == null || step.trim().length() == 0 ) {
			displayFirstStep() ;
		} else if ( step.equals( unnamed.StringDecoder.decode("") ) ) {
			startReapplicationProcess() ;
		} else if ( step.equals( unnamed.StringDecoder.decode("") ) ){
			handleQuestionaire( unnamed.StringDecoder.decode("") ) ;
		}
		return true ;
	}
	
	/**
	 * Displays the first page where the user gets to confirm re-applying
	 * the template.
	 */
	
	protected void displayFirstStep() {
		dispatchToJsp( unnamed.StringDecoder.decode("") ) ;
	}

	/**
	 * Restores the template backup into the site directory, writes the
	 * template files and starts the variable questionaire.
	 */
	
	protected void startReapplicationProcess() {
		// Create an empty template object first
		final SiteTemplate template = new SiteTemplate() ;
		
		// Restore the backup
		template.enableBackup() ; // This line is must to enable the backup 
		String destination = "htdocs/webapps/ROOT/" + SiteHelper.getInstance().getContextPath( request ) ;
		boolean bRestored = template.restoreBackup( destination ) ;
		if ( bRestored == false ) {
			LoggingFW.log(  40000, this, unnamed.StringDecoder.decode("") + template.getErrorMessage() ) ;
			displayError( unnamed.StringDecoder.decode("") , template.getErrorMessage() ) ;
			return ;
		}
		
		// Get the template variables
		final ExSITE site = SiteHelper.getInstance().getCurrentSite(request) ;
		final String sitename = site.getSITENAME() ;
		final String path = site.getSITECATEGORY() ;
		List tags = template.getTemplateTags() ;
		final PageModel model = new PageModel() ;
		model.setTitle( destination ) ;
		model.setItems( tags ) ;
		model.setPath( sitename ) ;
		model.setMessage( path ) ;
		
		// Create template files without any modification
		SiteHelper.getInstance().writeTemplateFiles( sitename, path, template, tags, false ) ;
		
		// Save the template instance and the PageModel instance in the session
		request.getSession().setAttribute( "newSiteDataHolder", model ) ;
		request.getSession().setAttribute( "currentTemplateObject", template ) ;
		
		// Pass the command prefix on to the page
		request.setAttribute( unnamed.StringDecoder.decode(""), worker.getPrefix() ) ;
		
		// Ask for variable type
		displayVariableQuestionaire( model, 0 ) ;
		
	}
	
	/**
	 * Commit the changes made by the user in this template. For this, use the
	 * template object definition (which has backup enabled) and the form
	 * values and write the template files.
	 */
	
	@Override
	protected String saveModifiedVariables( PageModel model ) {
		// Get the template object - it is used to create the template
		String tag = null ;
		SiteTemplate template = (SiteTemplate)request.getSession().getAttribute( "currentTemplateObject" ) ;
		tag = saveModifiedVariablesFromRequest( model ) ;
		SiteHelper.getInstance().writeSiteTemplate( model, template ) ;
		return tag ;
	}
	
	/**
	 * Handles the wizard questionaire using the data holder object
	 * stored in the session.
	 */
	
	protected void handleQuestionaire( String description ) {
		// Get the data holder object from the session
		Object obj = request.getSession().getAttribute( "newSiteDataHolder" ) ;
		
		if ( obj == null ) {
			displayError( unnamed.StringDecoder.decode("") , unnamed.StringDecoder.decode("") ) ;
			return ;
		}
		
		PageModel model = (PageModel)obj ;
		
		// Set the action parameter
		request.setAttribute( unnamed.StringDecoder.decode("") , worker.getPrefix() ) ;
		
		// Save the template variables
		String tag = saveModifiedVariables( model ) ;
		boolean bDisplayed = false ;
		
		// Handle questions
		if ( tag.equals( "Text" ) ) {
			bDisplayed = displayVariableQuestionaire( model, 1 ) ;
		} else if ( tag.equals( "Anchor" ) ) {
			bDisplayed = displayVariableQuestionaire( model, 2 ) ;
		}
		
		if ( bDisplayed == false ) {
			displayError( unnamed.StringDecoder.decode(""), description ) ;
			request.getSession().removeAttribute( "NoCachePlease" ) ;
		}
	}
	
	/** 
	 * Checks if the session user is using the default site and if so, this
	 * functionality is disabled for the login. 
	 * 
	 * @return Returns true if the session user is using the Default site.
	 */
	
	protected boolean checkForDefaultSite() {
		if ( SiteHelper.getInstance().isDefaultSiteRequest( request ) ) {
			displayError( unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("") ) ;
			return true ;
		}
		return false ;
	}
}
