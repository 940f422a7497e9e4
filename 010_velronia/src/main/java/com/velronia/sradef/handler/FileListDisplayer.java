package com.velronia.sradef.handler;

import com.velronia.sradef.api.ResourceTypes;
import com.velronia.sradef.newsite.ImageFile;
import com.velronia.sradef.servlet.helper.PageHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This class is called to list all the files in a page-specific upload
 * folder.
 *
 */
public class FileListDisplayer extends PageHandler implements ResourceTypes {
	/**
	 * Displays the list of image files
	 */
	public boolean handle() {
		// Name of the page folder whose files are listed
		String pageFolder = request.getParameter( StringDecoder.decode(""));
		if( pageFolder == null) {
			displayError( StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}
		
		// Get the folder of the resources at an absolute address
		String f = new FileUpload().getUploadPath( pageFolder, true, request);
		
		List contentList = new ArrayList( 10);
		
		File folder = new File( f);
		if( !folder.exists()) {
			displayError( StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}
		
		// Save each file in the folder in a list
		File[] list = folder.listFiles();
		for(int i = 0; i < list.length; i++) {
			ImageFile imgFile = new ImageFile( list[ i].getAbsolutePath());
			// URL of the file, built by FileUpload
			imgFile.setCaption( new FileUpload().getUploadPath( 
				pageFolder, false, request) + list[i].getName());
			contentList.add( imgFile);
		}
		
		request.setAttribute( StringDecoder.decode(""), contentList);
		request.setAttribute( StringDecoder.decode(""), pageFolder);
		request.setAttribute( StringDecoder.decode(""), StringDecoder.decode(""));
		dispatchToJsp( StringDecoder.decode(""));

		return true;
	}
}
