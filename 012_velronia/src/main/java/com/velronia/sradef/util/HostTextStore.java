/*
 * Keeps a per-session table of holders keyed by shared parameter name, and writes host text to
 * files under the data folder. Both lookup methods get the session table through getParamHolders,
 * which creates it on first use, and then branch on whether a holder is stored under the given
 * name. saveHostText builds the target path from the host and parameter names. It writes only
 * after isInsideFolder confirms that the path resolves inside the HostText folder.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.TGlob;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * Manages all the texts for a site or multiple sites.
 */
public final class HostTextStore {

	private static HostTextStore ms_instance = null;

	/** Returns single instance of this class */
	public static HostTextStore getInstance() {
		if (ms_instance == null) {
			ms_instance = new HostTextStore();
		}
		return ms_instance;
	}

	private HostTextStore() {
	}

	public final String findHostTextParam(final HttpServletRequest p_request, final String p_sharedParamName) {
		String param;
		Hashtable paramHolders;
		HostTextParamHolder holder;

		paramHolders = getParamHolders(p_request);

		holder = (HostTextParamHolder)paramHolders.get(p_sharedParamName);
		if( holder != null ){
			param = null;
		}else{
			param = "";
		}
		return param;
	}

	public final String findHostTextParamEntry(final HttpServletRequest p_request, final String p_sharedParamName) {
		String text;
		Hashtable paramHolders;
		HostTextParamHolder holder;

		paramHolders = getParamHolders(p_request);

		holder = (HostTextParamHolder)paramHolders.get(p_sharedParamName);
		if( holder != null ){
			text = null;
		}else{
			text = "";
		}
		return text;
	}

	/**
	 * The table is stored in the session under "HostTextParamHolders" on the first call, with
	 * initial capacity 23. Later calls in the same session get the same Hashtable back.
	 */
	private static Hashtable getParamHolders(final HttpServletRequest p_request){
		Hashtable hashtable;
		hashtable = (Hashtable)p_request.getSession().getAttribute("HostTextParamHolders");
		if( hashtable == null ){
			hashtable = new Hashtable(23);
			p_request.getSession().setAttribute("HostTextParamHolders", hashtable);
		}
		return hashtable;
	}

	public final void saveHostText(final String p_hostName, final String p_sharedParamName, final String p_text){
		File outFile;
		String hostDir;

		hostDir = p_hostName;
		// A null or empty host name maps to the RootDir subfolder. For example, host "" with name
		// "intro" gives the data folder plus "HostText/RootDir", a separator, then "intro.txt".
		if( hostDir == null || hostDir.isEmpty() ){
			hostDir = "RootDir";
		}
		outFile = new File(StaticConfig.getInstance().getDataFolder()+"HostText/"+hostDir+TGlob.FILE_SEP+p_sharedParamName+".txt");
		// Returns without writing when the resolved file is not below the HostText folder, for
		// instance when the parameter name contains "../" segments.
		if( !isInsideFolder(new File(StaticConfig.getInstance().getDataFolder()+"HostText"), outFile) ){
			return;
		}
		// Creates the host subfolder, and any missing parents, on the first save for that host.
		if( !outFile.getParentFile().exists() ){
			outFile.getParentFile().mkdirs();
		}
		TGlob.saveToFile(outFile, p_text);
	}

	/**
	 * Compares canonical paths, in which ".." segments are resolved. The separator appended to the
	 * base keeps a sibling such as HostTextOld from matching the HostText prefix. Any IOException
	 * while resolving the paths counts as outside.
	 */
	private static boolean isInsideFolder(final File p_baseDir, final File p_file){
		try {
			String basePath = p_baseDir.getCanonicalPath();
			String filePath = p_file.getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		} catch (IOException ex) {
			return false;
		}
	}
}
