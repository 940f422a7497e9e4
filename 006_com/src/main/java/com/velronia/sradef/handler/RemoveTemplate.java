package com.velronia.sradef.handler;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.template.TemplateFolder;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.util.SiteUtil;

import unnamed.StringDecoder;

/**
 * Remove a template from the template registry and delete its folder
 */
public class RemoveTemplate extends AddNewSite
{

	/**
	 * The delete process is as follows:
	 * 1. Remove entry from template registry
	 * 2. Remove the physical template folder
	 */
	private void deleteTemplate( String templateFolder )
	{
		TemplateFolder folder = null;
		if( ( folder = TemplateRegistry.getInstance().findTemplate( templateFolder ) ) == null )
		{
			displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
			return;
		}

		TemplateRegistry.getInstance().unregister( folder );
		boolean status = FileUtils.deleteDirectory( folder.getFolder() );
		if( ! status )
		{
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + folder.getFolder().toString() );
			displayInternalServerError();
			return;
		}

		// Refresh pages in memory
		SiteUtil.refreshPages( request );
		if( ( worker.getFlags() & 0x200 ) > 0 )
			displayTemplates( null );
		else
			displayTemplates( worker.getDefaultView() );
	}

	/**
	 * c o n f i r m   r e m o v a l
	 */
	private void confirmRemoval( String templateFolder )
	{
		// Question page as follows
		String confirmUrl = StaticConfig.getInstance().getControllerPath() + StringDecoder.decode( "" )
				+ worker.getName() + StringDecoder.decode( "" ) + templateFolder;
		String backUrl = StaticConfig.getInstance().getControllerPath() + StringDecoder.decode( "" )
				+ worker.getName();

		askQuestion( StringDecoder.decode( "" ), confirmUrl, backUrl );
	}

	@Override
	protected void setDisplayAttribute()
	{
		request.setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
	}

	/**
	 * Handle the request
	 */
	@Override
	public boolean handle()
	{
		String template = request.getParameter( StringDecoder.decode( "" ) );
		String answer = request.getParameter( StringDecoder.decode( "" ) );

		if( template == null || template.trim().length() == 0 )
		{
			displayTemplates( null );
		}
		else if( answer == null || answer.trim().length() == 0 )
		{
			confirmRemoval( template );
		}
		else if( answer.equals( StringDecoder.decode( "" ) ) )
		{
			deleteTemplate( template );
		}

		return true;
	}

}
