package com.velronia.wefmanager.handler;

import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.util.LoginTokenCache;

import unnamed.StringDecoder;

/**
 * The remote version of Explore. A login token for the worker and the client
 * address is passed to the JSP.
 */
public class RExplore extends Explore {

	@Override
	protected void dispatchToView() {
		String loginToken = LoginTokenCache.getInstance().createToken(worker.getCurrentUserName(),
				ClientAddressResolver.getClientAddress(request));
		request.setAttribute(StringDecoder.decode(""), loginToken);

		boolean download = AppConfig.getInstance().getStringValue("", StringDecoder.decode(""))
				.equals(StringDecoder.decode(""));

		request.setAttribute(StringDecoder.decode(""),
				download && LicBean.getInstance().isEntOrHigher() ? StringDecoder.decode("") : "");

		String fid = worker.getCurrentUserName();
		request.setAttribute(StringDecoder.decode(""), fid);
		dispatchToJsp(StringDecoder.decode(""));
	}
}
