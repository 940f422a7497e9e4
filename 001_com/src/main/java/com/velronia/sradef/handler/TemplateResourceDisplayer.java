/*
 * Sends a single template file chosen by a type parameter: one of two fixed images inside a named
 * template folder, or a file under that template's resources folder. Every path is built relative
 * to the working directory's templates folder and is checked with isInside before serveFile runs.
 * Any missing or unknown parameter ends in displayError instead.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

public class TemplateResourceDisplayer extends FileDownload {

	@Override
	public boolean handle() {		

		// Check parameter
		String type  = request.getParameter(StringDecoder.decode(""));		
		String templ = request.getParameter(StringDecoder.decode(""));

		if(type == null || type.trim().length() == 0) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}
		
		if(templ == null || templ.trim().length() == 0) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}		
		File file;
		File templatesDir = new File("templates");
		File base = templatesDir;
		
		
		// For the two image types the base stays the templates folder, so a template name that
		// climbs out of it is rejected by the final check.
		if(type.equals(StringDecoder.decode(""))) {			
			file = new File("templates" + FileUtil.FILE_SEPARATOR + templ + FileUtil.FILE_SEPARATOR + "TemplateImageTB.jpg");
		} else 
		if(type.equals(StringDecoder.decode(""))) {
			file = new File("templates" + FileUtil.FILE_SEPARATOR + templ + FileUtil.FILE_SEPARATOR + "TemplateImage.jpg");
		} else 
		if(type.equals(StringDecoder.decode(""))) {
			
			// We know we are looking into templates folder. But we need to know which template we are working on
			String att  = request.getParameter(StringDecoder.decode(""));
			if(att != null && att.trim().length() !=0 ) {			
				File templateDir = new File("templates" + FileUtil.FILE_SEPARATOR + att);
				// The template folder is checked first so that base can become its resources
				// folder, which narrows the final check for the requested file.
				if(!isInside(templatesDir, templateDir)) {
					displayError(StringDecoder.decode(""), StringDecoder.decode(""));
					return true;
				}
				base = new File(templateDir, "resources");
				file = new File("templates" + FileUtil.FILE_SEPARATOR + att + FileUtil.FILE_SEPARATOR + "resources/" + templ);
			} else {
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				return true;
			}
		} else {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}
		
		if(!isInside(base, file)) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}
		
		// Finally, send it
		this.serveFile(file, false);
		return true;
	}

	/**
	 * Compares canonical paths, which resolve .. and links; e.g. base /w/templates and file
	 * templates/../x give /w/x, which lacks the /w/templates/ prefix and is refused. Appending the
	 * separator also rejects siblings such as /w/templates2 and the base itself; an IOException
	 * counts as outside.
	 */
	private static boolean isInside(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

}
