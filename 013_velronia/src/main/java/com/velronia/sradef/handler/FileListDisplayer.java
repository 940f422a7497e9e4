package com.velronia.sradef.handler;

import com.velronia.sradef.common.UploadedFile;
import com.velronia.sradef.servlet.worker.OperationHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists all the files that have been uploaded for the requested file type.
 */
public class FileListDisplayer extends OperationHandler
{
	public FileListDisplayer()
	{}
	
	/**
	 * Collects the files in the upload folder and shows them in the upload status page.
	 */
	public boolean handle()
	{
		String fileType = request.getParameter("ft");
		if( fileType == null )
		{
			displayError("Error", "A required parameter is missing from the request");
			return true;
		}

		String basePath = FileUpload.getUploadPath( fileType, true /* absolute path requested */, request);

		List uploadedFiles = new ArrayList(10);
		File dir = new File( basePath );
		File f;
		UploadedFile uf;
		if( !dir.exists() )
		{
			displayError("No files found", "No files have been uploaded so far." );
			return true;
		}
		
		File fileAry[] = dir.listFiles();
		for( int i=0; i<fileAry.length; i++ )
		{
			f = fileAry[i];
			
			uf = new UploadedFile(f.getAbsolutePath());
			String s = FileUpload.getUploadPath( fileType, false  /* relative path requested */, request) + f.getName();
			uploadedFiles.add(uf);
		}

		request.setAttribute("uploadedFiles", uploadedFiles);
		request.setAttribute("ft", fileType);
		request.setAttribute("infoMessage", "<h1>List of files</h1>");
		this.dispatchToJsp("UploadedFileStatus.jsp");
		return true;
	}	
}
