package com.velronia.syntail.license;

import com.velronia.commons.util.TimeFormatter;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.WorkerHandler;

/**
 * Sets up the link used to apply a purchased license and shows the purchase page.
 */
public final class BuyLicenseHandler extends WorkerHandler {

	@Override
	public final boolean handle() {
		// The markers |value|, |numLic| and |coName| stay in the link as literal text. The host
		// prefix comes from getPageUrlHost.
		String serialNumberPlaceholder	= getPageUrlHost() + "app?operation=buy&st=apply&sn=|value|&nl=|numLic|&co=|coName|";	
		request.setAttribute("f2", serialNumberPlaceholder);
		request.setAttribute("sn",AppConfig.getInstance().getStringValue("sn", ""));

		dispatchToJsp(TimeFormatter.decode("ori.qduNk`hqS"));
		return true;
	}
	
}
