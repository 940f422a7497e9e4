package com.velronia.sradef.handler;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.template.SiteTemplate;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.util.TemplateRenderer;

/**
 * Delete a template after asking the user for confirmation. The template
 * is removed from the registry and its directory is deleted.
 */

public class RemoveTemplate extends AddNewSite {
	
	@Override
	public boolean handle() {
		String choice = request.getParameter( unnamed.StringDecoder.decode("") ) ;
		String answer = request.getParameter( unnamed.StringDecoder.decode("") ) ;
		if ( choice == null || choice.trim().length() == 0 ) {
			displayTemplates( null ) ;
		} else if ( answer == null || answer.trim().length() == 0 ) {
			// At this point, display a JavaScript based question
			confirmRemoval( choice ) ;
		} else if ( answer.equals( unnamed.StringDecoder.decode("") ) ) {
			insertDefaultCategories( choice ) ;
		}
		return true ;
	}

	/**
	 * This method displays a <code>HTML</code>, <code>JavaScript</code> based dialog
	 * asking for confirmation.
	 */
	
	private void confirmRemoval( String choice ) {
		String yAction = StaticConfig.getInstance().getControllerPath() + unnamed.StringDecoder.decode("") + worker.getPrefix() + unnamed.StringDecoder.decode("") + choice ; 
		String nAction = StaticConfig.getInstance().getControllerPath() + unnamed.StringDecoder.decode("") + worker.getPrefix() ;
		askQuestion( unnamed.StringDecoder.decode("") , yAction, nAction ) ;
	}
	
	@Override
	protected void setDisplayAttribute() {
		request.setAttribute( unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("")) ;
	}
	
	/**
	 * Removes the named template from the template registry, deletes
	 * its directory and displays the remaining templates.
	 * 
	 * @param templateName Name of the template
	 */
	
	private void insertDefaultCategories( String templateName ) {
		SiteTemplate template = TemplateRegistry.getInstance().findTemplateByName( templateName ) ;
		if ( template == null ) {
			displayError( unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("") ) ;
			return ;
		}
			
		// Remove from the template registry
		TemplateRegistry.getInstance().removeTemplate( template ) ;
		
		// Delete the template directory
		boolean success = FileUtil.deleteDirectory( template.getTemplateDir() ) ;
		if ( success == false ) {
			LoggingFW.log( 40000, this, unnamed.StringDecoder.decode("") + template.getTemplateDir().toString() ) ;
			displayInternalServerError();
			return ;
		}
		
		// Clear the session variables
		TemplateRenderer.clearSessionAttributes( request ) ;
		
		if ( ( worker.getOptions() & 0x200 ) > 0 ) {
			displayTemplates( null ) ;
		} else {
			displayTemplates( worker.getTemplateList() ) ;
		}
	}

}
