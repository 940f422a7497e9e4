package com.velronia.ajaxtail.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.ajaxtail.client.AjaxTailService;
import com.velronia.ajaxtail.client.InitialParamHolder;
import com.velronia.ajaxtail.client.LogFileHolder;
import com.velronia.ajaxtail.client.TailDataHolder;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * The servlet used by AjaxTail for its service calls. Every call is delegated to {@link TailManager}.
 */
public class AjaxTailServiceImpl extends RemoteServiceServlet implements AjaxTailService {

	public AjaxTailServiceImpl() {
	}

	
	/**
	 * This method is invoked by GWT to fetch initial parameters with which the applet would start up.
	 */
	@Override
	public InitialParamHolder fetchInitialParameters() {
		return com.velronia.ajaxtail.server.TailManager.getInstance().fetchInitialParameters(this.getThreadLocalRequest());
	}
	

	
	/**
	 * This method is invoked by GWT to fetch the list of files that can be watched. The list of files can be
	 * restricted to the currently logged in user via web session. 
	 */
	@Override
	public LogFileHolder[] fetchFileList() {
		return com.velronia.ajaxtail.server.TailManager.getInstance().fetchFileList(this.getThreadLocalRequest());
	}

	@Override
	protected SerializationPolicy doGetSerializationPolicy(HttpServletRequest request, String moduleBaseURL, String strongName) {
		String thisURL = request.getRequestURL().toString();
		if (!System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode("")) && !thisURL.toLowerCase().startsWith(moduleBaseURL)) {
			int codeLoc = thisURL.lastIndexOf('/');
			if (codeLoc < thisURL.length()) {
				thisURL = thisURL.substring(0, codeLoc + 1);
			}
			return super.doGetSerializationPolicy(request, thisURL, strongName);
		}
		return super.doGetSerializationPolicy(request, moduleBaseURL, strongName);
	}

	/**
	 * Returns the input together with the server info and a header of the current request.
	 */
	@Override
	public String greetServer(String input) {
		String serverInfo = this.getServletContext().getServerInfo();
		String userAgent = this.getThreadLocalRequest().getHeader(StringDecoder.decode(""));
		return new StringBuilder(StringDecoder.decode("")).append(input).append(StringDecoder.decode("")).append(serverInfo).append(StringDecoder.decode("")).append(userAgent).toString();
	}
	
 
	/**
	 * This method is invoked by GWT to fetch the tail, from a watchable file.
	 */
	@Override
	public TailDataHolder watchFile(String sessionFileKey, String fileKey, String fileFilter, int defaultLinesToDisplay, String invalidateSessionCommand) {
		return com.velronia.ajaxtail.server.TailManager.getInstance().watchFile(this.getThreadLocalRequest(), sessionFileKey, fileKey, fileFilter, defaultLinesToDisplay, invalidateSessionCommand);
	}
}
