package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.FileItem;
import com.velronia.commons.fileupload.FileUploadException;
import com.velronia.commons.fileupload.UploadRequestParser;
import com.velronia.commons.fileupload.UploadTracker;
import com.velronia.commons.util.ClassSource;
import com.velronia.commons.util.TimeFormatter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.common.UploadedFile;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.worker.OperationHandler;
import com.velronia.sradef.util.HostRequestHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Shows the file upload page and saves the uploaded files.
 */
public class FileUpload extends OperationHandler
{
	/**
	 * Extracts an uploaded ZIP file of images into the upload folder and deletes the ZIP file.
	 * Returns false if the file is not a ZIP file of images or could not be extracted.
	 */
	protected static boolean extractZippedImages( String fileType, String zipFileName, String absoluteFolderName, String uploadSubDirectoryName, List uploadedFiles, HttpServletRequest request  )
	{
		if( fileType.equals("image") && zipFileName.toLowerCase().endsWith(".zip"))
		{
			try
			{
					List zipList = new ArrayList(10);
					ClassSource.extract(zipFileName, absoluteFolderName, null, zipList);

					for(int i=0; i<zipList.size(); i++)
					{
						File f = new File((String)zipList.get(i));
						UploadedFile uploadedFile = new UploadedFile(f.getAbsolutePath());
						
						String s = FileUpload.getUploadPath( fileType, false  /* relative path requested */, request) + uploadSubDirectoryName + f.getName();
						uploadedFiles.add(uploadedFile);
					}					
					
					//Delete the ZIP file after processing it
					File objZipFile = new File(zipFileName);
					objZipFile.delete();
					return true;
				}
				catch(VelroniaException ex)
				{
					LoggingFW.log( 40000, "com.velronia.sradef.handler.FileUpload", ex.getMessage(), ex);
					return false;
				}
			
		}
		return false;

	}
	
	 /**
	  * Used to get the path to upload files. The folder is created if it doesn't exist yet.
	  * 
	  * @param uploadIndicator String Type of upload. Either 'image' or anything else for downloadable files
	  * @param withEntireServerFilePath boolean If TRUE, returns the absolute path to the folder, otherwise it
	  *  	 returns the URL path.
	  * @param request HttpServletRequest Used to find the site that the request belongs to.
	  * @return String The path for the upload.
	  */
	 public static String getUploadPath(String uploadIndicator, boolean withEntireServerFilePath, HttpServletRequest request)
	 {
		 //Constructing the path
		 String uploadPath = StaticConfig.getInstance().getWebRootDir(withEntireServerFilePath) + "/webapps/ROOT/";
		 boolean contentUpload = StaticConfig.getInstance().isHostBased() && !HostRequestHelper.getInstance().isRootHost(request);
		 if( contentUpload )
		 {
			 String s = HostRequestHelper.getInstance().getSiteFolder(request);
			 s = (uploadIndicator.equals("image"))? HostRequestHelper.getInstance().getSiteFolder(request): HostRequestHelper.getInstance().getDownloadFolder(request) ;
			 if(s != null && s.length() > 0) uploadPath += s;
		 }
		 else if(uploadIndicator.equals("image"))
		 {
			 uploadPath += AppConfig.getInstance().getStringValue("imagePath") + "custom/";
		 }
		 else
		 {
			 uploadPath += "dnload/";
		 }
		
		 //Make sure that the target directory exists:
		 File objDirectory = new File(uploadPath);
		 if(!objDirectory.exists()) objDirectory.mkdirs();
		 
		 if(withEntireServerFilePath) 
		 {
			 uploadPath = objDirectory.getAbsolutePath() + TimeFormatter.FILE_SEPARATOR;
		 }
		 else if(contentUpload)
		 {
			 uploadPath =  uploadIndicator.equals("image") ? "/resources/": "/files/";
		 }
		 else
		 {
			 if(uploadIndicator.equals("image"))
			 {
				 uploadPath = AppConfig.getInstance().getStringValue("imagePath") + "custom/";
			 }
			 else
			 {
				 uploadPath = "/dnload/";
			 }
		 }
		 
		 return uploadPath;
	 }
	 
	 /**
	  * Used to return the absolute upload path for the given site 
	  * @param uploadType String Either 'image' or anything else for downloadable files
	  * @param siteFolder String Name of the folder where the site is saved
	  * @return String The absolute path for the upload
	  */
	 public static String getUploadPathForAnySite(String uploadType, String siteFolder)
	 {
		 //Constructing the path
		 String uploadPath = StaticConfig.getInstance().getWebRootDir(true) + "/webapps/ROOT/";
		 boolean two = siteFolder != null && siteFolder.length() > 0;

		 if( two )
		 {
			 if(uploadType.equals( "image" ))
			 {
				uploadPath +=  "profiles"  + "/" + siteFolder  + "/" + "resources/";
			 }
			 else
			 {
				uploadPath +=  "profiles"  + "/" + siteFolder  + "/" + "dnload/";
			 }
		 }
		 else if(uploadType.equals( "image" ))
		 {
			 uploadPath +=  AppConfig.getInstance().getStringValue("imagePath") + "custom/";
		 }
		 else 
		 {
			 uploadPath += "dnload/";
		 }

		 
		 return uploadPath;
	 }

