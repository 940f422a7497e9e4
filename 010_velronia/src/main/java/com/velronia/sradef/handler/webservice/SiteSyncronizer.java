/*
 * Answers sync requests from client nodes by writing text listings of a site's pages, categories,
 * uploaded images and registered templates, or the full data of one page or one template. handle
 * resolves the site name, then dispatches on a command request parameter, and lists pages when no
 * command is given. Each one-argument display method sets the content type, wraps the servlet
 * output stream in a PrintWriter, calls the matching writer overload and flushes. The writer
 * overloads use dbConnection, request and response inherited from PageHandler. Each writes a
 * three-line preamble, then one line per record, then a closing line.
 */
package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.IOUtil;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.CategoryList;
import com.velronia.sradef.db.MappingList;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.handler.FileUpload;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.template.SiteTemplate;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.util.SiteUtils;
import com.velronia.sradef.util.TemplateRenderer;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

/**
 * Provides information to client nodes for syncing. 
 * 
 * Extended by {@link SiteSyncronizerClient} for the client side.
 *
 */
public class SiteSyncronizer extends PageHandler {

	/**
	 * Serves both as a request parameter name in handle and as the substitute for a null
	 * description, keyword or site name in the single-page reply.
	 */
	private static final String EMPTY = "";

	/**
	 * Sets up the response for a single-page reply; handle calls this only after the page id has
	 * parsed as an integer.
	 */
	protected void displayPage(String sitename, String mpId)
	{
		this.response.setContentType(StringDecoder.decode(""));

		ServletOutputStream os;
		try 
		{
			os = this.response.getOutputStream();
			PrintWriter out = new PrintWriter(os);
			displayPage(out, sitename, mpId);

			// The writer is flushed but never closed, so without this flush buffered output could
			// stay unsent.
			out.flush();

		} catch (IOException e) {
			// Output errors are only logged with code 40000, so the client may receive a partial
			// reply.
			LoggingFW.log(40000, this, e.getMessage());
		}
	}
	/**
	 * A template name with no match in TemplateRegistry yields null, which is passed on so the
	 * writer overload can write its not-found reply.
	 */
	protected void displayOneTemplate()
	{
		String templateName = this.request.getParameter(StringDecoder.decode(""));
		SiteTemplate siteTemplate = TemplateRegistry.getInstance().findTemplateByName(templateName);

		this.response.setContentType(StringDecoder.decode(""));

		ServletOutputStream os;
		try 
		{
			os = this.response.getOutputStream();
			PrintWriter out = new PrintWriter(os);
			displayOneTemplate(out, siteTemplate);

			out.flush();

		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}

	}

