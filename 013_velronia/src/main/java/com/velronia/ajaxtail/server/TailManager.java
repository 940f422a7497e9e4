/*
 * Forwards each tail request to a replaceable TailProvider, held by a single lazily created
 * instance.
 */
package com.velronia.ajaxtail.server;

import com.velronia.ajaxtail.client.InitialParamHolder;
import com.velronia.ajaxtail.client.LogFileHolder;
import com.velronia.ajaxtail.client.TailDataHolder;
import com.velronia.ajaxtail.contract.TailProvider;

import javax.servlet.http.HttpServletRequest;

public class TailManager {
	private static TailManager instance = null;
	/**
	 * DefaultTailProvider is used until setTailProvider installs another; the change applies to
	 * all later calls.
	 */
	private TailProvider tailProvider = new DefaultTailProvider();

	public static TailManager getInstance(){
		if ( instance == null ){
			instance = new TailManager();
		}
		return instance;
	}
	
	private TailManager(){
	}

	public LogFileHolder[] fetchFileList(HttpServletRequest request){
		return tailProvider.fetchFileList(request);
	}

	public InitialParamHolder fetchInitialParameters(HttpServletRequest request){
		return tailProvider.fetchInitialParameters(request);
	}
	
	public void setTailProvider(TailProvider tailProvider ){
		this.tailProvider = tailProvider;
	}
	public TailDataHolder watchFile(HttpServletRequest request, String sessionKey, String fileKey, String filterText, int linesToDisplay, String highlightPattern ){
		// The provider expects highlightPattern before linesToDisplay, so those two arguments swap
		// places here.
		return tailProvider.watchFile(request, sessionKey, fileKey, filterText, highlightPattern, linesToDisplay);
	}
}
