package com.velronia.sradef.util;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.PropertyReplacer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.db.SiteCursor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

public class ResourceCopier {

	/**
	 * Copies one file into a sub directory. If the file already exists, it is copied only if the update flag is set.
	 * @throws IOException
	 */
	protected void copyFileIfNeeded (File src, File destFile, boolean isToUpdate) throws IOException{				
		if (destFile.exists () && isToUpdate ) {
			// Overwrite
			FileUtil.copyFile (src, destFile);
		} else if (destFile.exists ()==false) {
			FileUtil.copyFile (src, destFile);
		}		
	}	

	/**
	 * Copies all files specified in resource list file from the master directory to the specified directory
	 * @param site
	 * @throws IOException 
	 */
	public void copySiteDirectory (ExSITE site) throws IOException{
		copyDirectory (site.getDIRNAME());
	}

	/**
	 * Copies all files specified in the resource list file from the master directory
	 * @param SITES
	 * @throws IOException 
	 */
	public void copyAllSites (SiteCursor SITES) throws IOException{
		int size=SITES.getSize(), cnt =0;
		while (cnt < size){
			ExSITE site =  SITES.getCurrentSite();
			copySiteDirectory (site);
			LoggingFW.log(10000, this, unnamed.I.C("")+ site.getDIRNAME());
			SITES.moveNext ();
			cnt ++;
		}
	}


	/**
	 * Copies all files specified in the resource list file from the master directory to the specified directory
	 * @param dirpath
	 * @throws IOException 
	 */
	protected void copyDirectory (String dirpath)throws IOException{
		if (dirpath.endsWith("")==false){
			dirpath = new StringBuilder().append(dirpath).append("").toString();
		}
		final String src_dir = "", dest_dir = unnamed.I.C("") + dirpath;

		// Make sure that the directory exists, if not create it
		File dest =  new File (dest_dir);
		if (dest.exists() == false){
			dest.mkdirs();
		}

		// Get list of files to manage		
		ArrayList<String> lst = new ArrayList<String>(20);		
		FileUtil.readLines (lst, new File (unnamed.I.C("")));			
		// Copy all files as needed		
		int siz = lst.size (), cnt = 0;
		Properties prop = null;		
		
		File fIndexPropFile = new File(dest_dir, unnamed.I.C(""));
		if (fIndexPropFile.exists()){
			prop = FileUtil.loadProperties(fIndexPropFile);
		}
				
		while (cnt<siz){
			String what = (String) lst.get (cnt);			
			TokenHolder ap = new TokenHolder (what, "");
			// source, destination, update flag
			if (ap.getArgumentCount()==3){ // Ignore lines that do not have three segments. Also ignore empty lines.
				File srcData = new File (new StringBuilder().append(src_dir).append(ap.getArgument (0)).toString());
				File destFile = new File (new StringBuilder().append(dest_dir).append(ap.getArgument (1)).toString());				
				
				copyFileIfNeeded (srcData, destFile, Boolean.parseBoolean( ap.getArgument (2)));
				
				if (prop != null && Boolean.parseBoolean( ap.getArgument (2))){
					// Replace properties values in the destFile
					PropertyReplacer pr = new PropertyReplacer();					
					try {
						pr.replaceInHtmlAttributes(destFile, prop);
					} catch (IOException e) {
						LoggingFW.log(40000, this, unnamed.I.C("") + destFile.getAbsolutePath() + unnamed.I.C("") + e.getMessage());
					}
				}
			}
			cnt ++;
		}
	}
}
