/*
 * Lists the files of the site's upload directory as an XML-style response. displayImageList builds
 * a FileInfo for each file that passes a three-pattern include filter, then prints its
 * description, type, bits and size. handle returns false after writing.
 */
package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.AcceptFilter;
import com.velronia.sradef.menu.FileInfo;
import com.velronia.sradef.handler.FileListDisplayer;
import com.velronia.sradef.handler.FileUpload;
import com.velronia.sradef.util.SiteManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

public class ImageList extends FileListDisplayer {

	
	@Override
	public boolean handle() {
		String moduleId = SiteManager.getInstance().getSiteName(request);
		displayImageList(moduleId);
		return false;
	}

	
	
	protected void displayImageList(String moduleId){
		response.setContentType(StringDecoder.decode(""));
		try {
			ServletOutputStream outform = this.response.getOutputStream();
			PrintWriter pw = new PrintWriter(outform);
			displayImageList(pw, moduleId);
			pw.flush();
		} catch (IOException e){
			LoggingFW.log(40000, this, e.getMessage());
		}

	}
	
	
	protected void displayImageList(PrintWriter pw, String moduleId){
		pw.println(StringDecoder.decode(""));
		pw.println("");
		pw.println(StringDecoder.decode(""));
		
		// The same call with false, below, builds the prefix of each file's description; this one
		// gives the directory that is read.
		String uploadDir = new FileUpload().getUploadPath("", true, request);
		List files = new ArrayList(10);
		File file = new File(uploadDir);
		// A missing directory ends the output after a single closing line, so no entries are
		// written.
		if (!file.exists()) { // it is possible that the directory may not exist
			pw.println(StringDecoder.decode(""));
			return;
		}
		
		// create a filter to retrieve only the following files
		AcceptFilter filter = new AcceptFilter();
		filter.addInclude(StringDecoder.decode(""));
		filter.addInclude(StringDecoder.decode(""));
		filter.addInclude(StringDecoder.decode(""));
		
		
		// Only entries accepted by the filter are returned, in whatever order listFiles gives.
		File []fileArray = file.listFiles(filter);
		for (int i=0;i<fileArray.length;i++){
			File f = fileArray[i];
			FileInfo fi = new FileInfo(f.getAbsolutePath());
			// The description is the second upload path followed directly by the file name, with
			// no separator added.
			fi.setDescription(new FileUpload().getUploadPath("", false, request) + f.getName());
			files.add(fi);
		}

		
		// Each FileInfo is printed as a group of lines: description, type, bits and size.
		for (int i=0;i<files.size();i++){
			pw.println(StringDecoder.decode(""));
			pw.println( StringDecoder.decode("") + ((FileInfo)files.get(i)).getDescription() + StringDecoder.decode(""));
			pw.println(StringDecoder.decode("") + ((FileInfo)files.get(i)).getType() + StringDecoder.decode(""));
			pw.println(StringDecoder.decode("") + ((FileInfo)files.get(i)).getBits() + StringDecoder.decode(""));
			pw.println(StringDecoder.decode("") + ((FileInfo)files.get(i)).getSize() + StringDecoder.decode(""));
			pw.println(StringDecoder.decode(""));
		}
		
		pw.println(StringDecoder.decode(""));
	}



}
