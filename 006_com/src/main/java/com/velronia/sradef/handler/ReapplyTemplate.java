package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.draft.PageBase;
import com.velronia.sradef.template.TemplateFolder;
import com.velronia.sradef.util.SiteHelper;

import java.util.List;

import unnamed.StringDecoder;

/**
 * Re-applies the template of the current site, reusing the steps of adding a new site.
 */
public class ReapplyTemplate extends AddNewSite
{

	/**
	 * Refuse the request for the default site
	 */
	protected boolean checkForDefaultSite()
	{
		// Check if this is a default hosted site
		if( SiteHelper.getInstance().isDefaultSite( request ) )
		{
			displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
			return true;
		}
		return false;
	}

	/**
	 * Display the first page of the process
	 */
	protected void displayFirstStep()
	{
		dispatchToJsp( StringDecoder.decode( "" ) );

	}

	/**
	 * Save the variables entered by the user and show the next questionaire page
	 */
	protected void handleQuestionaire( String errorPageTitle )
	{
		PageBase base = (PageBase) request.getSession().getAttribute( "newSiteDataHolder" );
		if( base == null )
		{
			displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		}
		else
		{
			request.setAttribute( StringDecoder.decode( "" ), worker.getName() );

			String payload = saveModifiedVariables( base );
			boolean result = false;
			if( payload.equals( "Text" ) )
			{
				result = displayVariableQuestionaire( base, 1 );
			}
			else if( payload.equals( "Anchor" ) )
			{
				result = displayVariableQuestionaire( base, 2 );
			}

			if( ! result )
			{
				displayError( StringDecoder.decode( "" ), errorPageTitle );
				request.getSession().removeAttribute( "NoCachePlease" );
			}
		}
	}

	protected void startReapplicationProcess()
	{
		// Load the template from the backup of the site's root folder
		TemplateFolder folder = new TemplateFolder();
		folder.enableBackupMode();
		String rootFolder = "htdocs/webapps/ROOT/" + SiteHelper.getInstance().getSiteFolder( request );
		if( ! folder.loadFromBackup( rootFolder ) )
		{
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + folder.getErrorMessage() );
			displayError( StringDecoder.decode( "" ), folder.getErrorMessage() );
			return;
		}

		ExSITE site = SiteHelper.getInstance().getSite( request );
		String siteName = site.getSITENAME();
		String category = site.getSITECATEGORY();

		List variables = folder.getVariables();
		PageBase base = new PageBase();
		base.setTitle( rootFolder );
		base.setItems( variables );
		base.setBasePath( siteName );
		base.setCategory( category );

		SiteHelper.getInstance().writeTemplateFiles( siteName, category, folder, variables, false );

		// Set the items in session
		request.getSession().setAttribute( "newSiteDataHolder", base );
		request.getSession().setAttribute( "currentTemplateObject", folder );
		request.setAttribute( StringDecoder.decode( "" ), worker.getName() );
		displayVariableQuestionaire( base, 0 );
	}

	/**
	 * Save the variables taken from the HTTP request and apply them to the 
	 * template kept in the session
	 *
	 * @return Type of the object modified
	 */
	@Override
	protected String saveModifiedVariables( PageBase base )
	{
		// Get the cached template
		TemplateFolder tempFolder = (TemplateFolder) request.getSession().getAttribute( "currentTemplateObject" );

		String payLoad = saveModifiedVariablesFromRequest( base );
		SiteHelper.getInstance().applyTemplateTo( base, tempFolder );
		return payLoad;
	}

	/**
	 * Handle the request
	 */
	@Override
	public boolean handle()
	{
		String step = request.getParameter( StringDecoder.decode( "" ) );

		if( checkForDefaultSite() )
			return true;

		if( step == null || step.trim().length() == 0 )
		{
			displayFirstStep();
		}
		else if( step.equals( StringDecoder.decode( "" ) ) )
		{
			startReapplicationProcess();
		}
		else if( step.equals( StringDecoder.decode( "" ) ) )
		{
			handleQuestionaire( StringDecoder.decode( "" ) );
		}
		return true;
	}

}
