/*
 * Removes a named template in two requests. The first request asks for confirmation, with a
 * confirm link carrying the template name and a cancel link back to the site path. When the answer
 * parameter matches the confirm value, the template is unregistered and its folder deleted. A
 * missing name shows the template list instead. After a removal, the session attributes are
 * cleared and the template list is shown again.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.template.TemplateFolder;
import com.velronia.sradef.template.TemplateManager;
import com.velronia.sradef.util.PageIncludeProcessor;

import unnamed.StringDecoder;

public class RemoveTemplate extends AddNewSite {
	
	private void removeTemplate( String filename ) {
		
		TemplateFolder tf = TemplateManager.getInstance().findByName(  filename );
		if ( tf == null ) {
			displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
			return;
		}
		
		// The template is unregistered before its folder is deleted. If the delete fails, the
		// manager no longer lists the template while files remain on disk, and an internal error
		// is reported.
		TemplateManager.getInstance().removeTemplate( tf );
		if ( !FileUtil.deleteFolder( tf.getDirectory() ) ) {
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + tf.getDirectory().toString() );
			displayInternalServerError();
			return;
		}
		
        // Bit 0x200 of the worker options selects displayTemplates with null instead of the
        // worker's own template list.
        PageIncludeProcessor.clearSessionAttributes( request );
		
		// Return to the template list
		 if ( ( worker.getOptions() & 0x200 ) > 0 )
        	displayTemplates( null );
        else
            displayTemplates( worker.getTemplateList() );
	}

	/* (non-Javadoc)
	 * @see com.velronia.sradef.servlet.helper.ServletHelperBase#handle()
	 */
	@Override
	public boolean handle() {
		
		String filename = request.getParameter( StringDecoder.decode( "" ) );
		String answer = request.getParameter( StringDecoder.decode( "" ) );
		
		if ( filename == null || filename.trim().length() == 0 )
			displayTemplates( null );
		else {
			// A blank answer asks for confirmation. Any answer other than the confirm value
			// produces no action in this handler.
			if ( answer == null || answer.trim().length() == 0 )
				insertDefaultCategories( filename );

			else if ( answer.equals( StringDecoder.decode( "" ) ) ) {
				removeTemplate( filename );
			} 
		}
		
		return true;
	}
	
	
	   // Asks for confirmation before the template is removed
	   private void insertDefaultCategories( String filename ) {
	        
	        // The confirm URL joins the controller path, a decoded piece, the site path, another
	        // decoded piece and the template name. The cancel URL stops after the site path.
	        String urlReturn = StaticConfig.getInstance().getControllerPath()
	        				+ StringDecoder.decode( "" )
	        				+ worker.getSitePath() 
	        				+ StringDecoder.decode( "" )
	        				+ filename;
	        	
	        String urlCancel = StaticConfig.getInstance().getControllerPath() 
	        				+ StringDecoder.decode( "" )
	        				+ worker.getSitePath();
	        
	        askQuestion( StringDecoder.decode( "" ), urlReturn,  urlCancel );
	    }
	   
    @Override
    protected void setDisplayAttribute() {
        // Overrides the parent's display attribute with this handler's own decoded name and value.
        request.setAttribute ( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
    }
}
