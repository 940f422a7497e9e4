/*
 * Serves one of several text listings chosen by a request parameter and writes it to the response.
 * process resolves a site id, using WebSiteManager when the parameter is missing or blank, then
 * calls one send method. Each send method sets the content type, wraps the response output stream
 * in a PrintWriter, passes it to its write method and flushes it. Each write method prints a
 * three-line header and a body built from database rows, template files or a directory listing,
 * and usually a closing line. An IOException from opening the stream is logged at level 40000
 * rather than thrown.
 */
package com.velronia.sradef.dump;

import com.velronia.sradef.backup.PageProcessor;
import com.velronia.sradef.backup.WebSiteManager;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.auth.RequestHandler;
import com.velronia.sradef.records.ColumnList;
import com.velronia.sradef.records.Document2;
import com.velronia.sradef.records.TreeList;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.handlers.FileDownloadHandler;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import unnamed.StringDecoder;

/**
 * The request, response and connection used below are not declared here, so they come from
 * RequestHandler.
 */
public class ExportServlet extends RequestHandler{
	/**
	 * Stands in for a null title, description or keywords in writeRecord, and is passed as both
	 * buildPath arguments to get the download root.
	 */
	private static final String EMPTY = "";

	/**
	 * Writes the records of a site to the response
	 * @param site
	 */
	protected void sendRecords(String site) {
		// The content type is set before the output stream is opened so that it is part of the
		// response header.
		response.setContentType(StringDecoder.decode(""));
		PrintWriter out = null;
		try {
			out = new PrintWriter(response.getOutputStream());
			writeRecords(out, site);
			out.flush();
		} catch (java.io.IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage());
		}
	}

	/**
	 * Dispatches the request to the matching listing
	 */
	@Override
	public boolean process() {
		
		String site_id;
		// The parameter is read only once. A value of only whitespace, such as "  ", counts as
		// missing, so the site is then derived from the request itself.
		if ((site_id = request.getParameter("")) == null || site_id.trim().length() == 0) {
			site_id = WebSiteManager.getInstance().getSiteId(request);
		}

		// The record id is read for every request but only the single-record branch uses it.
		String record = request.getParameter("");

		String list;
		// With no listing parameter, the default answer is every record of the site.
		if ((list = request.getParameter(StringDecoder.decode(""))) == null) {
			sendRecords(site_id);
		} else {
			if (list.equals(StringDecoder.decode(""))) {
				try {
					// The parsed number is discarded; the call only checks the id. For example,
					// "12" passes unchanged to sendRecord, while "12a" or a missing value throws
					// NumberFormatException and shows a message instead.
					Integer.parseInt(record);
					sendRecord(site_id, record);
				} catch(NumberFormatException ex) {
					showMessage(StringDecoder.decode(""),
							StringDecoder.decode(""));
				}
			} else if (list.equals(StringDecoder.decode(""))) {
				// The site id is passed on as the entry description.
				sendEntries(site_id);
			} else if (list.equals(StringDecoder.decode(""))) {
				// The site id is passed on as the path to list.
				sendFiles(site_id);
			} else if (list.equals(StringDecoder.decode(""))) {
				sendList();
			} else if (list.equals(StringDecoder.decode(""))) {
				// There is no final else, so an unknown listing value writes nothing and still
				// returns true.
				sendDetails();
			}
		}
		return true;
	}

	protected void writeDetails(PrintWriter out, Template template) {
		out.println(StringDecoder.decode(""));
		out.println(""); //$NON-NLS-1$
		out.println(StringDecoder.decode(""));

		// A null template gets the header and one line, then returns without the closing line.
		if (template == null) {
			out.println(StringDecoder.decode(""));
			return;
		}

		try {

			// Each of the four template files is read whole and wrapped between two decoded
			// strings. The first IOException skips the rest of the try block, including the
			// select-list part, but the closing line below is still printed.
			out.println(StringDecoder.decode("") + FileUtils.readFile(template.getLayoutFile()) + StringDecoder.decode(""));
			out.println(StringDecoder.decode("") + FileUtils.readFile(template.getStyleFile()) + StringDecoder.decode(""));
			out.println(StringDecoder.decode("") + FileUtils.readFile(template.getScriptFile()) + StringDecoder.decode(""));
			out.println(StringDecoder.decode("") + FileUtils.readFile(template.getInfoFile()) + StringDecoder.decode(""));
			File[] sellists = template.getSelListFolder().listFiles();

			// Every select-list entry is written as the last server version plus the template
			// folder name, followed by the file name.
			String path = ServerConfig.getInstance().getLastVersion() + StringDecoder.decode("") + template.getFolder().getName() + StringDecoder.decode("");
			out.println(StringDecoder.decode(""));
			for (int i=0; i < sellists.length; i++) {
				out.println(StringDecoder.decode("") + path + sellists[i].getName() + StringDecoder.decode(""));
			}
			out.println(StringDecoder.decode("")); 
		} catch (IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}

		out.println(StringDecoder.decode(""));
	}

	/**
	 * Sends the entire list of templates back 
	 */
	private void sendList() {
		response.setContentType(StringDecoder.decode(""));
		PrintWriter out = null;
		try {
			// Initialize the output
			out = new PrintWriter(response.getOutputStream());
			writeList(out);
			out.flush();
		} catch (java.io.IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage());
		}

	}

	/**
	 * Send a list of files within the specified path  
	 * 
	 * @param path
	 */
	protected void sendFiles(String path) {
		// Set the content type
		response.setContentType(StringDecoder.decode(""));
		PrintWriter out = null;
		try {
			out = new PrintWriter(response.getOutputStream());
			writeFileList(out, path);
			out.flush();
		} catch (java.io.IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage());
		}
	}


	/**
	 * Writes all records of a site
	 * 
	 * @param out
	 * @param site
	 */
	protected void writeRecords(PrintWriter out, String site) {

		out.println(StringDecoder.decode(""));
		out.println(""); //$NON-NLS-1$
		out.println(StringDecoder.decode(""));

		// The loop reads current() before calling next(), so a positive count from query means the
		// cursor already sits on the first row. Zero rows produce only the header and the closing
		// line.
		ColumnList al = new ColumnList(connection);
		try {
			if (al.query(PageProcessor.normalize(site)) > 0) {
				// While there are more entries
				do {
					out.println(StringDecoder.decode("")
							+ al.current().getId().toString() + StringDecoder.decode("")
							+ al.current().getName() + StringDecoder.decode("") 
							+ al.current().getModified().getTime() + StringDecoder.decode("")
							+ al.current().getValue() + StringDecoder.decode(""));
				} while (al.next());
			}
		} catch (java.sql.SQLException ex) {
			// An SQLException ends the rows early, but the closing line is still printed after it.
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
		out.println(StringDecoder.decode(""));

	}

	/**
	 * Writes the entries that match the given description
	 * @param out
	 * @param descr
	 */
	protected void writeEntries(PrintWriter out, String descr) {
		out.println(StringDecoder.decode(""));
		out.println(""); //$NON-NLS-1$
		out.println(StringDecoder.decode(""));

		TreeList al = new TreeList(connection);
		try {
			// The normalized description gets a decoded suffix before it is used as the query.
			if (al.query(PageProcessor.normalize(descr) + StringDecoder.decode(""))
					> 0) {
				// While there are more entries
				do {
					out.println(StringDecoder.decode("")
							+ al.current().getNodeId().toString()
							+ StringDecoder.decode("")
							+ al.current().getParentId().toString()
							+ StringDecoder.decode("")
							+ al.current().getLabel()
							+ StringDecoder.decode("")
							+ al.current().getValue()
							+ StringDecoder.decode("")
							);
				} while (al.next());
			}
		} catch (java.sql.SQLException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
		out.println(StringDecoder.decode(""));
	}

	/**
	 * Retrieves a record from the database and sends it out 
	 * @param site
	 * @param record
	 */
	protected void sendRecord(String site, String record) {
		response.setContentType(StringDecoder.decode(""));
		PrintWriter out = null;
		try {
			out = new PrintWriter(response.getOutputStream());
			writeRecord(out, site, record);
			out.flush();
		} catch (java.io.IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage());
		}
	}

	protected void sendDetails() {
		String name = request.getParameter(StringDecoder.decode(""));
		TemplateRegistry tr = TemplateRegistry.getInstance();
		Template templ = tr.findByName(name);
		response.setContentType(StringDecoder.decode(""));
		PrintWriter out = null;
		try {
			out = new PrintWriter(response.getOutputStream());
			writeDetails(out, templ);
			out.flush();
		} catch (java.io.IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage());
		}
	}


	/**
	 * Each template becomes one line made of its name, main category, subcategory and folder path.
	 * The raw List elements are cast to Template one by one.
	 */
	private void writeList(PrintWriter out) {
		out.println(StringDecoder.decode(""));
		out.println(""); //$NON-NLS-1$
		out.println(StringDecoder.decode(""));

		List lda = TemplateRegistry.getInstance().findByPrefix(null);

		for (int i=0; i < lda.size(); i++) { 
			out.println(StringDecoder.decode("") 
					+ ((Template)lda.get(i)).getTemplateName() + StringDecoder.decode("") + StringDecoder.decode("") 
					+ ((Template)lda.get(i)).getMainCategory() + StringDecoder.decode("") + StringDecoder.decode("") 
					+ ((Template)lda.get(i)).getSubCategory() + StringDecoder.decode("") + StringDecoder.decode("") 
					+ ((Template)lda.get(i)).getFolder().getPath() + StringDecoder.decode(""));
		}
		out.println(StringDecoder.decode(""));
	}

	/**
	 * Writes a record
	 * @param out
	 * @param site
	 * @param record
	 */
	protected void writeRecord(PrintWriter out, String site, String record) {
		out.println(StringDecoder.decode(""));
		out.println(""); //$NON-NLS-1$
		out.println(StringDecoder.decode(""));

		PageProcessor pf = new PageProcessor();
		// The page is looked up by the record id string and the site. Its fields are printed in a
		// fixed order, and a null title, description or keywords is printed as EMPTY so the
		// wrapping strings still appear.
		Document2 dr = pf.findPage(connection, record, site);

		out.println(StringDecoder.decode("") + dr.getId() + StringDecoder.decode(""));
		out.println(StringDecoder.decode("") + dr.getCreated().getTime() + StringDecoder.decode(""));
		out.println(StringDecoder.decode("") + (dr.getTitle() == null? ExportServlet.EMPTY : dr.getTitle()) + StringDecoder.decode(""));
		out.println(StringDecoder.decode("") + (dr.getDescription() == null? ExportServlet.EMPTY : dr.getDescription()) + StringDecoder.decode(""));
		out.println(StringDecoder.decode("") + dr.getModified().getTime() + StringDecoder.decode(""));
		out.println(StringDecoder.decode("") + dr.getRevision() + StringDecoder.decode(""));
		out.println(StringDecoder.decode("") + (dr.getKeywords() == null?ExportServlet.EMPTY:dr.getKeywords()) + StringDecoder.decode(""));
		out.println(StringDecoder.decode("") + dr.getStatus() + StringDecoder.decode(""));
		// The rendered page HTML goes last, after all metadata lines.
		String html = pf.renderPageWithMode(connection, dr, false, request, null);
		out.println(StringDecoder.decode("") + html + StringDecoder.decode(""));
		out.println(StringDecoder.decode("")); 
	}


	protected void writeFileList(PrintWriter out, String path) {
		out.println(StringDecoder.decode(""));
		out.println(""); //$NON-NLS-1$
		out.println(StringDecoder.decode(""));

		// The download root and the requested path are built by the same buildPath call, so both
		// resolve against the same base folder.
		File base = new File(new FileDownloadHandler().buildPath(EMPTY, EMPTY));
		path = new FileDownloadHandler().buildPath(EMPTY, path);
		File file = new File(path);
		// A missing path or one that resolves outside the root gets one line and returns without
		// the closing line. For example, a path containing ".." that climbs above the root is
		// rejected.
		if (!file.exists() || !isInside(base, file)) {
			out.println(StringDecoder.decode(""));
			return;
		}

		File[] files;
		files = file.listFiles();
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			// Each name is prefixed with the localized name from getLocalizedName and followed by
			// File.lastModified, which is milliseconds since the epoch.
			out.println(StringDecoder.decode("") + new FileDownloadHandler().getLocalizedName(EMPTY, false, request) + f.getName() + StringDecoder.decode("") + f.lastModified() + StringDecoder.decode("")); 
		}
		out.println(StringDecoder.decode(""));
	}




	/**
	 * Canonical paths resolve ".." and links before comparing. The base itself counts as inside.
	 * The separator is appended before the prefix test so that "/data/site2" does not pass as
	 * inside "/data/site". Any IOException yields false.
	 */
	private static boolean isInside(File base, File file) {
		try {
			String b = base.getCanonicalPath();
			String f = file.getCanonicalPath();
			return f.equals(b) || f.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Within this method the parameter named request hides the request field, and its value is
	 * passed on as the entry description.
	 */
	protected void sendEntries(String request) {

		// Set the content type
		response.setContentType(StringDecoder.decode(""));
		PrintWriter out = null;
		try {
			out = new PrintWriter(response.getOutputStream());
			writeEntries(out, request);
			out.flush();
		} catch (java.io.IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage());
		}
	}
}
