package com.velronia.wefmanager.handlers;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.wefmanager.util.FileScanTask;

import java.io.File;

public class FileActionHandler extends BaseRequestHandler {

	private void dispatchJsp() {
		dispatchToJsp(unnamed.I.d(""));
	}

	private void applyFileAction() {
		// Read the parameters
		String directory = request.getParameter("");
		boolean recursive = request.getParameter(unnamed.I.d("")) != null && request
				.getParameter(unnamed.I.d("")).equals(unnamed.I.d(""));
		
		// Check for errors
		File dir = new File(directory);
		if (!dir.exists()) {
			request.setAttribute("", unnamed.I.d("")
					+ dir.getAbsolutePath());
		} else {
			// Apply the selected action
			FileScanTask fst = new FileScanTask(true);
			fst.execute(dir, recursive);
			request.setAttribute(unnamed.I.d(""), unnamed.I.d(""));
		}
		
		// Get it ready for display
		dispatchJsp();
	}

	@Override
	public boolean handle() {

		String kaction = request.getParameter(unnamed.I.d(""));
		
		// If there is no action parameter, then just get it ready for display.
		if (kaction == null || !kaction.equals(unnamed.I.d(""))) {
			dispatchJsp();
		} else {
			applyFileAction();
		}
		
		return false;
	}

}
