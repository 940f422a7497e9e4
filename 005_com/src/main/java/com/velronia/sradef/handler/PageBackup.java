/*
 * Serves a page's saved versions: depending on a request parameter it either lists the versions or
 * restores one. Listing gets version entries for the site and mapping id, sorts them, loads the
 * mapping, stores them with page text as request attributes and dispatches to a JSP. Restoring
 * accepts only a bare file name before asking the renderer to restore it.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.sradef.util.SiteTemplates;

import java.io.File;
import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

public class PageBackup extends BaseRequestHandler {

	@Override
	public boolean handle() {
		String mappingId = request.getParameter( StringDecoder.decode("") );
		if( mappingId == null || mappingId.isEmpty() ) {
			showPage();
		}
		else if( mappingId.equals(StringDecoder.decode("")) ) {
			restorePage();
		}

		// Returns true in every case, including when the parameter matches neither branch and
		// nothing is rendered.
		return true;
	}

	private void showPage() {
		String mappingIdStr = request.getParameter(StringDecoder.decode(""));

		String siteName = SiteTemplates.getInstance().getSiteName(request);

		PageRenderer pr = new PageRenderer();

		// version files
		List l = pr.listVersions(siteName, Integer.parseInt(mappingIdStr));
		// An empty version list ends here with an error, so the mapping is never looked up.
		if (l.size() == 0) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		// A raw list is sorted by natural order, so its elements must be mutually comparable.
		Collections.sort(l);

		// get mapping
		ExMAPPING map = pr.findMapping(dbConnection, mappingIdStr, siteName);
		if (map == null) {
			displayError(StringDecoder.decode(""),
					StringDecoder.decode(""));
			return;
		}

		String pageBackupPage = StringDecoder.decode("");

		request.setAttribute(StringDecoder.decode(""), getPageContents(dbConnection, pageBackupPage, siteName, true));
		request.setAttribute(StringDecoder.decode(""), l);
		request.setAttribute(StringDecoder.decode(""), map.getSHORTNAME());
		request.setAttribute("", map.getSUBJECT());
		request.setAttribute(StringDecoder.decode(""), map.getLASTMODIFIEDString());

		dispatchToJsp(StringDecoder.decode(""));

	}

	public void restorePage() {

		String mappingIdStr = request.getParameter(StringDecoder.decode(""));
		String siteName = SiteTemplates.getInstance().getSiteName(request);
		String versionFile = request.getParameter(StringDecoder.decode(""));

		PageRenderer pr = new PageRenderer();
		// The && short-circuits, so a rejected name never reaches parseInt or restoreVersion.
		boolean b = isPlainFileName(versionFile)
				&& pr.restoreVersion(Integer.parseInt(mappingIdStr), versionFile, siteName);

		if (b) {
			request.setAttribute(StringDecoder.decode(""), mappingIdStr);
			worker.forwardTo(StringDecoder.decode(""), request, response);
		} else {
			displayError(StringDecoder.decode(""),
					StringDecoder.decode(""));
		}

	}

	private static boolean isPlainFileName(String name) {
		if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) {
			return false;
		}
		if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0) {
			return false;
		}
		// getName keeps only the last path component, so equality holds only for a bare name such
		// as "v1.html".
		return new File(name).getName().equals(name);
	}

}
