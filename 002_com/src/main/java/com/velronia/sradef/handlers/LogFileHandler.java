package com.velronia.sradef.handlers;

import static unnamed.StringDecoder.decode;

import com.velronia.util.FileTailer;
import com.velronia.util.FileUtils;
import com.velronia.sradef.auth.RequestHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LogFileHandler extends RequestHandler {

	private void loadFileList() {
		File logdir = new File(decode(""));

		File[] flist = logdir.listFiles();
		List<File> files = new ArrayList<File>(flist.length);

		for (int zz = 0; zz < flist.length; zz++) {
			if (flist[zz].getName().endsWith(decode(""))) {
				files.add(flist[zz]);
			}
		}
		//sort in ascending order, ignoring case
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
			}
		});
		request.setAttribute(decode(""), files);
		redirectTo(decode(""));
	}

	/**
	 * Reads the last lines of a log file. If the file does not exist, the file list is shown again.
	 */
	private String readFileSection(String filename, int maxLines, String filter) {
		File selectedFileFullPath = new File(decode(""), new File(filename).getName());
		if (selectedFileFullPath.exists() == false) {
			request.setAttribute("", decode(""));
			loadFileList();
			return null; //if calling function sees a null, the intention is to not redirect to view the file
		}
		return new FileTailer(selectedFileFullPath).readTail(maxLines, filter, false);
	}

	@Override
	public boolean process() {
		String action = request.getParameter(decode(""));
		if (action != null && action.equals(decode(""))) {
			viewFile();
		} else {
			loadFileList();
		}
		return false;
	}

	private void viewFile() {
		String filename = request.getParameter(decode(""));
		String filter = request.getParameter(decode(""));
		String limit = request.getParameter(decode(""));

		int maxLines = FileUtils.parseIntOrDefault(limit, 200);
		String txt = readFileSection(filename, maxLines, filter);

		if (txt != null) {
			forwardTo(txt);
		}
	}

}
