package com.velronia.sradef.handler;

import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.manager.CustomMappings;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.util.PageHelper;
import com.velronia.sradef.util.RequestHelper;

import unnamed.StringDecoder;

/**
 * This class is responsible to receive request parameters, re-process them,
 * validate them and redirect them to relevant modules.
 * 
 */
public class ContentManagementSystem extends BaseRequestHandler
{
	
	private void loadTemplateList() {
		request.setAttribute(StringDecoder.decode(""), CustomMappings.getInstance().getEnabledEntries());
	}
	
	/**
	 * Default method for CMS. It sorts out further processing.
	 */
	@Override
	public boolean handle()
	{
		if (SiteManager.getInstance().isSameSite(request, dbConnection) == false) {
			PageHelper.switchSite(request);
		}
		
		// bit 0x200 of the worker's permissions
		if (StaticConfig.getInstance().isHostBased() && (worker.getPermissions() & 0x200) == 512) {
		    request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		else {
            request.setAttribute(StringDecoder.decode(""), "");
		}
		com.velronia.sradef.util.RequestHelper.setFlashMessage(request, StringDecoder.decode(""));

		this.loadTemplateList();
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
		return true;

	}
}
