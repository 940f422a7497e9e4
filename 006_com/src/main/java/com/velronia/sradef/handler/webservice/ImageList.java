/*
 * Lists image files from an upload directory as XML-style text on the response. handle asks
 * SiteManager for the site name and passes it to displayImageList(String). That method sets the
 * content type, wraps the response output stream in a PrintWriter, calls the writer overload and
 * flushes. The writer overload writes fixed opening lines, resolves the directory through
 * FileUpload and keeps the files a PrefixFilter matches. It wraps each file in a FileInfo and
 * writes one block per image with its label, width, height and size.
 */
package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.PrefixFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.draft.FileInfo;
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

/**
 * This class renders the list of images in XML format.
 */
public class ImageList extends FileListDisplayer {

	/**
	 * This method starts the process of sending out the response.
	 */
	protected void displayImageList(PrintWriter wtr, String siteName) {
		wtr.println(StringDecoder.decode(""));
		wtr.println("");
		wtr.println(StringDecoder.decode(""));
		List<FileInfo> images = new ArrayList<FileInfo> (10); 
		String path = new FileUpload().getUploadPath("", true, request);
		File baseDir = new File(path);
		// When the directory is missing, one closing line is written and no images are listed.
		if ( !baseDir.exists() ) {
			wtr.println(StringDecoder.decode(""));
			return;
		}
		PrefixFilter filter = new PrefixFilter();
		filter.addPattern(StringDecoder.decode(""));
		filter.addPattern(StringDecoder.decode(""));
		filter.addPattern(StringDecoder.decode(""));
		File[] fileAry = baseDir.listFiles(filter);
		for (int i=0; i<fileAry.length; i++) {
			FileInfo fInfo = new FileInfo(fileAry[i].getAbsolutePath());
			// The label joins the upload path resolved with false, rather than true as used for
			// the directory, with the file name.
			fInfo.setLabel(new FileUpload().getUploadPath("", false, request) + fileAry[i].getName());
			images.add(fInfo);
		}
		// write out the image list
		for (int i=0; i<images.size(); i++) {
			wtr.println(StringDecoder.decode(""));
			wtr.println(StringDecoder.decode("") + images.get(i).getLabel() + StringDecoder.decode(""));
			wtr.println(StringDecoder.decode("") + images.get(i).getWidth() + StringDecoder.decode(""));
			wtr.println(StringDecoder.decode("") + images.get(i).getHeight() + StringDecoder.decode(""));
			wtr.println(StringDecoder.decode("") + images.get(i).getSize() + StringDecoder.decode(""));
			wtr.println(StringDecoder.decode(""));
		}
		wtr.println(StringDecoder.decode(""));
	}

	/**
	 * This method sends out the XML data.
	 */
	protected void displayImageList(String siteUrl) {
		response.setContentType(StringDecoder.decode(""));
		try {
			ServletOutputStream out = response.getOutputStream ();
			PrintWriter wtr = new PrintWriter ( out );
			displayImageList (wtr, siteUrl);
			// Without this flush, lines buffered in the PrintWriter may not reach the response.
			wtr.flush();
		} catch (IOException e) {
			// An IOException here is only logged, and handle still returns normally.
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	/**
	 * This method retrieves the site name from the request and display the list of images.
	 */
	@Override
	public boolean handle() {
		String siteUrl = SiteManager.getInstance().getSiteName(request);
		displayImageList(siteUrl);
		return false;
	}

}
