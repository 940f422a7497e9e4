/*
 * Sends a listing of the files in the current site's cache folder. process resolves the site id
 * from the request. sendResponse sets the content type and wraps the response stream in a writer.
 * writeFileList writes one record for each file that matches the include patterns.
 */
package com.velronia.sradef.dump;

import com.velronia.sradef.backup.WebSiteManager;
import com.velronia.sradef.handlers.FileBrowser;
import com.velronia.sradef.backup.PageProcessor;
import com.velronia.sradef.site.FileInfo;
import com.velronia.util.FileNameFilter;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

public class FileListServlet extends FileBrowser {
	/**
	 * Returns false once the listing has been sent.
	 */
	@Override
	public boolean process() {
		String siteId = WebSiteManager.getInstance().getSiteId(request);
		sendResponse(siteId);
		return false;		
	}
	
	/**
	 * Writes the header lines first. If the cache folder does not exist, it writes a single line
	 * and returns with no entries. Otherwise each accepted file gets a record with its title,
	 * width, height and size, in the unsorted order listFiles returns.
	 */
	protected void writeFileList(PrintWriter writer, String name) {
		writer.println(StringDecoder.decode(""));
		writer.println("");
		writer.println(StringDecoder.decode(""));
		String path = new PageProcessor().resolveCacheDir("", true, request);
		
		List<FileInfo> list = new ArrayList<FileInfo>(10);
		
		File folder;
		if (!(folder = new File(path)).exists()) {
			writer.println(StringDecoder.decode(""));
			return;
		}
		
		FileNameFilter filter = new FileNameFilter();
		filter.addIncludePattern(StringDecoder.decode(""));
		filter.addIncludePattern(StringDecoder.decode(""));
		filter.addIncludePattern(StringDecoder.decode(""));
				
		File files[] = folder.listFiles(filter);
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			FileInfo fileInfo = new FileInfo(file.getAbsolutePath());
			// The title is the cache path returned for a false flag, followed by the file name.
			fileInfo.setTitle(new PageProcessor().resolveCacheDir("", false, request) + file.getName());
			list.add(fileInfo);
		}		

		for (int i = 0; i < list.size(); i++) {
			 writer.println(StringDecoder.decode(""));
			 writer.println(StringDecoder.decode("") + ((FileInfo)list.get(i)).getTitle() + StringDecoder.decode(""));
			 writer.println(StringDecoder.decode("") + ((FileInfo)list.get(i)).getWidth() + StringDecoder.decode(""));
			 writer.println(StringDecoder.decode("") + ((FileInfo)list.get(i)).getHeight() + StringDecoder.decode(""));
			 writer.println(StringDecoder.decode("") + ((FileInfo)list.get(i)).getFileSize() + StringDecoder.decode(""));
			 writer.println(StringDecoder.decode(""));
		}
		writer.println(StringDecoder.decode(""));
	}
	
	/**
	 * If getting the output stream throws IOException, it is logged and nothing is written.
	 */
	protected void sendResponse(String category) {
		response.setContentType(StringDecoder.decode(""));
		ServletOutputStream outputStream;
		try {
			PrintWriter writer = new PrintWriter(outputStream = response.getOutputStream());
			writeFileList(writer, category);
			writer.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}
}
