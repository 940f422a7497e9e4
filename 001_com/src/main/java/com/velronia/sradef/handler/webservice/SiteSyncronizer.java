/*
 * Answers a synchronizing client with a text listing of one site's pages, one page, its
 * categories, its upload images, all templates or one template, chosen by a request parameter.
 * handle() resolves the site name and calls one of six response wrappers. Each wrapper sets the
 * content type, wraps the servlet output stream in a PrintWriter, calls the matching writer
 * overload and flushes. The writers read from the shared dbConnection, the template manager or the
 * site's upload folder, and each one prints two fixed lines around a blank one before its rows. An
 * IOException from the output stream is logged, and whatever was already written stays as the
 * response.
 */
package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.DomainTree;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.QueryResultList;
import com.velronia.sradef.handler.FileUpload;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.template.TemplateFolder;
import com.velronia.sradef.template.TemplateManager;
import com.velronia.sradef.util.PageIncludeProcessor;
import com.velronia.sradef.util.SiteManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

/**
 * Writes the pages, categories, images and templates of a site as listings that a
 * synchronizing client can read.
 */
public class SiteSyncronizer extends ServletHelperBase {

	/**
	 * Serves as the blank line after each listing's first line, as the fallback for null page
	 * fields, and as the empty base path handed to FileUpload.
	 */
	private final static String EMPTY_TEXT = "";
	
