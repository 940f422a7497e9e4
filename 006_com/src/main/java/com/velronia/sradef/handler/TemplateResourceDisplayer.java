/*
 * Streams a template image or template resource file to the client. handle requires a type and a
 * name parameter and maps the type to a file under the relative templates directory. isInside then
 * checks that the resolved path stays within that directory before serveFile runs. Each failed
 * check ends with an error page.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class TemplateResourceDisplayer extends FileDownload {

	@Override
	public boolean handle() {

		final String imgType = request.getParameter(unnamed.StringDecoder.decode(""));
		final String TMPL = request.getParameter(unnamed.StringDecoder.decode(""));

		if(imgType==null || imgType.trim().length()==0){
			this.displayError(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
			return true;
		}

		if(TMPL==null || TMPL.trim().length()==0){
			this.displayError(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
			return true;
		}

		final File templatesDir = new File("templates");
		File inFile;
		// The first two types pick the thumbnail or the full image of the template named by TMPL;
		// in the third, TMPL is the resource file name and RESNAME the template folder.
		if(imgType.equals(unnamed.StringDecoder.decode(""))){
			inFile = new File("templates" +  FileUtils.SEPARATOR + TMPL + FileUtils.SEPARATOR + "TemplateImageTB.jpg");
		} else if(imgType.equals(unnamed.StringDecoder.decode(""))){
			inFile = new File("templates" +  FileUtils.SEPARATOR + TMPL + FileUtils.SEPARATOR + "TemplateImage.jpg");
		} else if(imgType.equals(unnamed.StringDecoder.decode(""))){
			String RESNAME = request.getParameter(unnamed.StringDecoder.decode(""));
			if(RESNAME==null || RESNAME.trim().length()==0){
				this.displayError(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
				return true;
			}
			final File resourcesDir = new File("templates" +  FileUtils.SEPARATOR + RESNAME + FileUtils.SEPARATOR + "resources");
			inFile = new File("templates" +  FileUtils.SEPARATOR + RESNAME + FileUtils.SEPARATOR + "resources/" + TMPL);
			// Both links are checked: the resources folder must lie under templates, and the file
			// under that folder.
			if(!isInside(templatesDir, resourcesDir) || !isInside(resourcesDir, inFile)){
				this.displayError(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
				return true;
			}
		} else {
			this.displayError(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
			return true;
		}

		if(!isInside(templatesDir, inFile)){
			this.displayError(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
			return true;
		}

		this.serveFile(inFile, false);
		return true;
	}

	/**
	 * Compares canonical paths, which resolve "." and ".." segments, and adds a trailing
	 * separator, so for example /app/templates2/a is not taken as inside /app/templates. A path
	 * that cannot be resolved counts as outside.
	 */
	private static boolean isInside(File base, File file) {
		try {
			final String basePath = base.getCanonicalPath();
			final String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException ex) {
			return false;
		}
	}
}
