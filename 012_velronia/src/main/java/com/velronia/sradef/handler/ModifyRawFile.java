package com.velronia.sradef.handler;

import com.velronia.commons.ant.NetworkUtils;
import com.velronia.commons.util.DelimitedList;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.sradef.util.SiteManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

public class ModifyRawFile extends WorkerHandler {

	private static boolean isWithin(File baseDir, File file) {
		return file.getAbsoluteFile().toPath().normalize()
				.startsWith(baseDir.getAbsoluteFile().toPath().normalize());
	}

	private static String readFileOrNull(String fileAbsolutePath) {
		try {
			return TGlob.getFileContents(fileAbsolutePath); 
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		} 
	}
	
	/**
	 * Shows the contents of a file for editing or, when "modifiedText" is given, validates and saves it.
	 * The "pt" parameter tells how "fn" is resolved: "ap" and "rp" use it as given, "wp" resolves it
	 * against the web root.
	 */
	@Override
	public boolean handle() {
		
		String filename = request.getParameter("fn");
		String filetype = request.getParameter("pt");
		
		// Some obvious checking
		if (filename == null || filetype == null || filename.trim().length() == 0 || filetype.trim().length() == 0) {
			displayError("Invalid input", "Incomplete input. Make sure all required parameters are provided in your request.");
			return true;
		}
		
		String modifiedText = request.getParameter("modifiedText");
		
		// Determine the exact filename
		File f = null;
		String targetFile = null;
		if (filetype.equals("ap") || filetype.equals("rp")) {
			
			// Absolute path
			f = new File(filename);					
			targetFile = f.exists() ? f.getAbsolutePath() : null;
			
		} else if (filetype.equals("wp")) {
			
			// Web path
			String webRootDir = StaticConfig.getInstance().getWebRootDir(true) + "/webapps/ROOT/";
			
			// For a host based site other than the default one, append the profile directory of this host
			if (StaticConfig.getInstance().isHostBased() && ! SiteManager.getInstance().usesImagesFolder(request)) {
				webRootDir = webRootDir + SiteManager.getInstance().getProfileDirectory(request); 
			}
			f = new File(webRootDir + filename);
			targetFile = (isWithin(new File(webRootDir), f) && f.exists()) ? f.getAbsolutePath() : null;
			
		}
		
		if (targetFile == null) {
			
			// Internal error
			displayError("Internal error", "Unable to read source file. File not found.");
			return true;
			
					
		} else {
			
			// Proceed if text to be modified is provided, otherwise, just show the file contents
			if (modifiedText != null) {
				
				if (validateMandatoryLines(filename, modifiedText)) {
					
					// Let's save this copy
					TGlob.saveToFile(new File(targetFile), modifiedText);
					displayError("Success", "File saved successfully");
					return true;
						
				} else {
					request.setAttribute("ft", modifiedText);
					dispatchToJsp("ModifyRawFile.jsp");
					return true;					
				}
				
				
			} else {
				
				// Read the contents and redirect user to modify it				
				String content = readFileOrNull(targetFile);
				if (content == null) {
					displayError("Internal error", "Unable to read source file.");
					return true;
				}
				
				content = TGlob.fixHtmlString(content);
				request.setAttribute("ft", content);
				dispatchToJsp("ModifyRawFile.jsp");
				return true;
			}
				
		}
		
	}

	/**
	 * Given file contents, it checks that the modification does not destroy lines that are mandatory in this file
	 */
	private boolean validateMandatoryLines(String filename, String modifiedText) {
		
		String configFile = StaticConfig.getInstance().getConfigFolder() + filename + ".validator";
		File f = new File(configFile);
		
		if (! f.exists()) {
			return true;
		}
		
		try {
			String validatorContent = TGlob.getFileContents(f);
			LineNumberReader lnr = new LineNumberReader(new StringReader(validatorContent));
			
			String line = null;
			DelimitedList dl = null;
			StringBuffer errors = new StringBuffer(1042);
			while ((line = lnr.readLine()) != null) {
				
				// Each line holds a regular expression and its description, separated by ^^^^^
				dl = new DelimitedList(line, "^^^^^");
				
				if (dl.size() < 2) {
					// invalid line in the validator file
					continue;
				}
				
				String pattern = dl.get(0);
				String description = dl.get(1);

				if (! NetworkUtils.matchesRegex(modifiedText, pattern)) {
					errors.append("<li>").append(TGlob.fixHtmlString(description)).append("</li>");
				}
				
			}
			
			if (errors.length() > 0) {
				request.setAttribute("errorMsg",
						"Following line(s) are mandatory and must exist in this file. "+
						"The order in which these line appear is also important. "+
						"Therefore, if you are not sure where these line go, do not save the file. "+
						"<ul>"+ errors.toString()+ "</ul>");
				return false;
			}
			
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
		
		return true;		
	}

}
