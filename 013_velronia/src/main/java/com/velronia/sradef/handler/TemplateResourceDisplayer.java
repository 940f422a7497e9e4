/*
 * Serves a file from a template directory chosen by rtype: "tn" gives the thumbnail, "tf" the full
 * image, and "rsc" a named file under the resources folder of the template given in fn. Each path
 * must lie under "templates" before serveFile sends it. A missing parameter, an unknown type or an
 * outside path gets an error page instead.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.IOException;

public class TemplateResourceDisplayer extends FileDownload {

	@Override
	public boolean handle() {

		String rtype = request.getParameter("rtype");
		String rname = request.getParameter("rname");
		
		if( rtype == null || rtype.trim().length() == 0 ) {
			displayError("Incomplete request", "Input request is incomplete");
			return true;
		}
		
		if( rname == null || rname.trim().length() == 0 ) {
			displayError("Incomplete request", "Input request is incomplete");
			return true;
		}
		
		File file = null;
		if( rtype.equals("tn")) {
			// Template thumbnail image
			file = new File("templates" + FileUtil.SEPARATOR + rname + FileUtil.SEPARATOR + "TemplateImageTB.jpg"); 
		} else if( rtype.equals("tf")) {
			// Full template image
			file = new File("templates" + FileUtil.SEPARATOR + rname + FileUtil.SEPARATOR + "TemplateImage.jpg"); 
		} else if( rtype.equals("rsc")) {
			String tname = request.getParameter("fn");
			if( tname == null || tname.trim().length() == 0 ) {
				displayError("Incorrect request", "Input request is incorrect");
				return true;
			}
			file = new File("templates" + FileUtil.SEPARATOR + tname + FileUtil.SEPARATOR + "resources/" + rname); 
			// rname may contain path parts, so the resolved file must stay under that template's
			// resources folder as well as under templates.
			if( !isInside(new File("templates" + FileUtil.SEPARATOR + tname + FileUtil.SEPARATOR + "resources"), file) ) {
				displayError("Incorrect request", "Input request is incorrect");
				return true;
			}
		} else {
			displayError("Incorrect request", "Input request is incorrect");
			return true;
		}
		
		if( !isInside(new File("templates"), file) ) {
			displayError("Incorrect request", "Input request is incorrect");
			return true;
		}
		
		serveFile(file, false);
		return true;
	}

	private static boolean isInside(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// A separator is appended so that a sibling such as "templates2/x" does not pass as
			// inside "templates"; a path that cannot be resolved counts as outside.
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
