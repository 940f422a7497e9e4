package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.worker.OperationHandler;

public class SiteManager extends OperationHandler {

	@Override
	public boolean handle( ) {

		displayInternalServerError();
		return true;
	}
}
