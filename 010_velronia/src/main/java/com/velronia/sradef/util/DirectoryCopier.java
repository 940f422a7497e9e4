/*
 * Copies a list of files into a site's folder, creating that folder first, and fills property
 * values into copied files when the site folder has its own properties file. copyAllSites walks a
 * SiteSource and calls copySite for each site, which passes the site's directory name to
 * copyDirectory. The file list is read line by line, and a line is used only when it splits into
 * three tokens: source path, destination relative to the site folder, and an overwrite flag.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FilePropertyUpdater;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.db.SiteSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import unnamed.StringDecoder;

public class DirectoryCopier {

	public void copySite(ExSITE sdInfo) throws IOException {
		copyDirectory(sdInfo.getDIRNAME());
	}
	
	/**
	 * Copies the listed files into the folder this directory name points to. 
	 * @param dirName
	 */
	protected void copyDirectory(String dirName) throws IOException {
		
		if (!dirName.endsWith(""))  {
			dirName = dirName + "";
		}

		String toDir = "";
		dirName = StringDecoder.decode("") + dirName;

		//	Create all missing dirs. 
		File destDir = new File(dirName);
		if (!destDir.exists()) {
			// mkdirs also creates any missing parent folders; its return value is not checked.
			destDir.mkdirs();
		}
		
		List<String> files = new ArrayList<String>(20);
		FileUtil.readLines(files, new File(StringDecoder.decode("")));
		
		// The site's properties file is optional. Without it, properties stays null and no
		// substitution happens.
		File srcConfigFile = new File(dirName, StringDecoder.decode(""));
		Properties properties = null;
		if (srcConfigFile.exists()) {
			properties = FileUtil.loadProperties(srcConfigFile);
		}
		
		for (int i = 0; i < files.size(); i++) {
			CommandLine cmdLine = new CommandLine(files.get(i), "");
			// Any line that does not split into exactly three tokens is skipped without a log
			// entry.
			if (cmdLine.countTokens() == 3) {
				File destFile = new File(dirName + cmdLine.getToken(1));
				copyFile(new File(toDir + cmdLine.getToken(0)), destFile, Boolean.parseBoolean(cmdLine.getToken(2)));
				// Substitution runs only for lines whose overwrite flag is true, so only freshly
				// copied files are rewritten. A failure there is logged, and the loop moves on to
				// the remaining files.
				if (properties != null && Boolean.parseBoolean(cmdLine.getToken(2))) {
					FilePropertyUpdater fpu = new FilePropertyUpdater();
					try {
						fpu.applyPropertiesToHtml(destFile, properties);
					} catch (IOException e) {
						LoggingFW.log(40000, this, StringDecoder.decode("") + destFile.getAbsolutePath() + StringDecoder.decode("") + e.getMessage());
					}
				}
			}
		}
	}

	public void copyAllSites(SiteSource source) throws IOException {
		
		// The count is read once up front. Exactly that many sites are copied, starting from the
		// source's current site and advancing after each one.
		int totSites = source.getSiteCount();
		int sitesCopied = 0;
		
		while (sitesCopied < totSites) {
			ExSITE site = source.getCurrentSite();
			copySite(site);
			LoggingFW.log(10000, this, StringDecoder.decode("") + site.getDIRNAME());
			source.moveNext();
			sitesCopied++;
		}
	}
	
	protected void copyFile(File sourceFile, File destFile, boolean overwrite) throws IOException {
		
		// Copies when the destination is missing, or when it exists and overwrite is true. An
		// existing file with overwrite false is left untouched.
		if (destFile.exists() && overwrite) {
			FileUtil.copyFile(sourceFile, destFile);
		}
		else if (!destFile.exists()){
			FileUtil.copyFile(sourceFile, destFile);
		}
	}
	
}