	public boolean handle()
	{
		String fileType = request.getParameter("ft"); //dnload or image
		String action = request.getParameter("action"); // null or save
		String subdirectory = request.getParameter("subdir");

		if( fileType == null)fileType= "dnload";
		if( subdirectory == null) subdirectory = "";

		if( action == null)// this means the request is being made for the first time
		{
			request.setAttribute("ft", fileType);
			boolean handled = false;
			String infoMsg = null;
			if(fileType.equals( "dnload" ))
			{
				infoMsg = 
					"This page is used to upload binary files from your machine to the server. " +
					"Click the <b>Browse</b> button to select a file. " +
					"Finally, click the <b>Upload</b> button to upload.";
			}
			else if(fileType.equals( "image" ))
			{
				infoMsg = 
					"This page is used to upload images from your machine to the server. " +
					"You can upload .GIF, .JPG and .PNG files. " +
					"To upload multiple files, create a zipped archive containing all images and upload that zipped file.<br><br>" +
					"Click the <b>Browse</b> button to select a file. " +
					"Finally, click the <b>Upload</b> button to upload.";
			}

			request.setAttribute("infoMsg", infoMsg );
			request.setAttribute("subdir", subdirectory);
			dispatchToJsp("FileUpload.jsp");
			
			handled = true;
			return handled;
		}

		if( action.equals("save" ) )
			uploadFiles( fileType );
		
		
		return false;
	}


	protected void uploadFiles( String fileType  )
	{
		String subdirectory = request.getParameter("subdir");
		List uploadedFiles = uploadFiles( request, fileType, subdirectory );
		if( uploadedFiles == null )
		{
			displayError("Error", "Unable to upload one or more files");
			return;
		}
		
		request.setAttribute("uploadedFiles", uploadedFiles);
		request.setAttribute("ft", fileType);
		request.setAttribute("infoMessage", "<h1>File upload status</h1>Following files where successfully updated");
		this.dispatchToJsp("UploadedFileStatus.jsp");
	}

	/**
	 * Upload all files supplied in this request and returns the uploaded files in a list
	 * @param request HttpServletRequest
	 * @param fileType String Pass "image" or "dnload"
	 * @param desiredAbsolutePath String Where to save upload.
	 * @param subdirectory String Sub directory to be created. Pass null if no sub directory is to be created
	 * @return List Returns a list of UploadedFile objects, or null if the request could not be parsed. Pass this object to the Page that provides information about upload.
	 * 
	 */
	public static List uploadFiles( HttpServletRequest request, String fileType, String desiredAbsolutePath, String subdirectory )
	{
	if( subdirectory == null) subdirectory = "";
	if( subdirectory.length() > 0 )
	{
		subdirectory += "/";
		desiredAbsolutePath += subdirectory;
	}

	//If the folder doesn't already exist, create it
	File fileSaveDirectory = new File( desiredAbsolutePath );
	if( !fileSaveDirectory.exists() )
		fileSaveDirectory.mkdir();

	// Configure the upload parser
	UploadRequestParser fileUploadParser = new UploadRequestParser();
	fileUploadParser.setMaxFileSize( Integer.MAX_VALUE - 1 );
	fileUploadParser.setSizeThreshold( 500000 ); // Save to disk if size is above this size
	fileUploadParser.setRepositoryPath( desiredAbsolutePath );
	
	if( System.getProperty("velronia.http.header.encoding")!=null )
	{
		LoggingFW.log( 10000, "com.velronia.sradef.handler.FileUpload", "Using custom header encoding: " + System.getProperty("velronia.http.header.encoding") );
		fileUploadParser.setHeaderEncoding( System.getProperty("velronia.http.header.encoding") );
	}
	//List with file upload status for each file. Pass this list to the JSP that prints the status
	List uploadedFileStatusList = new ArrayList(10);	
	File objFile;
	
	UploadTracker.getInstance().startTracking( request.getSession().getId() );
	
	try
	{
		// Parse the request
		List fileItemList = fileUploadParser.parseRequest(request);

		String absolutePath;
		FileItem fileItem;

		for( int i=0; i<fileItemList.size(); i++ )
		{
			fileItem = (FileItem) fileItemList.get(i) ;
			if( fileItem == null ) continue;
			try
			{
				// Only non-empty file fields are saved; regular form fields are skipped
				if( !fileItem.isFormField() )
				{
					if( fileItem.getSize() <= 0 ) continue;
					String path = fileItem.getName();
					
					LoggingFW.log( 10000, "com.velronia.sradef.handler.FileUpload", "Uploading " + fileItem.getName() + ", file size = " + fileItem.getSize() );
					objFile = new File(path);
					absolutePath = desiredAbsolutePath + objFile.getName();
					fileItem.write( new File(absolutePath) );
					//Handle a ZIP file:
					if(extractZippedImages(fileType, absolutePath, desiredAbsolutePath, subdirectory, uploadedFileStatusList, request) == false)
					{
					//Handle a regular file:
						UploadedFile uf = new UploadedFile(desiredAbsolutePath + objFile.getName());
						String s = FileUpload.getUploadPath( fileType, false  /* relative path requested */, request) + subdirectory + objFile.getName();
						uploadedFileStatusList.add(uf);
					}
				}
			}
			catch(Exception ex)
			{
				LoggingFW.log(40000, "com.velronia.sradef.handler.FileUpload", "Unable to save uploaded file to temp directory. " + ex.getMessage());
			}
		}
	} //try
	catch(FileUploadException ex )
	{
		return null;
	}
	finally
	{
		UploadTracker.getInstance().stopTracking( request.getSession().getId() );
	}	

	return uploadedFileStatusList;
	}

	/**
	 * Upload files to the default folder. For more details see a different overloaded version of this method
	 * 
	 * @param fileType
	 * @param subDirectory
	 * @return List The uploaded files, or null if the request could not be parsed
	 */
	public static List uploadFiles( HttpServletRequest request, String fileType, String subDirectory )
	{
		return uploadFiles( request, fileType, FileUpload.getUploadPath(fileType, true /* Absolute path requested */, request), subDirectory );
	}
}
