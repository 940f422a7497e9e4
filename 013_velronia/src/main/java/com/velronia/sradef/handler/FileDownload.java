package com.velronia.sradef.handler;

import com.velronia.commons.util.MimeTypes;
import com.velronia.commons.util.TimeFormatter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.worker.OperationHandler;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Use this class to download any file.
 */
public class FileDownload extends OperationHandler
{
	public boolean handle()
	{
		String fileNameWithPath = request.getParameter("fn");
		boolean absolutePath = request.getParameter("absPath") != null;

		if( fileNameWithPath == null ){
			displayError("Error", "A required parameter is missing");
			return true;
		}

		File f = new File(fileNameWithPath);
		if(!absolutePath && f.getAbsolutePath().equalsIgnoreCase(fileNameWithPath))
		{
			LoggingFW.log(30000, this, "An absolute file was requested but the required param is missing.");
			displayError("Error", "Requested file not found");
			return false;
		}

		serveFile(f, true);
		
		return true;
	}

	/**
	 * Sends the file to the browser under its own name.
	 * 
	 * @param f
	 * @param download
	 */
	protected boolean serveFile( File f, boolean download )
	{
		return serveFile(f, download, null);
	}
	
/**
 * Sends the file to the browser under the given name, or under its own name when none is given.
 * When download is true the browser is asked to save the file as an attachment.
 * Returns true if the whole file was written.
 * 
 * @param f
 * @param download
 * @param fileName
 */
protected boolean serveFile( File f, boolean download, String fileName )
{
	boolean result = false;

	if(!f.exists())
	{
		displayError("Error", "Requested file not found");
		return false;
	}
	if( fileName == null || fileName.trim().length() == 0 )
		fileName = f.getName();


	String contentType = null;
	boolean responseCompleted = false;
	try
	{
		MimeTypes mt = new MimeTypes(); 
		File objMimeTypesFile = new File(StaticConfig.getInstance().getConfigFolder() + "mimeTypes.txt");
		if( objMimeTypesFile.exists() )
		{
			try
			{
				FileReader objFR = new FileReader(objMimeTypesFile);
				Properties objProps = new Properties();
				objProps.load(objFR);
				objFR.close();

				Enumeration objEnum = objProps.keys();
				String key;
				while( objEnum.hasMoreElements() )
				{
					key = (objEnum.nextElement()).toString();
					mt.addMapping(key, objProps.getProperty(key));
				}

			}
			catch(Exception ex)
			{
				LoggingFW.log(30000, this, "Unable to read mimeTypes.txt. " + ex.getMessage());
			}

		}

		contentType = mt.getContentTypeFor(fileName);

		//Means the mime type was not found
		if(contentType == null)
			contentType = "application/octet-stream; name=" + fileName;
		else
			contentType = contentType + "; name=" + fileName;

		if( download )
		{
			response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		}
		
		response.setContentType(contentType);
		response.setContentLength((int)f.length());	
		String noCache = (String) request.getSession().getAttribute("NoCachePlease");
		if(noCache != null)
		{
			response.setHeader("Cache-Control", "no-cache, must-revalidate");
			LoggingFW.log(10000, this,"Sending request for no-cache for " + f.getPath());
		}
		
		responseCompleted = true;
		OutputStream os = response.getOutputStream();			
		try {
			TimeFormatter.copyTo( f, os );
			result =true;
		}catch (Exception e){
			if( e instanceof SocketException ){
					LoggingFW.log(10000, this,"Socket closed by the client. " + e.getMessage() + ". File name: " + f.getPath());
			}else{
  			LoggingFW.log(10000, this,"Unable to write " + f.getPath() + " to output stream.", e);
			}
		}
		os.flush();
		os.close();
	}
	catch (IOException ex)
	{
		// A connection closed by the client is not reported
		if( !(ex instanceof SocketException) ){
			LoggingFW.log(10000, this, ex.getMessage(), ex);
			// An error page is only sent while the response has not been started
			if( !responseCompleted )
				displayInternalServerError();
		}
	}

	return result;
}
	
}
