package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.newsite.PageModel;
import com.velronia.sradef.template.SiteTemplate;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.util.SiteContext;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

import unnamed.StringDecoder;

public class ChangeTemplate extends ReapplyTemplate {

	
	/**
	* Shows the first step
	*/
	protected void displayStepOne(){
	  dispatchToJsp(StringDecoder.decode(""));
	}
	
	
	/**
	 * Actually change the template
	 */
	protected void startChangingProcess(){

		PageModel pageModel = new PageModel();
		if ( request.getParameter( StringDecoder.decode("") ) == null ) {
			displayError( StringDecoder.decode(""), StringDecoder.decode("") ); 
			return; 
		}
				
		// Get the name of the current site. This will be used below for criteria to database to retrieve records. 
		String siteName = SiteContext.getInstance().getSiteName(request); 

		// Prepare the pageModel
		pageModel.setTitle( request.getParameter( StringDecoder.decode("") ) );
		pageModel.setPath( siteName );
		pageModel.setMessage( SiteContext.getInstance().getSite(request).getSITECATEGORY() );

		
		// Delete any older uploaded files from resources folder
		deleteOlderFilesFromResourcesFolder();

		// Find the selected template and take its tags
		SiteTemplate st = TemplateRegistry.getInstance().findTemplateByName( pageModel.getMessage() );
		pageModel.setItems( st.getTemplateTags( ) );

		// Copy the template resources
		SiteContext.getInstance().copyTemplateResources( pageModel.getTitle(), pageModel.getPath(), pageModel.getMessage(), pageModel.getItems() ); 
		
		// Save pageModel object in session attribute. 
		request.getSession().setAttribute( "" , pageModel );
		request.getSession().setAttribute( "" , st );
		
		request.setAttribute( StringDecoder.decode(""), worker.getSiteInfo() );
		
		// Delegate user to the question page
		if ( displayVariableQuestionaire( pageModel, 0 ) ){
			return; 
		}
		
		LoggingFW.log( 40000, this, StringDecoder.decode(""), new Throwable() ); 
		displayInternalServerError(); 

		}


	protected void deleteOlderFilesFromResourcesFolder( ) {
	
		LineNumberReader reader;

		// Do we have the text file? If not, we are done
		String contextPath = "" + SiteContext.getInstance().getContextPath( request );
		File fd = new File( contextPath + "" );
		if ( fd.exists() == false ) {
			return;
		}
		
		// The text file exists. Delete each file it lists
		try {
			
			// Read file line by line
			reader = new LineNumberReader( new FileReader( fd ) ); 
			
			String line;
			while ( (line = reader.readLine() ) != null ) {
				new File( contextPath + "" + line ).delete(); 
			}

			// Close the file
			reader.close();

		} 
		catch ( IOException ie ) {
			LoggingFW.log( 40000, this, ie.getMessage(), ie );
		}

	}


	/**
	 * Overriding parent's handle to - basically - show question one. 
	 */
	@Override
	public boolean handle(){

		// Stop if the default site check handled the request
		if ( checkForDefaultSite() == true ) {
			return true; 
		}
		
		request.getSession().setAttribute( "", StringDecoder.decode("") ); 
		response.setHeader( StringDecoder.decode(""), StringDecoder.decode("") ); 
		
		// Which function needs to be carried out
		String function = request.getParameter( StringDecoder.decode("") );

		// No command? Show step one
		if ( function == null ||function.equals("") == true ){
			displayStepOne(); 
		}
		
		// Reload templates or display total templates
		else if ( function.equals(StringDecoder.decode("")) || function.equals(StringDecoder.decode("")) ) {
			request.setAttribute( StringDecoder.decode(""), worker.getSiteInfo() );
			super.displayTemplates( null );
		}

		// Instructed to actually change template
		else
		if ( function.equals( StringDecoder.decode("") ) ){
			startChangingProcess(); 
		}
		
		// Instructed to handle questionnaire
		else
			if ( function.equals( StringDecoder.decode("") ) ){
				super.handleQuestionaire( StringDecoder.decode("") );
			}
	
		// Success
		return true; 
		
	}
	
	
}
