/*
 * Removes a page template over several requests, steered by the id and stage parameters. Without
 * an id it lists the templates, and with an id but no stage it asks for confirmation. With the
 * matching stage value it takes the template out of the registry, deletes its folder, clears the
 * session attributes, and lists the templates again.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.util.PageRenderer;

import unnamed.StringDecoder;

/**
 * Removes A Page Template
 */

public class RemoveTemplate extends AddNewSite {
	
	@Override
	protected void setDisplayAttribute () {
		request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
	}

	@Override
	public boolean handle() {
		String templateid = request.getParameter(StringDecoder.xorDecode(""));
		String stage = request.getParameter(StringDecoder.xorDecode(""));
		
		if ( templateid == null || templateid.trim().length() == 0 ) {
			displayTemplates(null);
		} else if ( stage == null  || stage.trim().length() == 0 ) {
			insertCategories (templateid);
		} else if ( stage.equals(StringDecoder.xorDecode("") ) == true ) {
			removeTemplateById (templateid);
		}
		return true;
	}

	
	/**
	 * Removes the template with the given id and deletes its directory
	 */
	private void removeTemplateById(String templateid) {
		Template t = null;
		// The id is looked up as a template name; an unknown id shows an error and changes
		// nothing.
		if ((t = TemplateRegistry.getInstance().findByName(templateid)) == null) {
			displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			return;
		}

		// Remove from the list
		TemplateRegistry.getInstance().remove(t);
		
		// The registry entry is already gone by this point, so a failed folder deletion leaves the
		// folder on disk without a registry entry and shows an internal server error.
		if ( CommonUtil.deleteRecursively(t.getFolder()) == false ) {
			LoggingFW.log(40000,this, new StringBuilder(StringDecoder.xorDecode(""))
								.append(t.getFolder()
								.toString()).toString());
			displayInternalServerError();
			return;
		}

		PageRenderer.clearSessionAttributes(request);
		
		// Bit 0x200 picks the full list: level 0x201 gives 0x200 > 0 and lists all templates,
		// while 0x1FF gives 0 and lists only the current user's templates.
		if ( (worker.getAuthorizationLevel() &  0x200) > 0) {
			// Display all templates
			displayTemplates(null);
		} else {
			// Display the templates of the worker's category
			displayTemplates(worker.getCurrentUserName());
		}
	}

	
	
	
	/**
	 * Asks the user to confirm the removal of the template
	 */
	private void insertCategories(String templateid) {
					
		// The confirm URL carries the operation and the template id, so the reply reaches
		// removeTemplateById; the back URL leaves out the id and returns to the list.
		String postCommand = StaticConfig.getInstance().getControllerPath()+StringDecoder.xorDecode("")+worker.getCurrentOperation()+StringDecoder.xorDecode("")+templateid;
		String backUrl =StaticConfig.getInstance().getControllerPath()+StringDecoder.xorDecode("")+worker.getCurrentOperation();

		askQuestion(StringDecoder.xorDecode(""), postCommand, backUrl);
	}
}