	/**
	 * The template name comes from a request parameter; if findByName returns null, the writer
	 * overload prints a single line instead of template fields.
	 */
	protected void displayOneTemplate() {
		String strHTMLID = request.getParameter(StringDecoder.decode(""));

		TemplateFolder template = TemplateManager.getInstance().findByName(strHTMLID);
		response.setContentType(StringDecoder.decode(""));
		try {
			ServletOutputStream os = response.getOutputStream();
			PrintWriter out = new PrintWriter(os);
			displayOneTemplate(out, template);
			// PrintWriter over an OutputStream buffers its output, so without this flush the
			// listing may never reach the client.
			out.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());			
		}

	}

	private void displayTemplateList() {
		response.setContentType(StringDecoder.decode(""));
		try {
			ServletOutputStream os = response.getOutputStream();
			PrintWriter out = new PrintWriter(os);
			displayTemplateList(out);
			out.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());			
		}
	}

	protected void displayCategoryList(String websiteName) {
		response.setContentType(StringDecoder.decode(""));
		try {
			ServletOutputStream os = response.getOutputStream();
			PrintWriter out = new PrintWriter(os);
			displayCategoryList(out, websiteName);
			out.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());			
		}
	}

	protected void displayImageList(String websiteName) {
		response.setContentType(StringDecoder.decode(""));
		try {
			ServletOutputStream os = response.getOutputStream();
			PrintWriter out = new PrintWriter(os);
			displayImageList(out, websiteName);
			out.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());			
		}
	}

	protected void displayPageList(String websiteName) {
		response.setContentType(StringDecoder.decode(""));
		try {
			ServletOutputStream os = response.getOutputStream();
			PrintWriter out = new PrintWriter(os);
			displayPageList(out, websiteName);
			out.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());			
		}
	}

	protected void displayPage(String websiteName, String pageID) {
		response.setContentType(StringDecoder.decode(""));
		try {
			ServletOutputStream os = response.getOutputStream();
			PrintWriter out = new PrintWriter(os);
			displayPage(out, websiteName, pageID);
			out.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());			
		}
	}

	protected void displayOneTemplate(PrintWriter out, TemplateFolder template) {
		out.println(StringDecoder.decode(""));
		out.println(EMPTY_TEXT);

		out.println(StringDecoder.decode(""));
		// A null template prints one line and returns early, which also skips the closing line at
		// the end of the method.
		if (template == null) {
			out.println(StringDecoder.decode(""));
			return;
		} else {
			try {
				// Description, title, keywords and footer go through FileUtil.escape, while the
				// file names listed below are printed unescaped.
				out.println(StringDecoder.decode("") + FileUtil.escape(template.getDescription()) + StringDecoder.decode(""));
				out.println(StringDecoder.decode("") + FileUtil.escape(template.getTitle()) + StringDecoder.decode(""));
				out.println(StringDecoder.decode("") + FileUtil.escape(template.getKeywords()) + StringDecoder.decode(""));
				out.println(StringDecoder.decode("") + FileUtil.escape(template.getFooter()) + StringDecoder.decode(""));
	
				// One line is printed per entry in the template directory, in the order listFiles
				// returns them, and that order is not guaranteed.
				File[] arrFiles = template.getDirectory().listFiles();
				// Each file is referenced through the controller path and the template's file name
				String strPath = StaticConfig.getInstance().getControllerPath() 
						+ StringDecoder.decode("") 
						+ template.getFile().getName() + StringDecoder.decode("");
	
				for (int i=0; i < arrFiles.length; i++) {
					out.println(StringDecoder.decode("") + strPath + arrFiles[i].getName() + StringDecoder.decode(""));
				}
	
				out.println(StringDecoder.decode(""));
			} catch (IOException e) {
				// After the error is logged, control falls through to the closing line, so the
				// client still gets a closed block even if it is partial.
				LoggingFW.log(40000, this, e.getMessage(), e);			}
		}

		out.println(StringDecoder.decode(""));
	}

	@Override
	public boolean handle() {		
		String strParam = null;
				
		// Get the website name when this servlet is invoked from a remote system, otherwise get it
		// from the current context
		
		String websiteName = request.getParameter("");
		// A null or whitespace-only value counts as absent, so a remote caller can name the site
		// while a local call uses the site resolved from the request.
		if ((websiteName == null) || (websiteName.trim().length() == 0)) {
			websiteName = SiteManager.getInstance().getSiteName(request);
		}
		
		String strPageID = request.getParameter("");
		// strParam selects the listing. Null gives the page list, and a value that matches no
		// branch writes nothing but still returns true.
		strParam = request.getParameter(StringDecoder.decode(""));
		if (strParam == null) {
			displayPageList(websiteName);
		} else if (strParam.equals(StringDecoder.decode(""))) {


			try {
				// parseInt only checks that the page ID is numeric, and the original string is
				// what gets passed on; null or a value such as "12a" throws NumberFormatException
				// and leads to an error response.
				Integer.parseInt(strPageID);				
				displayPage(websiteName, strPageID);
			} catch (NumberFormatException e) {
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			}
		} else if (strParam.equals(StringDecoder.decode(""))) {
			displayCategoryList(websiteName);
		} else if (strParam.equals(StringDecoder.decode(""))) {			
			displayImageList(websiteName);
		} else if (strParam.equals(StringDecoder.decode(""))) {			
			displayTemplateList();
		} else if (strParam.equals(StringDecoder.decode(""))) {			
			displayOneTemplate();
		}

		// Returns true on every path, including the case where the parameter matches no branch.
		return true;
	}

	protected void displayPageList(PrintWriter out, String websiteName) {
		
		out.println(StringDecoder.decode(""));
		out.println(EMPTY_TEXT);

		out.println(StringDecoder.decode(""));
		QueryResultList list = new QueryResultList(dbConnection);
		try {
			// The site name is normalized before it is used as the query key. load returns the row
			// count, and a positive count means the cursor already sits on the first row.
			int intNumRows = list.load(PageIncludeProcessor.normalizeValue(websiteName));
			if (intNumRows <= 0) {
				// None found
			} else {
				// The do/while prints the current row before advancing, so a count of 1 gives
				// exactly one line.
				do {
					// Each row holds the page ID, short name, getTime() of the last-modified value
					// and category ID.
					out.println(StringDecoder.decode("") + list.getCurrent().getID().toString() + StringDecoder.decode("") + list.getCurrent().getSHORTNAME() + StringDecoder.decode("") + list.getCurrent().getLASTMODIFIED().getTime() + StringDecoder.decode("") + list.getCurrent().getCATID() + StringDecoder.decode(""));
				} while (list.next());
			}
		} catch (SQLException e) {
			// A SQL failure is logged and the closing line is still written, so the client sees a
			// shorter list that is still closed.
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		out.println(StringDecoder.decode(""));
	}

	protected void displayPage(PrintWriter out, String websiteName, String pageID) {

		out.println(StringDecoder.decode(""));
		out.println(EMPTY_TEXT);

		out.println(StringDecoder.decode(""));
		PageIncludeProcessor restdef = new PageIncludeProcessor();
		ExMAPPING r = restdef.findMapping(dbConnection, pageID, websiteName);
		// Fields are printed in a fixed order. Description, keyword and site name fall back to
		// EMPTY_TEXT when null, and the other fields print as returned.
		out.println(StringDecoder.decode("") + r.getCATID() + StringDecoder.decode(""));
		out.println(StringDecoder.decode("") + r.getCREATEDON().getTime() + StringDecoder.decode(""));
		out.println(StringDecoder.decode("") + (r.getDESCRIPTION() == null ? EMPTY_TEXT: r.getDESCRIPTION()) + StringDecoder.decode(""));
		out.println(StringDecoder.decode("") + (r.getKEYWORD() == null ? EMPTY_TEXT: r.getKEYWORD()) + StringDecoder.decode(""));
		out.println(StringDecoder.decode("") + r.getLASTMODIFIED().getTime() + StringDecoder.decode(""));
		out.println(StringDecoder.decode("") + r.getSHORTNAME() + StringDecoder.decode(""));
		out.println(StringDecoder.decode("") + (r.getSITENAME() == null ? EMPTY_TEXT: r.getSITENAME()) + StringDecoder.decode(""));
		out.println(StringDecoder.decode("") + r.getSUBJECT() + StringDecoder.decode(""));
		// The last field is renderMapping's output for this mapping, built with the current
		// request.
		out.println(StringDecoder.decode("") + restdef.renderMapping(dbConnection, r, false, request, null) + StringDecoder.decode(""));
		out.println(StringDecoder.decode(""));
	}

	protected void displayCategoryList(PrintWriter out, String websiteName) {
		out.println(StringDecoder.decode(""));
		out.println(EMPTY_TEXT);

		out.println(StringDecoder.decode(""));
		DomainTree cols = new DomainTree(dbConnection);
		try {
			// The query string is the normalized site name followed by a fixed suffix, and
			// loadQuery returns a row count the same way as in the page list.
			int intNumRows = cols.loadQuery(PageIncludeProcessor.normalizeValue(websiteName) + StringDecoder.decode(""));
			if (intNumRows <= 0) {
				// None found
			} else {
				do {
					// Each row holds the category ID, parent ID, description and parent tree. The
					// two IDs are converted with toString, so each category needs both set.
					out.println(StringDecoder.decode("") + cols.getCurrent().getCATID().toString() + StringDecoder.decode("") + cols.getCurrent().getPARENTID().toString() + StringDecoder.decode("") + cols.getCurrent().getDESCRIPTION() + StringDecoder.decode("") + cols.getCurrent().getPARENTTREE() + StringDecoder.decode(""));
				} while (cols.next());
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		out.println(StringDecoder.decode(""));
	}

	protected void displayImageList(PrintWriter out, String websiteName) {

		out.println(StringDecoder.decode(""));
		out.println(EMPTY_TEXT);
		out.println(StringDecoder.decode(""));

		// The folder that is scanned is the upload path for the named site, while the URL prefix
		// printed for each file comes from getUploadPath for the current request.
		String strFolder = new FileUpload().getUploadPathForAnySite(EMPTY_TEXT, websiteName);
		File actDir = new File(strFolder);
		// A missing folder prints one line and returns before the closing line.
		if (!actDir.exists()) {
			out.println(StringDecoder.decode(""));
			return;
		} else {

			File[] arrFiles = actDir.listFiles();
			for (int i = 0; i < arrFiles.length; i++) {
				File file = arrFiles[i];
				// Each line joins the upload path with the file name, followed by the file's
				// lastModified time in milliseconds since the epoch.
				out.println(StringDecoder.decode("") + new FileUpload().getUploadPath(EMPTY_TEXT, false, request) + file.getName() + StringDecoder.decode("") + file.lastModified() + StringDecoder.decode(""));
			}
		}
		out.println(StringDecoder.decode(""));
	}

	private void displayTemplateList(PrintWriter out) {

		out.println(StringDecoder.decode(""));
		out.println(EMPTY_TEXT);

		out.println(StringDecoder.decode(""));
		// Templates come from findByPrefix with a null prefix and are printed in list order.
		List<TemplateFolder> list = TemplateManager.getInstance().findByPrefix(null);
		for (int i=0; i < list.size(); i++) {
			// Each line holds the template ID, category, version and file path.
			out.println(StringDecoder.decode("") 
					+ list.get(i).getId() 
					+ StringDecoder.decode("") 
					+ StringDecoder.decode("") + list.get(i).getCategory() + StringDecoder.decode("") 
					+ StringDecoder.decode("") + list.get(i).getVersion() + StringDecoder.decode("") 
					+ StringDecoder.decode("") + list.get(i).getFile().getPath() + StringDecoder.decode(""));
		}

		out.println(StringDecoder.decode(""));
	}
}
