package com.velronia.sradef.handler;

import com.velronia.util.ContentTypeMap;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Handler for downloading files
 */
public class FileDownload extends BaseRequestHandler {

	/**
	 * @see com.velronia.sradef.servlet.helper.WorkerHandler#handle()
	 */
	@Override
	public boolean handle() {
		String fileLoc = request.getParameter("fn");
		String absPath = request.getParameter("absPath");

		if (absPath != null)
			absPath = "Y";
		else
			absPath = "N";

		if (fileLoc == null) {
			displayError("Error", "A required parameter is missing");
			return true;
		}

		// check if abs paths are not accidentally requested...
		File file = new File(fileLoc);
		if (absPath.equals("N")) {
			if (file.getAbsolutePath().equalsIgnoreCase(fileLoc)) {
				LoggingFW.log(30000, this, "An absolute file was requested but the required param is missing.");
				displayError("Error", "Requested file not found");
				return false;
			}
		}

		if (!file.exists()) {
			displayError("Error", "Requested file not found");
			return true;
		}

		serveFile(file, true);
		return true;
	}

	/**
	 * Sends the file with its content type; with dispositionFlag set, as an attachment.
	 * 
	 * @return false if it could not be sent
	 */
	protected boolean serveFile(File file, boolean dispositionFlag) {
		return serveFile(file, dispositionFlag, file.getName());
	}

	/**
	 * Sends the file as serveFile(File, boolean) does, under the given file name.
	 */
	protected boolean serveFile(File file, boolean dispositionFlag, String fileName) {
		if (!file.exists()) {
			displayError("Error", "Requested file not found");
			return false;
		}

		try {
			ContentTypeMap ctf = new ContentTypeMap();
			
			String ct = ctf.getContentTypeFor(file.getName());
			if (ct == null)
			{
				ct = "application/octet-stream; name=" + fileName;
			}
			else
			{
				ct = ct + "; name=" + fileName;
			}

			if (dispositionFlag)
				response.setHeader("Content-Disposition", "attachment; filename="
						+ fileName);

			response.setContentType(ct);
			response.setContentLength((int) file.length());

			// writing file to the outputStream 
			OutputStream out = response.getOutputStream();

			TGlob.writeFileToOutputStream(file, out);

			out.flush();
			out.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return false;
		}

		return true;
	}

	/** Sends the given HTTP error status; sendRedirect sends the client to the URL. */
	private void sendStatus(int status) {
		try {
			response.sendError(status);
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
	}

	protected void send401() {
		sendStatus(HttpServletResponse.SC_UNAUTHORIZED);
	}

	protected void send500() {
		sendStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}

	protected void send503() {
		sendStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
	}

	protected void sendRedirect(String url) {
		try {
			response.sendRedirect(url);
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
	}

}
