/*
 * Switches the current site to a different template, using the helpers inherited from
 * ReapplyTemplate for the default-site check, the template list and the questionnaire. handle
 * turns off caching of the next page and then steps by action: the first page, the template list,
 * starting the change, and answering the questionnaire. Starting the change builds a SiteBase from
 * the request and the current site, then deletes the files listed by the previous template. It
 * then installs the chosen template and stores the site data and the template folder in the
 * session before the variable questionnaire is shown.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.menu.SiteBase;
import com.velronia.sradef.template.TemplateFolder;
import com.velronia.sradef.template.TemplateManager;
import com.velronia.sradef.util.SiteManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

import unnamed.StringDecoder;

/**
 * Handles the template change request
 */
public class ChangeTemplate extends ReapplyTemplate {

	protected void displayStepOne() {
		dispatchToJsp( StringDecoder.decode( "" ) );
	}

	protected void startChangingProcess() {
		SiteBase newSiteData = new SiteBase();
		String  templateName = request.getParameter( StringDecoder.decode( "" ) );

		// Only the template parameter is checked here; the folder lookup below uses the label
		// taken from the request.
		if ( templateName == null ) {
			displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
			return;
		}

		String siteName = SiteManager.getInstance().getSiteName( request );
		newSiteData.setLabel( request.getParameter( StringDecoder.decode( "" ) ) );
		newSiteData.setPath( siteName );
		newSiteData.setFolder( SiteManager.getInstance().getCurrentSite( request ).getSITECATEGORY()	);

		// This runs before installTemplate, so removing the old template's listed files cannot
		// touch files that the new install writes.
		deleteOlderFilesFromResourcesFolder();

		TemplateManager templateManager = TemplateManager.getInstance();
		TemplateFolder newTF = templateManager.findByName( newSiteData.getLabel() );
		newSiteData.setEntries( newTF.getEntries() );

		SiteManager.getInstance().installTemplate( 
				newSiteData.getPath() 	, 
				newSiteData.getFolder() , 
				newSiteData.getLabel()	, 
				newSiteData.getEntries()
				);

		// These are fixed literal keys; any code that reads them back from the session must use
		// the same strings.
		request.getSession().setAttribute( "newSiteDataHolder" , newSiteData	);	// do not change the right side string
		request.getSession().setAttribute( "currentTemplateObject" , newTF 	);	// do not change the right side string

		request.setAttribute( StringDecoder.decode( "" ) , worker.getContextInfo()	);	// do not change the right side string

		// A true result means the questionnaire produced the response. Otherwise the new Throwable
		// records a stack trace in the log and the error page is shown.
		if ( displayVariableQuestionaire( newSiteData, 0 ) ) return;

		LoggingFW.log( 40000, this, StringDecoder.decode( "" ), new Throwable() );
		displayInternalServerError();
	}

	protected void deleteOlderFilesFromResourcesFolder() {

		// The path is relative to the process working directory and ends with the site's base
		// path.
		String basePath = "htdocs/webapps/ROOT/" + SiteManager.getInstance().getBasePath( request );

		// Each line of this list names one file under resources/; if the list file does not exist,
		// nothing is deleted.
		File resourceList = new File( basePath + "TemplateResources.txt" );
		if ( !resourceList.exists() ) return;

		try {
			FileReader fr = new FileReader( resourceList );
			LineNumberReader lr = new LineNumberReader( fr );
			String line = null;

			while (( line = lr.readLine()) != null ) {
				 File f = new File( basePath + "resources/" + line ); // do not change the right side string
				 // The result of delete is ignored, so names that no longer exist are skipped
				 // silently.
				 f.delete();
			}

			lr.close();
		} catch ( IOException e ) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
		}
	}

	@Override
	public boolean handle() {
		// A true result means the default-site check already produced the response.
		if ( checkForDefaultSite() ) return true;

		/** Disable caching of the next page **/
		request.getSession().setAttribute( "NoCachePlease" , StringDecoder.decode( "" ) );	// do not change the right side string
		response.setHeader( StringDecoder.decode( "" ) , StringDecoder.decode( "" ) );	// do not change the right side string

		String action = request.getParameter( StringDecoder.decode( "" ) );

		// A null or empty action shows the first step.
		if ( action == null 							||
  			 action.equals( "" )		) {
			displayStepOne();
		} else if (
				 action.equals( StringDecoder.decode( "" ) ) 	||
				 action.equals( StringDecoder.decode( "" ) )	) {
			request.setAttribute( StringDecoder.decode( "" ) , worker.getContextInfo());
			displayTemplates( null );
		} else if ( action.equals( StringDecoder.decode( "" ) ) ) {
			startChangingProcess();
		} else if ( action.equals( StringDecoder.decode( "" ) ) ) {
			handleQuestionaire( StringDecoder.decode( "" ) );
		}

		return true;
	}
}
