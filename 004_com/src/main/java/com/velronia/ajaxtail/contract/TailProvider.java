package com.velronia.ajaxtail.contract;

import com.velronia.ajaxtail.client.InitialParamHolder;
import com.velronia.ajaxtail.client.LogFileHolder;
import com.velronia.ajaxtail.client.TailDataHolder;

import javax.servlet.http.HttpServletRequest;

/**
 * AjaxTail calls this contract's methods for various functions. The default implementation of this contract is available in {@link com.velronia.ajaxtail.server.DefaultTailProvider}
 */
public interface TailProvider {

	
	/**
	 * Fetch the initial parameters with which ajax tail would start up. Note that everything in the returning object should be populated regardless of what was set by default. This is done to ensure that nothing is left null.
	 * 
	 * The default implementation always returns default using <code>new InitialParamHolder()</code>. See the overriding method for more details.
	 * 
	 * @param request The requesting page's request object. This servlet request may be used to derive session information, if necessary.
	 * @return A valid InitialParamHolder object.
	 */
	public InitialParamHolder fetchInitialParameters(HttpServletRequest request);
	
	/**
	 * Returns the tail for a given file, key and filter
	 * @param request The requesting page's request object. This servlet request may be used to derive session information, if necessary.
	 * @param sessionFileKey A session version of the fileKey to avoid overwriting fileKey within the session, when more than one files/tabs are being watched simultaneously
	 * @param fileKey The key of the log file to be tailed
	 * @param fileFilter The filter applied to the tailed lines
	 * @param invalidateSessionCommand A regular expression whose matches are highlighted in the returned data
	 * @param defaultLinesToDisplay Default number of lines to display before tailing
	 */
	public TailDataHolder watchFile(HttpServletRequest request, String sessionFileKey, String fileKey, String fileFilter, String invalidateSessionCommand, int defaultLinesToDisplay);
 
	
	/**
	 * Fetches the list of logs being watched.
	 *  
	 * @param request The requesting page's request object. This servlet request may be used to derive session information, if necessary.
	 * @return A valid array of all the LogFileHolder objects that need to be watched.
	 */
	public LogFileHolder[] fetchFileList(HttpServletRequest request);
}
