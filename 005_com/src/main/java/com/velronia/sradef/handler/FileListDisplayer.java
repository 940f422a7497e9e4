/*
 * Lists the entries directly inside an image's upload folder. It resolves the absolute folder
 * through FileUpload.getUploadPath, wraps each entry in an ImageFileInfo labelled with the
 * non-absolute upload path plus the file name, and passes the list and the image name to a JSP.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.interfaces.ResourceKeys;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.settings.ImageFileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class FileListDisplayer	extends BaseRequestHandler implements ResourceKeys {

	/**
	 * Displays the list of files in the upload directory of the image. It does NOT display files in sub directories.
	 */
	@Override
	public boolean handle() {
		String imgName;

		// A missing image parameter shows an error page and still returns true.
		if ((imgName=request.getParameter(StringDecoder.xorDecode("")))==null) {
			displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			return true;
		}

		FileUpload fu=new FileUpload();
		String imgDirAbsPathName=fu.getUploadPath(imgName, true, request);
		List<ImageFileInfo> allFiles = new ArrayList<ImageFileInfo>(10);


		File imgDir =new File(imgDirAbsPathName);
		// A folder that does not exist gets an error page rather than an empty list.
		if (! imgDir.exists()) {
			displayError(
					StringDecoder.xorDecode(""),
					StringDecoder.xorDecode(""));
			return true;
		}

		// listFiles returns every direct entry, including subfolders, without descending into
		// them.
		File[] listing = imgDir.listFiles();

		for (int i=0;i<listing.length;i++) {
			File f = listing[i];
			ImageFileInfo imf= new ImageFileInfo(f.getAbsolutePath());
			// With the flag false, getUploadPath gives the path used for the label rather than the
			// absolute folder.
			String fileName=new FileUpload().getUploadPath(imgName, false, request)+f.getName();
			imf.setLabel(fileName);
			allFiles.add(imf);
		}

		request.setAttribute(StringDecoder.xorDecode(""), allFiles);
		request.setAttribute(StringDecoder.xorDecode(""), imgName);
		request.setAttribute(
				StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		dispatchToJsp(StringDecoder.xorDecode(""));
		return true;
	}
}
