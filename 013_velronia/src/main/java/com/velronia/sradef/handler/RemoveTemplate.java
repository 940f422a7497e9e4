/*
 * Deletes a named template over two requests. The first, with no st parameter, asks for
 * confirmation and offers a link that repeats the operation with st=ok2del. The second looks the
 * template up, drops it from the registry and removes its directory. With no tname, the handler
 * just lists templates, and the inherited listing is told to show delete links.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.util.PageContentResolver;

public class RemoveTemplate extends AddNewSite {

	@Override
	public boolean handle() {

		String tname = request.getParameter("tname");
		String st = request.getParameter("st");
		if( tname == null || tname.trim().length() == 0) {
			displayTemplates(null);
			return true;
		}
		
		if( st == null || st.trim().length() == 0 ) {
			askQuestion("This will permanently delete the selected template. Are you sure?", 
					StaticConfig.getInstance().getControllerPath() + "?operation=" + worker.getOperation() + "&st=ok2del&tname=" + tname, 					
					StaticConfig.getInstance().getControllerPath() + "?operation=" + worker.getOperation());
		} else if( st.equals( "ok2del") ) {
			Template template = TemplateRegistry.getInstance().findTemplate(tname);
			if( template == null ) {
				displayError("Error", "Selected candidate not found in the system. Could not delete it.");
			} else {
				// The registry entry is removed first, so even if the directory delete below
				// fails, the template can no longer be found by name.
				TemplateRegistry.getInstance().removeTemplate(template);
				if( !FileUtil.deleteRecursively(template.getDirectory()) ) {
					LoggingFW.log(40000, this, "Unable to delete " + template.getDirectory().toString());
					displayInternalServerError();
				} else {
					PageContentResolver.resolve(request);
					// When bit 0x200 of the worker flags is set, the listing gets null instead of
					// the current username.
					if( ( worker.getFlags() & 0x200 ) > 0 ) {
						displayTemplates(null);
					} else {
						displayTemplates(worker.getUsername());
					}
				}
			}
		}
		return true;
	}
	
	@Override
	protected void setDisplayAttribute() {
		request.setAttribute("displayDeleteLink", "yes");
    }
}
