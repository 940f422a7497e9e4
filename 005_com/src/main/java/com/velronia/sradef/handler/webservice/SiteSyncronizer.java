/*
 * Answers synchronization requests by writing listings of a site's pages, categories,
 * upload-folder images and registered templates to the servlet response. handle reads the request
 * and uses the site name SiteTemplates derives from the request when no site parameter is given.
 * It then picks one listing by comparing the resource parameter against fixed keys, and writes the
 * page list when that parameter is absent. Each listing has a pair of methods: one sets the
 * content type, wraps the response stream in a PrintWriter and flushes it, and the other writes
 * the body to any writer it is given. All of them work on the inherited request, response and
 * dbConnection fields.
 */
package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.StringQueryList;
import com.velronia.sradef.db.TreeStringBuilder;
import com.velronia.sradef.handler.FileUpload;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.sradef.util.SiteTemplates;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateRegistry;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

/**
 * Serves the pages, categories, images and templates of a site so that
 * another server can synchronize with it.
 */
public class SiteSyncronizer extends BaseRequestHandler {
	/**
	 * Printed as the second line of every listing body, between the two fixed opening lines.
	 */
	private static final String EMPTY = "";
	/**
	 * Writes one line per category row, joining category id, parent id, description and parent
	 * tree between fixed pieces. current() is read before the first moveNext, so the
	 * positive-count check keeps an empty result out of the loop, and moveNext returning false
	 * ends it.
	 */
	protected void displayCategoryList(PrintWriter out, String siteName) {
		out.println(StringDecoder.decode(""));
		out.println(EMPTY);
		out.println(StringDecoder.decode(""));
		
		TreeStringBuilder rs = new TreeStringBuilder(dbConnection);
		int rowCount;
		try {
			// The normalized site name, with a fixed piece appended, is the argument that selects
			// which categories are loaded.
			rowCount = rs.loadCategories(PageRenderer.normalizeOrEmpty(siteName) + StringDecoder.decode(""));
			if (rowCount > 0) {
				do {
					out.println(StringDecoder.decode("")
							+ rs.current().getCATID().toString()
							+ StringDecoder.decode("")
							+ rs.current().getPARENTID().toString()
							+ StringDecoder.decode("")
							+ rs.current().getDESCRIPTION() + 
							StringDecoder.decode("")
							+ rs.current().getPARENTTREE() +
							StringDecoder.decode("") );
				} while (rs.moveNext());
			}
		} catch (SQLException e) { 
			// A database failure is logged with its exception and the loop is abandoned, but the
			// closing line below is still written, so the listing ends properly even if it lacks
			// some rows.
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		out.println(StringDecoder.decode(""));
	}	
	/**
	 * Writes the category list of the given site to the response.
	 */
	protected void displayCategoryList(String siteName) {
		response.setContentType(StringDecoder.decode(""));
		try {
			ServletOutputStream os = response.getOutputStream();
			PrintWriter osw = new PrintWriter(os);
			displayCategoryList(osw, siteName);
			// PrintWriter over a raw stream buffers its output, so without this flush the body
			// could stay unwritten; the servlet stream itself is not closed here.
			osw.flush();
		} catch (IOException e) {
			// Failure to obtain the output stream is only logged, without the exception object,
			// and nothing is written.
			LoggingFW.log(40000, this, e.getMessage());
		}
	}
	
	/**
	 * Lists the files of the site's upload folder, one line each with a URL prefix, the file name
	 * and its last-modified time in epoch milliseconds.
	 */
	protected void displayImageList(PrintWriter out, String siteName) {
		out.println(StringDecoder.decode(""));
		out.println(EMPTY);
		out.println(StringDecoder.decode(""));
		// The on-disk folder is resolved from siteName, whereas the prefix written for each file
		// below is built from the current request instead.
		String path = new FileUpload().getUploadPathForAnySite(EMPTY, siteName);
		File folder = new File(path);

		// A missing folder yields only the closing line, so the caller sees an empty list rather
		// than an error.
		if (!folder.exists()) {
			out.println(StringDecoder.decode(""));
			return;
		}

		// now we have the folder that contains the images
		File files[] = folder.listFiles();
		// A new FileUpload is built for every file, though its prefix does not depend on the file;
		// lastModified gives 0 when the time cannot be read.
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			out
					.println(StringDecoder.decode("")	
							+ 
							new FileUpload().getUploadPath(EMPTY, false, request) + file.getName() + StringDecoder.decode("")
							+ file.lastModified() + StringDecoder.decode(""));
		}

		out.println(StringDecoder.decode(""));
	}

