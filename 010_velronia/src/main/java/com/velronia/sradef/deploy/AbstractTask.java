package com.velronia.sradef.deploy;

import com.velronia.sradef.servlet.helper.PageHandler;

public abstract class AbstractTask extends PageHandler {

	public abstract int getOrder();
}
