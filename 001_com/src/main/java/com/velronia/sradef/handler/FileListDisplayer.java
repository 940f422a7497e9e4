/*
 * Lists the files in an upload folder named by the request. The folder path comes from
 * FileUpload.getUploadPath, and each entry becomes a FileInfo. The list and the folder name are
 * stored as request attributes before control is dispatched to a JSP page. A missing folder
 * parameter or a folder that does not exist shows an error instead.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.api.UrlTypes;
import com.velronia.sradef.menu.FileInfo;
import com.velronia.sradef.servlet.helper.ServletHelperBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class FileListDisplayer extends ServletHelperBase implements UrlTypes {
	
	/**
	 * Displays the list of files uploaded by the user into the folder
	 * named in the request.
	 */
	public boolean handle(){
		
		String folderName = request.getParameter(StringDecoder.decode(""));
		if (folderName == null){
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}

		// The true flag gives the folder that is read from disk; each description below uses the
		// same call with false.
		String path = new FileUpload().getUploadPath(folderName,true,request);
		List<FileInfo> fileList = new ArrayList<FileInfo>(10);
		File folder = new File(path);
		if (!folder.exists()){
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}
		// Subfolders are included too, and no order of entries is guaranteed.
		File files[] = folder.listFiles(); 
		
		for (int i=0; i<files.length; i++){
			File file = (File)files[i];
			FileInfo fi = new FileInfo(file.getAbsolutePath());
			// The description is the path from the false call with the bare file name appended,
			// with nothing inserted between them.
			fi.setDescription(new FileUpload().getUploadPath(folderName,false,request) + file.getName());
			fileList.add(fi);
		}
		
		request.setAttribute(StringDecoder.decode(""), fileList);
		request.setAttribute(StringDecoder.decode(""), folderName);
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				
		dispatchToJsp(StringDecoder.decode(""));

		return true;
	}
}//FileListDisplayer