	/**
	 * Writes the image list of the given site to the response.
	 */
	protected void displayImageList(String siteName) {
		response.setContentType(StringDecoder.decode(""));
		try {
			ServletOutputStream os = response.getOutputStream();
			PrintWriter osw = new PrintWriter(os);
			displayImageList(osw, siteName);
			osw.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}
	/**
	 * Writes the template named in the request to the response.
	 */
	protected void displayOneTemplate() {
		String sKey = request.getParameter(StringDecoder.decode(""));
		// When findByName returns null, the body writer writes only a short fixed reply instead of
		// template parts.
		Template template = TemplateRegistry.getInstance().findByName(sKey);
		response.setContentType(StringDecoder.decode(""));
		try {
			ServletOutputStream os = response.getOutputStream();
			PrintWriter osw = new PrintWriter(os);
			displayOneTemplate(osw, template);
			osw.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}
		
	/**
	 * Writes the contents of the template's header, footer, center body and meta files in that
	 * order, then one line per entry in its resources folder.
	 */
	protected void displayOneTemplate(PrintWriter out, Template template) {
		out.println(StringDecoder.decode(""));
		out.println(EMPTY);
		out.println(StringDecoder.decode(""));
		if (template == null) {
			out.println(StringDecoder.decode(""));
			return;
		}
		
		// If reading any of the four files throws, the remaining parts, including the resource
		// list, are skipped, but the final closing line is still written.
		try {
			out.println(StringDecoder.decode("") + CommonUtil.readFile(template.getHeaderFile())
					+ StringDecoder.decode(""));
			out.println(StringDecoder.decode("") + CommonUtil.readFile(template.getFooterFile())
					+ StringDecoder.decode(""));
			out.println(StringDecoder.decode("") + CommonUtil.readFile(template.getCenterBodyFile())
					+ StringDecoder.decode(""));
			out.println(StringDecoder.decode("") + CommonUtil.readFile(template.getMetaFile())
					+ StringDecoder.decode(""));

			File[] files = template.getResourcesFolder().listFiles();
			// Built once before the loop: controller path, a fixed piece, the template folder name
			// and another fixed piece. For a folder named blue, every resource line uses that same
			// prefix ending in blue, followed by the file name.
			String path = StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("")
					+ template.getFolder().getName() + StringDecoder.decode("");
			out.println(StringDecoder.decode(""));
			for (int i = 0; i < files.length; i++) {
				out.println(StringDecoder.decode("") + path + files[i].getName() + StringDecoder.decode(""));
			}
			out.println(StringDecoder.decode(""));
			
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		out.println(StringDecoder.decode(""));
	}
	/**
	 * Writes the list of all templates to the response.
	 */
	private void displayTemplateList() {
		response.setContentType(StringDecoder.decode(""));
		try {
			ServletOutputStream os = response.getOutputStream();
			PrintWriter osw = new PrintWriter(os);
			displayTemplateList(osw);
			osw.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}
	
	private void displayTemplateList(PrintWriter out) {
		out.println(StringDecoder.decode(""));
		out.println(EMPTY);
		out.println(StringDecoder.decode(""));
		// Called with a null prefix; each template it returns gives one line with its name, main
		// category, sub category and folder path.
		List list = TemplateRegistry.getInstance().findByPrefix(null);
		for (int i=0; i<list.size(); i++) {
			out.println(StringDecoder.decode("") +((Template)list.get(i)).getTemplateName() + StringDecoder.decode("") + 
					StringDecoder.decode("") + ((Template)list.get(i)).getMainCategory() + StringDecoder.decode("") + 
					StringDecoder.decode("") + ((Template)list.get(i)).getSubCategory() + StringDecoder.decode("") +
					StringDecoder.decode("") + ((Template)list.get(i)).getFolder().getPath() + StringDecoder.decode(""));
		}
		out.println(StringDecoder.decode(""));
	}

	/**
	 * Writes a single page to the response.
	 */
	protected void displayPage(String shortName, String siteName) {
		response.setContentType(StringDecoder.decode(""));
		try {
			ServletOutputStream os = response.getOutputStream();
			PrintWriter osw = new PrintWriter(os);
			displayPage(osw, shortName, siteName);
			osw.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}


	/**
	 * Writes the mapping's category id, creation and modification times in epoch milliseconds,
	 * description, keyword, short name, site name and subject, then the rendered page as the last
	 * field.
	 */
	protected void displayPage(PrintWriter out, String shortName, String siteName) {
		out.println(StringDecoder.decode(""));
		out.println(EMPTY);
		out.println(StringDecoder.decode(""));
		PageRenderer pr = new PageRenderer();

		ExMAPPING m = pr.findMapping(dbConnection, siteName, shortName);
		out.println(StringDecoder.decode("") + m.getCATID() + StringDecoder.decode(""));
		out.println(StringDecoder.decode("") + m.getCREATEDON().getTime() + StringDecoder.decode(""));
		// Description, keyword and site name fall back to EMPTY when null; the other fields are
		// concatenated as they are.
		out.println(StringDecoder.decode("") + ((m.getDESCRIPTION()==null) ? EMPTY : m.getDESCRIPTION()) + StringDecoder.decode(""));
		out.println(StringDecoder.decode("") + ((m.getKEYWORD()==null) ? EMPTY : m.getKEYWORD()) + StringDecoder.decode(""));
		out.println(StringDecoder.decode("") + m.getLASTMODIFIED().getTime() + StringDecoder.decode(""));
		out.println(StringDecoder.decode("") + m.getSHORTNAME() + StringDecoder.decode(""));		
		out.println(StringDecoder.decode("") + ((m.getSITENAME()==null) ? EMPTY : m.getSITENAME()) + StringDecoder.decode(""));
		out.println(StringDecoder.decode("") + m.getSUBJECT() + StringDecoder.decode(""));		
		out.println(StringDecoder.decode("") + pr.renderMapping(dbConnection, m, false, request, null) + StringDecoder.decode("")); 		
		out.println(StringDecoder.decode(""));
	}

	/**
	 * Writes the page list of the given site to the response.
	 */
	protected void displayPageList(String siteName) {
		response.setContentType(StringDecoder.decode(""));
		try {
			ServletOutputStream os = response.getOutputStream();
			PrintWriter osw = new PrintWriter(os);
			displayPageList(osw, siteName);
			osw.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}
	/**
	 * Overloaded method. Writes to the "Print Writer"
	 */
	protected void displayPageList(PrintWriter out, String siteName) {
		out.println(StringDecoder.decode(""));
		out.println(EMPTY);
		out.println(StringDecoder.decode(""));
		StringQueryList rs = new StringQueryList(dbConnection);
		int rowCount;
		try {
			// The returned count gates the do-while: current() is read before the first next(), so
			// with zero rows the loop body never runs.
			rowCount = rs.countRows(PageRenderer.normalizeOrEmpty(siteName));
			if (rowCount > 0) {
				do {					
					// Each line carries the page id, short name, last-modified time in epoch
					// milliseconds and category id.
					out.println( StringDecoder.decode("")+ rs.current().getID().toString()	+ StringDecoder.decode("") + 
								rs.current().getSHORTNAME()								+ StringDecoder.decode("") +
								rs.current().getLASTMODIFIED().getTime() 				+ StringDecoder.decode("") +
								rs.current().getCATID() 								+ StringDecoder.decode("") );
				} while (rs.next());
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		out.println(StringDecoder.decode(""));
	}
	
	/**
	 * The controller starts here
	 */
	@Override
	public boolean handle() {
		// A missing or blank site parameter falls back to the site name SiteTemplates derives from
		// the request.
		String siteName = request.getParameter("");
		if (siteName == null || siteName.trim().length() == 0) {
			siteName = SiteTemplates.getInstance().getSiteName(request);
		}
		String pageName = request.getParameter("");
		
		String resource = request.getParameter(StringDecoder.decode(""));
		// Without a resource parameter the page list is written; otherwise the value is compared
		// with fixed keys in order, and a value matching none of them writes nothing.
		if (resource == null)
			displayPageList(siteName);
		else if (resource.equals(StringDecoder.decode(""))) {
			try {
		    	// The page name must parse as an int before the page is written. For example 12
		    	// passes, while 12a or a missing parameter throws NumberFormatException and leads
		    	// to displayError.
		    	Integer.parseInt(pageName);
		    	displayPage(siteName, pageName);
		    }catch (NumberFormatException e) {
		    	displayError(StringDecoder.decode(""), StringDecoder.decode(""));
		    }
		}
		else if (resource.equals(StringDecoder.decode(""))) {
			displayCategoryList(siteName);
		}
		else if (resource.equals(StringDecoder.decode(""))) {
			displayImageList(siteName);
		}
		else if (resource.equals(StringDecoder.decode(""))) {
			displayTemplateList();
		}
		else if (resource.equals(StringDecoder.decode(""))) {
			displayOneTemplate();
		}
		
		// Returns true on every path, including an unmatched resource value.
		return true;
	}
}
