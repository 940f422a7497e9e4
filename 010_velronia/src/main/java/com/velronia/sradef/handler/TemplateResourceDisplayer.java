/*
 * Serves a template image or resource file chosen by request parameters. It validates that the
 * required parameters are present and picks a relative path under "templates" based on the
 * resource type. The path is served only if its canonical form stays inside the templates folder.
 * Every error case shows an error page and returns true, the same as success.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

public class TemplateResourceDisplayer extends FileDownload {

	@Override
	public boolean handle() {		
		String filePath ; 
		
		String resourceName = request.getParameter(StringDecoder.decode("obZBZAWh0bJcGNURI1jX7g"));
		String templateName = request.getParameter(StringDecoder.decode("kDV63KpSG7vhYn6iF1o6KQ")); 
		
		// Check for mandatory parameters 
		if (resourceName == null || resourceName.trim().length() == 0  ) {
			displayError(StringDecoder.decode("ujzrqnlERffFr4kBzXpI9w"), StringDecoder.decode("udWV_lc22L1-5asLe0zF3w3a-bCmNjtJ"));
			return true; 
		} else if (templateName == null || templateName.trim().length() == 0  ) {
			displayError(StringDecoder.decode("ujzrqnlERffFr4kBzXpI9w"), StringDecoder.decode("2_I5wt7XsVB76-GUlBoTOQ_f13p2VbEd"));
			return true; 
		}		

		// Pick the file for the requested resource type
		if (resourceName.equals(StringDecoder.decode("dqderS977-U7o4U-IeOuHA"))) 				
			filePath = "templates"+ FileUtil.FILE_SEPARATOR + templateName + FileUtil.FILE_SEPARATOR + "TemplateImageTB.jpg";		
		else if (resourceName.equals(StringDecoder.decode("MWjipT57S7S1C6gl-Ykrxw"))) 				
			filePath = "templates"+ FileUtil.FILE_SEPARATOR + templateName + FileUtil.FILE_SEPARATOR + "TemplateImage.jpg"; 		
		else if (resourceName.equals(StringDecoder.decode("wyvYP5mVBR3MMMSXw9X3kw"))) {
			String zipFileName = request.getParameter(StringDecoder.decode("Ot-SVygRK4DKTSiQ-cjl7g"));
			
			if (zipFileName == null || zipFileName.trim().length() == 0) {
				displayError(StringDecoder.decode("ujzrqnlERffFr4kBzXpI9w"), StringDecoder.decode("O_8FN7N0UU23HX40-s0bVo9Inc1dcaJT"));
				return true; 
			} 			
		
			// For this type the extra parameter names the folder, and the template-name parameter
			// is used as the file name under its "resources" directory.
			filePath = "templates"+FileUtil.FILE_SEPARATOR+zipFileName+FileUtil.FILE_SEPARATOR+"resources/" + templateName;
		} else {			
			displayError(StringDecoder.decode("ujzrqnlERffFr4kBzXpI9w"), StringDecoder.decode("eYfoEBdMY8FXEEDannk4jh6Wu5QgdoBJ"));
			return true; 
		}
		
		File file = new File(filePath);
		// The check runs on the final path, so ".." segments in any parameter are caught after
		// they are resolved.
		if (!isInsideFolder(new File("templates"), file)) {
			displayError(StringDecoder.decode("ujzrqnlERffFr4kBzXpI9w"), StringDecoder.decode("eYfoEBdMY8FXEEDannk4jh6Wu5QgdoBJ"));
			return true;
		}
		
		serveFile(file, false); 
	
		return true;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links against the working
	 * directory. A trailing separator is added to the base so that "templates2/x" does not match
	 * "templates". For example, "templates/a/../../x" resolves outside the base and is rejected.
	 * If canonical resolution fails, the file is treated as outside.
	 */
	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