	/**
	 * loadWhere returns the row count, and the do/while assumes the list sits on the first row
	 * after a non-zero load, with moveNext returning false after the last row. Each line carries
	 * the page id, short name, getTime() value of the last-modified date and category id.
	 */
	protected void displayPageList(PrintWriter out, String sitename)
	{
		out.println(StringDecoder.decode(""));
		out.println("");
		out.println(StringDecoder.decode(""));
		
		MappingList pageList = new MappingList(dbConnection);
		try 
		{ 
			int count = pageList.loadWhere(TemplateRenderer.formatNonEmpty(sitename));
			// A count of zero skips the loop, so a site with no pages still gets the preamble and
			// closing line.
			if (count > 0) {
				
				do
				{
					out.println(new StringBuilder(StringDecoder.decode(""))
					.append(pageList.getCurrent().getID().toString())
					.append(StringDecoder.decode(""))
					.append(pageList.getCurrent().getSHORTNAME())
					.append(StringDecoder.decode(""))
					.append(pageList.getCurrent().getLASTMODIFIED().getTime())
					.append(StringDecoder.decode(""))
					.append(pageList.getCurrent().getCATID())
					.append(StringDecoder.decode(""))
					.toString());
				} while (pageList.moveNext());
			}
		} catch (SQLException e)
		{
			// On a database error the rows already written stay in the output and the closing line
			// is still written.
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
		out.println(StringDecoder.decode(""));
	}
	protected void displayPageList(String sitename)
	{
		this.response.setContentType(StringDecoder.decode(""));

		ServletOutputStream os;
		try 
		{
			os = this.response.getOutputStream();
			PrintWriter out = new PrintWriter(os);
			displayPageList(out, sitename);

			out.flush();

		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	/**
	 * Writes the template's header, footer, center body and metadata files, each read whole into
	 * its own line, then a list of resource URLs.
	 */
	protected void displayOneTemplate(PrintWriter out, SiteTemplate siteTemplate)
	{
		out.println(StringDecoder.decode(""));
		out.println("");
		out.println(StringDecoder.decode(""));

		// This early return also skips the closing line at the end of the method.
		if (siteTemplate == null) {
			// No template found
			out.println(StringDecoder.decode(""));

			return;
		}
		
		// An IOException while reading any file abandons the remaining sections, but the closing
		// line after the catch is still written.
		try 
		{
			out.println(new StringBuilder(StringDecoder.decode(""))
					.append(IOUtil.readFile(siteTemplate
							.getHeaderFile()))
							.append(StringDecoder.decode(""))
							.toString());
			out.println(new StringBuilder(StringDecoder.decode(""))
					.append(IOUtil.readFile(siteTemplate
							.getFooterFile()))
							.append(StringDecoder.decode(""))
							.toString());
			out.println(new StringBuilder(StringDecoder.decode(""))
					.append(IOUtil.readFile(siteTemplate
							.getCenterBodyFile()))
							.append(StringDecoder.decode(""))
							.toString());
			out.println(new StringBuilder(StringDecoder.decode(""))
					.append(IOUtil.readFile(siteTemplate
							.getTemplateMetaFile()))
							.append(StringDecoder.decode(""))
							.toString());
			File files[] = siteTemplate.getResourcesDir().listFiles();
			// Each resource URL joins the controller path, the template directory's own name (not
			// its full path) and the file name.
			String imgBase = new StringBuilder(String.valueOf(StaticConfig.getInstance()
					.getControllerPath()))
					.append(StringDecoder.decode(""))
					.append(siteTemplate.getTemplateDir().getName())
					.append(StringDecoder.decode(""))
					.toString();

			// Send a list of resources
			out.println(StringDecoder.decode(""));
			for (int i = 0; i < files.length; i++) {
				out.println(new StringBuilder(StringDecoder.decode(""))
				.append(imgBase)
				.append(files[i].getName())
				.append(StringDecoder.decode(""))
				.toString());
			}
			out.println(StringDecoder.decode(""));


		} catch (IOException e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		out.println(StringDecoder.decode(""));
	}
	
	/**
	 * Works like the page list over CategoryList, with an extra clause appended to the site-name
	 * filter. Each line carries category id, parent id, description and parent tree.
	 */
	protected void displayCategoryList(PrintWriter out, String sitename)
	{
		out.println(StringDecoder.decode(""));
		out.println("");
		out.println(StringDecoder.decode(""));

		CategoryList pageList = new CategoryList(dbConnection);

		try 
		{ 
			int count = pageList.loadWhere(TemplateRenderer.formatNonEmpty(sitename)+StringDecoder.decode(""));
			if (count > 0) {

				do
				{
					out.println(new StringBuilder(StringDecoder.decode(""))
					.append(pageList.getCurrent().getCATID().toString())
					.append(StringDecoder.decode(""))
					.append(pageList.getCurrent().getPARENTID().toString())
					.append(StringDecoder.decode(""))
					.append(pageList.getCurrent().getDESCRIPTION())
					.append(StringDecoder.decode(""))
					.append(pageList.getCurrent().getPARENTTREE())
					.append(StringDecoder.decode(""))
					.toString());

				} while (pageList.moveNext());
			}
		} catch (SQLException e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		out.println(StringDecoder.decode(""));
	}


	/**
	 * Lists every registered template as name, main category, subcategory and directory path.
	 */
	private void writeTemplateList(PrintWriter out)
	{
		out.println(StringDecoder.decode(""));
		out.println("");
		out.println(StringDecoder.decode(""));
		
		// The cast makes the null prefix select the String overload of templatesWithPrefix.
		List<SiteTemplate> templateList = TemplateRegistry.getInstance().templatesWithPrefix((String) null);

		for (int i = 0; i < templateList.size(); i++) {
			out.println(new StringBuilder(StringDecoder.decode(""))
			.append(templateList.get(i).getTemplateName())
			.append(StringDecoder.decode(""))
			.append(StringDecoder.decode(""))
			.append(templateList.get(i).getMainCategory())
			.append(StringDecoder.decode(""))
			.append(StringDecoder.decode(""))
			.append(templateList.get(i).getSubCategory())
			.append(StringDecoder.decode(""))
			.append(StringDecoder.decode(""))
			.append(templateList.get(i).getTemplateDir().getPath())
			.append(StringDecoder.decode(""))
			.toString());
		}

		out.println(StringDecoder.decode(""));
	}
	

	@Override
	public boolean handle() 
	{
		String sitename = request.getParameter(EMPTY);
		// A missing or blank site name parameter falls back to the site name SiteUtils derives
		// from the request.
		if (sitename == null || sitename.trim().length() == 0) {
			sitename = SiteUtils.getInstance().getSiteName(request);
		}
		String mpId = request.getParameter("");
		
		String command = request.getParameter(StringDecoder.decode(""));
		if (command == null) displayPageList(sitename);
		else if (command.equals(StringDecoder.decode(""))) 
		{
			try {
				// The parsed value is discarded; this only checks the id. A missing id also throws
				// NumberFormatException, so it gets the error reply too.
				Integer.parseInt(mpId);
				
				displayPage(sitename, mpId);
			} catch (NumberFormatException e)
			{
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			}
		}
		else if (command.equals(StringDecoder.decode(""))) 
		{
			displayCategoryList(sitename);
		}
		else if (command.equals(StringDecoder.decode(""))) 
		{
			displayImageList(sitename);
		}
		else if (command.equals(StringDecoder.decode(""))) 
		{
			displayTemplateList();
		}
		else if (command.equals(StringDecoder.decode(""))) 
		{
			displayOneTemplate();
		}


		// Returns true even when the command matches no branch, in which case nothing is written.
		return true;
	}


	protected void displayCategoryList(String sitename)
	{
		this.response.setContentType(StringDecoder.decode(""));

		ServletOutputStream os;
		try 
		{
			os = this.response.getOutputStream();
			PrintWriter out = new PrintWriter(os);
			displayCategoryList(out, sitename);

			out.flush();

		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}


	/**
	 * Lists the files in the site's upload folder, each with a URL prefix, its name and its
	 * lastModified time in milliseconds.
	 */
	protected void displayImageList(PrintWriter out, String sitename)
	{
		out.println(StringDecoder.decode(""));
		out.println("");
		out.println(StringDecoder.decode(""));

		// Get a list of images from the image library
		String uploadFolder = new FileUpload().getUploadPathForAnySite("", sitename);
		
		File dir = new File(uploadFolder);
		// A missing upload folder gets one line and an early return, so the closing line is not
		// written.
		if (!dir.exists()) {
			out.println(StringDecoder.decode(""));
			return;
		}
		File[] files = dir.listFiles();
		String path = "";
		for (int j = 0; j < files.length; j++) {
			File file = files[j];
			// The URL prefix comes from getUploadPath with an empty path and the current request,
			// not from sitename.
			out.println(new StringBuilder(StringDecoder.decode(""))
			.append(new FileUpload().getUploadPath(path, false, request))
			.append(file.getName())
			.append(StringDecoder.decode(""))
			.append(file.lastModified())
			.append(StringDecoder.decode(""))
			.toString());

		}

		out.println(StringDecoder.decode(""));
	}


	/**
	 * Looks up the page through TemplateRenderer.findMapping and writes each attribute on its own
	 * line. Null description, keyword and site name become EMPTY, and dates are written as
	 * getTime() values.
	 */
	protected void displayPage(PrintWriter out, String mpId, String sitename)
	{
		out.println(StringDecoder.decode(""));
		out.println("");
		out.println(StringDecoder.decode(""));

		// Get page attributes

		TemplateRenderer tr = new TemplateRenderer();
		ExMAPPING map = tr.findMapping(dbConnection, sitename, mpId);
		

		out.println(new StringBuilder(StringDecoder.decode(""))
				.append(map.getCATID())
				.append(StringDecoder.decode(""))
				.toString());
		out.println(new StringBuilder(StringDecoder.decode(""))
				.append(map.getCREATEDON().getTime())
				.append(StringDecoder.decode(""))
				.toString());
		out.println(new StringBuilder(StringDecoder.decode(""))
				.append(map.getDESCRIPTION() == null ? EMPTY : map.getDESCRIPTION())
				.append(StringDecoder.decode(""))
				.toString());
		out.println(new StringBuilder(StringDecoder.decode(""))
				.append(map.getKEYWORD() == null ? EMPTY : map.getKEYWORD())
				.append(StringDecoder.decode(""))
				.toString());
		out.println(new StringBuilder(StringDecoder.decode(""))
				.append(map.getLASTMODIFIED().getTime())
				.append(StringDecoder.decode(""))
				.toString());
		out.println(new StringBuilder(StringDecoder.decode(""))
				.append(map.getSHORTNAME())
				.append(StringDecoder.decode(""))
				.toString());
		out.println(new StringBuilder(StringDecoder.decode(""))
				.append(map.getSITENAME() == null ? EMPTY : map.getSITENAME())
				.append(StringDecoder.decode(""))
				.toString());
		out.println(new StringBuilder(StringDecoder.decode(""))
				.append(map.getSUBJECT())
				.append(StringDecoder.decode(""))
				.toString());
		// The last line carries the page rendered by renderMappingMode, so the client receives the
		// rendered body along with its metadata.
		out.println(new StringBuilder(StringDecoder.decode(""))
				.append(tr.renderMappingMode(dbConnection, map, false, request, null))
				.append(StringDecoder.decode(""))
				.toString());


		out.println(StringDecoder.decode(""));
	}


	protected void displayImageList(String sitename)
	{
		this.response.setContentType(StringDecoder.decode(""));

		ServletOutputStream os;
		try 
		{
			os = this.response.getOutputStream();
			PrintWriter out = new PrintWriter(os);
			displayImageList(out, sitename);

			out.flush();

		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}

	}


	/**
	 * Same wrapper pattern as the other one-argument display methods, but the template list needs
	 * no site name.
	 */
	private void displayTemplateList()
	{
		this.response.setContentType(StringDecoder.decode(""));

		ServletOutputStream os;
		try 
		{
			os = this.response.getOutputStream();
			PrintWriter out = new PrintWriter(os);
			writeTemplateList(out);

			out.flush();

		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}

	}

}
