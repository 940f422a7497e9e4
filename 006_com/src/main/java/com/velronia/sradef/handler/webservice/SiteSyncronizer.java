/*
 * Serves a site's data to a remote host that is synchronizing with this one. handle() picks the
 * site from a request parameter, falling back to SiteManager when it is missing or blank, and then
 * dispatches on the action parameter. The choices are the page list, one page, the category list,
 * the image list, the template list, or one template. Each no-writer method sets the content type,
 * wraps the response stream in a PrintWriter, calls its writer overload and flushes. Each writer
 * overload prints a three-line header, one line per record and a closing line, using the
 * dbConnection, request and response inherited from BaseRequestHandler.
 */
package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.StringListQuery;
import com.velronia.sradef.db.TreeBuilder;
import com.velronia.sradef.template.TemplateFolder;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.handler.FileUpload;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.util.PageHelper;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

/**
 * Displays information required to syncronize the remote host with this host.
 */
public class SiteSyncronizer extends BaseRequestHandler {

	/**
	 * Printed as the blank middle line of every header. It also replaces a null description,
	 * keyword or site name, and is passed as the first argument to the FileUpload path lookups.
	 */
	private static final String EMPTY_TEXT = "";

	/**
	 * Loads the page with PageHelper.getPage from site and pageId, then writes one field per line
	 * between the header and the closing line.
	 */
	protected void displayPage(PrintWriter out, String site, String pageId) {

		// Fetches the page
		out.println(StringDecoder.d(""));
		out.println(EMPTY_TEXT);
		out.println(StringDecoder.d(""));

		PageHelper helper = new PageHelper();

		ExMAPPING page = helper.getPage(dbConnection, pageId, site);
		
		out.println(new StringBuilder(StringDecoder.d("")).append(page.getCATID()).append(StringDecoder.d("")).toString());
		// Dates go out as the long from Date.getTime, a millisecond count, not a formatted date;
		// the same holds for the last-modified line below.
		out.println(new StringBuilder(StringDecoder.d("")).append((page.getCREATEDON().getTime())).append(StringDecoder.d("")).toString());
		out.println(new StringBuilder(StringDecoder.d("")).append(page.getDESCRIPTION() == null ? EMPTY_TEXT : page.getDESCRIPTION()).append(StringDecoder.d("")).toString());
		out.println(new StringBuilder(StringDecoder.d("")).append(page.getKEYWORD() == null ? EMPTY_TEXT : page.getKEYWORD()).append(StringDecoder.d("")).toString());
		out.println(new StringBuilder(StringDecoder.d("")).append((page.getLASTMODIFIED().getTime())).append(StringDecoder.d("")).toString());
		out.println(new StringBuilder(StringDecoder.d("")).append(page.getSHORTNAME()).append(StringDecoder.d("")).toString());
		out.println(new StringBuilder(StringDecoder.d("")).append(page.getSITENAME() == null ? EMPTY_TEXT : page.getSITENAME()).append(StringDecoder.d("")).toString());
		out.println(new StringBuilder(StringDecoder.d("")).append(page.getSUBJECT()).append(StringDecoder.d("")).toString());

		// The page body comes from PageHelper.getPageContent, given the same connection, the
		// loaded page and the current request.
		out.println(new StringBuilder(StringDecoder.d("")).append(helper.getPageContent(dbConnection, page, false, request, null)).append(StringDecoder.d("")).toString());
		out.println(StringDecoder.d(""));
	}

