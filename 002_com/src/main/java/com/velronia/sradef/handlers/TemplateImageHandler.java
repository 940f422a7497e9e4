/*
 * Serves an image from under the templates directory, chosen by a type parameter: a thumbnail or
 * full image in the template's folder, or a resource named by templateId inside a given folder. A
 * missing parameter, an unknown type, or a path that resolves outside templates each end in a
 * message instead of the file.
 */
package com.velronia.sradef.handlers;

import static unnamed.StringDecoder.decode;

import com.velronia.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class TemplateImageHandler extends SiteFolderCheck {
	@Override
	public boolean process() {		
		String type = request.getParameter(decode(""));
		String templateId = request.getParameter(decode(""));
		File imgfile =null;
		
		if( type == null || type.trim().length() == 0){
			showMessage(decode(""), decode(""));
			return true;			
		}

		if( templateId == null || templateId.trim().length() == 0){
			showMessage(decode(""), decode(""));
			return true;			
		}

		if(type.equals(decode(""))){
			imgfile = new File("templates" + FileUtils.SEPARATOR +  
								templateId +  FileUtils.SEPARATOR + "TemplateImageTB.jpg");	
		}else if(type.equals(decode(""))){
			imgfile = new File("templates" + FileUtils.SEPARATOR +  
					templateId +  FileUtils.SEPARATOR + "TemplateImage.jpg");				
		}else if(type.equals(decode(""))){
			String folder = request.getParameter(decode(""));			
			if(folder == null || folder.trim().length() == 0){
				showMessage(decode(""), decode(""));
				return true;					
			}
			
			imgfile = new File("templates" + FileUtils.SEPARATOR +  
					folder +  FileUtils.SEPARATOR + "resources/" + templateId);				
		}else{
			showMessage(decode(""), decode(""));
			return true;			
		}
		
		if(!isInsideTemplates(imgfile)){
			showMessage(decode(""), decode(""));
			return true;
		}
		
		serveFile(imgfile, false);
		return true;
	}
	
	/**
	 * Compares canonical paths, so ".." segments and links are resolved before the prefix test;
	 * the added separator keeps a sibling such as templates2 from matching. Any IOException counts
	 * as outside.
	 */
	private static boolean isInsideTemplates(File f){
		try {
			String base = new File("templates").getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
}
