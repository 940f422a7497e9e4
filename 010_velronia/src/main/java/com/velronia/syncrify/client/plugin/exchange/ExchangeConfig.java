/*
 * Holds the Exchange backup plugin's four string settings (local folder, scripts folder, tool path
 * and PST file name) as plain properties. applyDefaults fills them in: it always sets the scripts
 * folder, and it sets the other three only when they are null or empty, using findToolPath for the
 * tool path. getScriptsPath hands the stored scripts folder and the application data directory to
 * FileUtil.replace. createScriptsFolder creates the resulting directory on disk, so the scripts
 * folder must be set before either is called.
 */
package com.velronia.syncrify.client.plugin.exchange;

import com.velronia.commons.util.FileUtil;
import com.velronia.syncrify.client.AppPaths;

import java.io.File;

/*
 * Settings of the Exchange backup plugin
 */
public class ExchangeConfig {
	private String localFolder;
	private String scriptsFolder;
	private String toolPath;
	private String pstFileName ;

	public String getToolPath () {
		return toolPath;
	}
	
	public String getLocalFolder () {
		return localFolder;
	}
	
	public void setLocalFolder (String localFolder) {
		this.localFolder = localFolder;
	}
	
	public String getScriptsFolder () {
		return scriptsFolder;
	}

	/**
	 * @param scriptsFolder the scriptsFolder to set
	 */
	public void setScriptsFolder (String scriptsFolder) {
		this.scriptsFolder = scriptsFolder;
	}


	public void setToolPath (String toolPath) {
		this.toolPath = toolPath;
	}
	
	/**
	 * @return the scripts path
	 */
	public String getScriptsPath() {
		// The data directory is looked up from the AppPaths singleton on every call, so the result
		// follows that directory as it is at call time.
		String dataDir = AppPaths.getInstance().getDataDir() ;
		return FileUtil.replace(scriptsFolder, unnamed.G.L(""), dataDir) ;
	}

	public void createScriptsFolder () {
		File scriptsPath = new File (getScriptsPath()) ;
		// An existing path of any kind, file or directory, returns early; mkdirs also creates
		// missing parents, and its boolean result is not checked.
		if (scriptsPath.exists()) return ;
		scriptsPath.mkdirs() ;
	}

	/**
	 * @return the pst file name
	 */
	public String getPstFileName() {
		return pstFileName;
	}

	/*---------------------
	 *	PRIVATE METHODS
	*---------------------*/

	private String findToolPath () {
		// Tries four candidates in order, each built by prefixing the same file name, and returns
		// the absolute path of the first that exists; when none exists it still returns the fourth
		// candidate, so the result is never null.
		String fileName = unnamed.G.L("") ;
		
		//--- Attempt 1
		File testFile = new File (unnamed.G.L("") + fileName) ;
		if (testFile.exists()) return testFile.getAbsolutePath() ;

		//--- Attempt 2
		testFile = new File (unnamed.G.L("") + fileName) ;
		if (testFile.exists()) return testFile.getAbsolutePath() ;

		//--- Attempt 3
		testFile = new File (unnamed.G.L("") + fileName) ;
		if (testFile.exists()) return testFile.getAbsolutePath() ;

		//--- Attempt 4
		testFile = new File (unnamed.G.L("") + fileName) ;
		if (testFile.exists()) return testFile.getAbsolutePath() ;

		//--- No luck, just return the last path
		return testFile.getAbsolutePath() ;
	}
	
	public void setPstFileName (String pstFileName) {
		this.pstFileName = pstFileName;
	}

	public void applyDefaults() {
		
		 // The scripts folder is overwritten on every call, even when a value was read earlier,
		 // whereas the three checks below only fill fields that are null or empty.
		 scriptsFolder = "$DATA_FOLDER\\ExchangeScripts" ;
		 // findToolPath touches the file system, so it runs only when no tool path is set yet.
		 if (toolPath == null || toolPath.length() == 0)
			 toolPath = findToolPath() ;
		 if (pstFileName == null || pstFileName.length() == 0) pstFileName = "ExchangePST" ; // Extensionless pst file name
		 if (localFolder == null || localFolder.length() == 0) localFolder = "C:\\ExchangePST" ;		

	}
	
}