	/**
	 * Writes the header, then a single line and an early return when tf is null. Otherwise it
	 * writes four encoded file paths, then the resource list between its own open and close lines.
	 */
	protected void displayOneTemplate(PrintWriter out, TemplateFolder tf) {
		
		out.println(StringDecoder.d(""));
		out.println(EMPTY_TEXT);
		out.println(StringDecoder.d(""));
		
		if( tf == null){
			out.println(StringDecoder.d(""));
			return;
		}
		try {
			out.println(new StringBuilder(StringDecoder.d("")).append(FileUtils.encodePath(tf.getHeaderFile())).append(StringDecoder.d("")).toString());
			out.println(new StringBuilder(StringDecoder.d("")).append(FileUtils.encodePath(tf.getFooterFile())).append(StringDecoder.d("")).toString());
			out.println(new StringBuilder(StringDecoder.d("")).append(FileUtils.encodePath(tf.getCenterBodyFile())).append(StringDecoder.d("")).toString());
			out.println(new StringBuilder(StringDecoder.d("")).append(FileUtils.encodePath(tf.getTemplateMetaFile())).append(StringDecoder.d("")).toString());
			// Resource names are printed in the order File.listFiles returns them, which the
			// platform leaves unspecified.
			File[] files = tf.getResourcesFolder().listFiles();
			// Built once per template from the controller path, the template folder's name and
			// decoded separators; each resource file name is appended to it.
			String pref = new StringBuilder(String.valueOf(StaticConfig.getInstance().getControllerPath())).append(StringDecoder.d("")).append(tf.getFolder().getName()).append(StringDecoder.d("")).toString();
			out.println(StringDecoder.d(""));
			for( int i=0; i<files.length; i++){
				out.println(new StringBuilder(StringDecoder.d("")).append(pref).append(files[i].getName()).append(StringDecoder.d("")).toString());
			}
			out.println(StringDecoder.d(""));
		}
		catch (IOException e) {
			// After an IOException, lines already printed stay in the output, and the closing line
			// below is still written.
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		out.println(StringDecoder.d(""));
	}

	
	/**
	 * Sets the content type before the stream is obtained and written, because a servlet response
	 * ignores it once committed.
	 */
	protected void displayPage(String site, String pageId) {
		response.setContentType(StringDecoder.d(""));
		try {
			PrintWriter out = new PrintWriter(response.getOutputStream());
			displayPage(out, site, pageId);
			// The PrintWriter buffers its output and is never closed, so without this flush the
			// text may never reach the client.
			out.flush();
		} catch (IOException e) {
			// Only the message is logged here, not the exception itself.
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	/**
	 * Lists every template from TemplateRegistry.listTemplates(null), one line each with name,
	 * main category, subcategory and folder path joined by decoded separators.
	 */
	private void sendTemplateList(PrintWriter out) {
		out.println(StringDecoder.d(""));
		out.println(EMPTY_TEXT);
		out.println(StringDecoder.d(""));
		List<TemplateFolder> list = TemplateRegistry.getInstance().listTemplates(null);
		for( int i=0; i<list.size(); i++) {
			out.println(new StringBuilder(StringDecoder.d("")).append(list.get(i).getTemplateName()).append(StringDecoder.d("")).
				append(StringDecoder.d("")).append(list.get(i).getMainCategory()).append(StringDecoder.d("")).
				append(StringDecoder.d("")).append(list.get(i).getSubCategory()).append(StringDecoder.d("")).
				append(StringDecoder.d("")).append(list.get(i).getFolder().getPath()).append(StringDecoder.d("")).toString());
		}
		out.println(StringDecoder.d(""));
	}
	
	
	
	/**
	 * Loads the site's pages through StringListQuery, using the id from PageHelper.normalizeId,
	 * and writes ID, short name, last-modified millis and category id per line.
	 */
	protected void displayPageList(PrintWriter out, String site) {
		// Fetch pages
		out.println(StringDecoder.d(""));
		out.println(EMPTY_TEXT);
		out.println(StringDecoder.d(""));

		StringListQuery list = new StringListQuery(dbConnection);
		try {
			int retVal = list.loadStrings(PageHelper.normalizeId(site));
			if (retVal <= 0) {
				// No pages to list
			} else {
				// Reads the current row before advancing, so loadStrings must leave the first row
				// current. For example, with 3 rows this prints rows 1, 2 and 3, and the third
				// moveToNext returns false and ends the loop.
				while (true) {
					out.println(
							new StringBuilder(StringDecoder.d("")).append(list.current().getID().toString()).append(StringDecoder.d("")).append(list.current().getSHORTNAME()).
							append(StringDecoder.d("")).append(list.current().getLASTMODIFIED().getTime()).append(StringDecoder.d("")).
							append(list.current().getCATID()).append(StringDecoder.d("")).toString());
					if( !list.moveToNext())
						break;
				}
			}
		} catch (SQLException e) {
			// A SQLException is only logged; the closing line is still written, so the reply keeps
			// its framing.
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		out.println(StringDecoder.d(""));
	}

	/**
	 * Same wrapper pattern as displayPage(String, String), for the page list.
	 */
	protected void displayPageList(String site) {
		response.setContentType(StringDecoder.d(""));
		try {
			PrintWriter out = new PrintWriter(response.getOutputStream());
			displayPageList(out, site);
			out.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	/**
	 * Same wrapper pattern, for the image list.
	 */
	protected void displayImageList(String site) {
		response.setContentType(StringDecoder.d(""));
		try {
			PrintWriter out = new PrintWriter(response.getOutputStream());
			displayImageList(out, site);
			out.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	/**
	 * Handles a synchronization request and writes the requested list to the
	 * response.
	 * 
	 * @return always <code>true</code>.
	 */
	@Override
	public boolean handle() {
		
		// A parameter made only of spaces trims to length 0 and is treated as missing, so the site
		// is taken from the request instead.
		String site = request.getParameter("");
		if( site == null || site.trim().length() == 0)
			site = SiteManager.getInstance().getSiteName(request);
		
		// Only the single-page action reads pageId.
		String pageId = request.getParameter("");
		String action = request.getParameter(StringDecoder.d(""));
		// With no action parameter, the page list is the default reply.
		if( action == null)
			displayPageList(site);
		else if (action.equals(StringDecoder.d(""))) {
			try {
				// The parsed value is discarded; parseInt only checks the id. A null or
				// non-numeric pageId throws NumberFormatException and leads to an error reply
				// instead of a page.
				Integer.parseInt(pageId);
				displayPage(site, pageId);
			}
			catch (NumberFormatException e) {
				displayError(StringDecoder.d(""), StringDecoder.d(""));
			}
		}
		else if( action.equals(StringDecoder.d(""))) {
			displayCategoryList(site);
		}
		else if( action.equals(StringDecoder.d(""))) {
			displayImageList(site);
		}
		else if( action.equals(StringDecoder.d(""))) {
			// The two template actions ignore the site.
			sendTemplateList();
		}
		else if( action.equals(StringDecoder.d(""))) {
			displayOneTemplate();
		}
		
		// An action that matches none of the branches writes nothing, yet still returns true.
		return true;
	}

	/**
	 * Loads category trees for the normalized site id plus a decoded suffix, then walks them with
	 * the same read-then-advance loop as the page list. Each line holds category id, parent id,
	 * description and parent tree.
	 */
	protected void displayCategoryList(PrintWriter out, String site) {
		// Fetches categories
		out.println(StringDecoder.d(""));
		out.println(EMPTY_TEXT);
		out.println(StringDecoder.d(""));

		TreeBuilder trb = new TreeBuilder(dbConnection);
		try {
			int n = trb.loadTrees(new StringBuilder(String.valueOf(PageHelper.normalizeId(site))).append(StringDecoder.d("")).toString());
			if( n <= 0) {
				// No categories to list
			}
			else {
				while(true) {
					out.println(
							new StringBuilder(StringDecoder.d("")).
							append(trb.current().getCATID().toString()).append(StringDecoder.d("")).
							append(trb.current().getPARENTID().toString()).append(StringDecoder.d("")).
							append(trb.current().getDESCRIPTION()).append(StringDecoder.d("")).
							append(trb.current().getPARENTTREE()).append(StringDecoder.d("")).toString());
 
					if( !trb.moveToNext())
						break;
				}
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		out.println(StringDecoder.d(""));
	}

	private void sendTemplateList() {
		response.setContentType(StringDecoder.d(""));
		try {
			PrintWriter out = new PrintWriter(response.getOutputStream());
			sendTemplateList(out);
			out.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}
	
	/**
	 * Looks up the template named by a request parameter; a null result from findTemplate is
	 * handled by the writer overload.
	 */
	protected void displayOneTemplate() {
		String tempName = request.getParameter(StringDecoder.d(""));
		TemplateFolder tf = TemplateRegistry.getInstance().findTemplate(tempName);
		response.setContentType(StringDecoder.d(""));
		try {
			PrintWriter out = new PrintWriter(response.getOutputStream());
			displayOneTemplate(out, tf);
			out.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	/**
	 * Lists the files in the site's upload folder; a missing folder yields one line and an early
	 * return without the usual closing line.
	 */
	protected void displayImageList(PrintWriter out, String site) {
		out.println(StringDecoder.d(""));
		out.println(EMPTY_TEXT);
		out.println(StringDecoder.d(""));
		FileUpload fuph = new FileUpload();
		String prefix_file = fuph.getUploadPathForAnySite(EMPTY_TEXT, site);
		File imagesFolder = new File( prefix_file);
		if( !imagesFolder.exists()) {
			out.println(StringDecoder.d(""));
			return;
		}
		File[] imageFiles = imagesFolder.listFiles();
		for( int i=0; i<imageFiles.length; i++) {
			File f = imageFiles[i]; 
			// The path prefix comes from getUploadPath for the current request, not from the site
			// argument, and is followed by the file name and its lastModified millis.
			out.println(new StringBuilder(StringDecoder.d("")).append(new FileUpload().getUploadPath(EMPTY_TEXT, false, request)).append(f.getName()).append(StringDecoder.d("")).append(f.lastModified()).append(StringDecoder.d("")).toString());
		}
		out.println(StringDecoder.d(""));
	}

	/**
	 * Same wrapper pattern, for the category list.
	 */
	protected void displayCategoryList(String site) {
		response.setContentType(StringDecoder.d(""));
		try {
			PrintWriter out = new PrintWriter(response.getOutputStream());
			displayCategoryList(out, site);
			out.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

}
