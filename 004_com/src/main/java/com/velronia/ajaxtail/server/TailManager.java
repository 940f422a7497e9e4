/*
 * Keeps one shared instance that hands every call to its current TailProvider, which is
 * DefaultTailProvider until setTailProvider replaces it. The servlet reaches it through
 * getInstance, so a replaced provider serves every later request.
 */
package com.velronia.ajaxtail.server;

import com.velronia.ajaxtail.client.InitialParamHolder;
import com.velronia.ajaxtail.client.LogFileHolder;
import com.velronia.ajaxtail.client.TailDataHolder;
import com.velronia.ajaxtail.contract.TailProvider;

import javax.servlet.http.HttpServletRequest;

/**
 * Fetches tail of a given file
 * 
 */
public class TailManager {
	
	/**
	 * Starts as DefaultTailProvider, so the delegating methods work before any provider is set.
	 */
	private com.velronia.ajaxtail.contract.TailProvider provider = new DefaultTailProvider();
	private static com.velronia.ajaxtail.server.TailManager instance = null;
	
	/**
	 * The last two arguments are swapped here to match TailProvider.watchFile, which takes
	 * invalidateSessionCommand before defaultLinesToDisplay.
	 */
	public TailDataHolder watchFile(HttpServletRequest request, String sessionFileKey, String fileKey, String fileFilter, int defaultLinesToDisplay, String invalidateSessionCommand) {
		return provider.watchFile(request, sessionFileKey, fileKey, fileFilter, invalidateSessionCommand, defaultLinesToDisplay);
	}
	
	public LogFileHolder[] fetchFileList(HttpServletRequest request) {
		return provider.fetchFileList(request);
	}
	
	public void setTailProvider(com.velronia.ajaxtail.contract.TailProvider tailProvider) {
		provider = tailProvider;
	}
	
	private TailManager() {
	}
	
	public InitialParamHolder fetchInitialParameters(HttpServletRequest request) {
		return provider.fetchInitialParameters(request);
	}

	/**
	 * @return The singleton instance of this class.
	 */
	public static TailManager getInstance() {
		// The instance is created on the first call and reused after that.
		if (instance == null) {
			instance = new TailManager();
		}
		return instance;
	}
}
