package com.velronia.wefmanager.handlers;

import com.velronia.commons.util.FileUtils;
import com.velronia.sradef.draft.Item;
import com.velronia.sradef.servlet.helper.ServiceRouter;

public class HandlerRegistrar {

	/**
	 * This method registers Item objects with the keys pointing to the URL
	 * suffixes. Upon arrival of request with the URLs, their corresponding
	 * handler classes will be instantiated.
	 */
	public void registerHandlers() {

		Item item = null;

		// register file browser handler
		item = new Item();
		item.setText(FileUtils.resolveName(unnamed.I.d("")));
		item.setValue(0);
		item.setLabel(new FileBrowserHandler().getClass().getName());
		ServiceRouter.getInstance().register(item);

		// register the self upgrade handler
		item = new Item();
		item.setText(FileUtils.resolveName(unnamed.I.d("")));
		item.setValue(0);
		item.setLabel(new NewVersionHandler().getClass().getName());
		ServiceRouter.getInstance().register(item);

		// Register config file handler
		item = new Item();
		item.setText(FileUtils.resolveName(unnamed.I.d("")));
		item.setValue(0);
		item.setLabel(new ConfigHandler().getClass().getName());
		ServiceRouter.getInstance().register(item);

		// Config file download handler
		item = new Item();
		item.setText(FileUtils.resolveName(unnamed.I.d("")));
		item.setValue(0);
		item.setLabel(new ConfigFileHandler().getClass().getName());
		ServiceRouter.getInstance().register(item);

		// Forward parameters from request to another JSP
		item = new Item();
		item.setText(unnamed.I.d(""));
		item.setValue(0);
		item.setLabel(new ForwardParamsHandler().getClass().getName());
		ServiceRouter.getInstance().register(item);

		// Apply file actions
		item = new Item();
		item.setText(FileUtils.resolveName(unnamed.I.d("")));
		item.setValue(0);
		item.setLabel(new FileActionHandler().getClass().getName());
		ServiceRouter.getInstance().register(item);
		
		// Fetch Protocol Info
		item = new Item();
		item.setText(unnamed.I.d(""));
		item.setValue(0);
		item.setLabel(new ProtocolInfoHandler().getClass().getName());
		ServiceRouter.getInstance().register(item);

	}
}
