package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.FileItem;
import com.velronia.commons.fileupload.FileUploadException;
import com.velronia.commons.fileupload.FileUploadStatusManager;
import com.velronia.commons.fileupload.UploadParser;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.ZipArchiver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.api.ResourceTypes;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.newsite.ImageFile;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.TemplateRenderer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/** 
 * Purpose: This handler uploads files, either downloadable files or images.
 * 
 * Usage: 
 * 		1. operate = dnload
 * 			Uploads a downloadable file. 
 * 		2. operate = image
 * 			Uploads an image. Zip files are extracted. 
 */

public class FileUpload extends PageHandler implements ResourceTypes {

	protected static final String LOG_STR = "FileUpload";
	// File names returned by createUploadFile() when the uploaded data must not be written
	protected static final String ALREADY_CHECKED_OUT = "__ALREADY_CHECKED_OUT";
	protected static final String FILE_NAME_DENIED = "__FILENAME_DENIED_BY_RULES";

	/**
	 * Inserts a timestamp and a random suffix before the file extension.
	 * @param sourcePath file name or path; may be null
	 * @return the renamed path, or only the suffix if sourcePath is null
	 */
	public static String getRenamedFileSuffix(String sourcePath) {
		String suffix = StringDecoder.L("") + FileUtil.getTimestamp() + "" + FileUtil.getRandomSuffix();
		if(sourcePath == null) {
			return suffix;
		}
		
		int dotIndex = sourcePath.lastIndexOf(StringDecoder.L(""));
		if(dotIndex >= 0) {
			return sourcePath.substring(0, dotIndex) + suffix + sourcePath.substring(dotIndex);
		}else {
			return sourcePath + suffix;
		}
	}

	/**
	 * If the uploaded file was a zip, extract the file and add individual files to the list.
	 * 
	 *   @param operation = dnload or image
	 *   @param    sourceFile the uploaded file
	 *   @param    destinationPath folder to extract into
	 *   @param    contextPath sub folder appended to the relative path
	 *   @param    listOfImages
	 *   @return true, if a zip file was extracted; false otherwise. 
	 */
	protected boolean extractZippedImages(String operation, String sourceFile, String destinationPath, String contextPath,List<ImageFile> listOfImages, HttpServletRequest request) {
		if(operation.equals("image") && sourceFile.toLowerCase().endsWith(StringDecoder.L("")) ) {
			try {
				List<String> l  = new ArrayList<>(10);
				// Extract the zip into the destination folder
				ZipArchiver.extractZipFile(sourceFile, destinationPath, null, l);
				for(int i = 0; i < l.size(); i++) {
					File fnew = new File(l.get(i));
					ImageFile f = new ImageFile(fnew.getAbsolutePath());
					// Set the relative path to the image
					f.setCaption( getUploadPath(operation, false, request) + contextPath + fnew.getName());
					listOfImages.add(f);
				}
				File fZip = new File( sourceFile);
				fZip.delete();
				
				return true;
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				return false;
			}
		}else {
			return false;
		}
	}

	/**
	 * Create the file into which the uploaded data should be written. Override this method to change the file name.
	 * Default implementation : Just return the original file name.
	 * @param path Directory where to create the file
	 * @param name Original file name
	 */
	protected File createUploadFile(String path, String name, String operation, StringBuffer message) {
		return new File(name);
	}
	/**
	 * This is an empty method. Derived classes can implement what this method in case they want to take some action once the file 
	 * upload is over. 
	 */
	protected void fileUploadCompleted(File file) {
		return;
	}
	public String getUploadPath(String operation, boolean fullPath , HttpServletRequest req) {
		TemplateRenderer tr = new TemplateRenderer();
		return tr.resolveStorageDir(operation, fullPath, req);
	}

	/**
	 * Process the request 
	 */
	@Override
	public boolean handle() {
		String operation = request.getParameter(StringDecoder.L(""));
		String goTo = request.getParameter(StringDecoder.L(""));		// Set once the upload form is submitted
		String contextPath  = request.getParameter(StringDecoder.L(""));
		if(operation == null) {
			operation = "dnload";
		}
		if(contextPath == null) {
			contextPath = "";
		}
		if(goTo == null) {
			// The form is not submitted yet; just show the upload page
			request.setAttribute(StringDecoder.L("") , operation);
			String formId=null;
			if(operation.equals("dnload")) {
				formId = StringDecoder.L("");
			}else if(operation.equals("image")) {
				formId = StringDecoder.L("");
			}
			request.setAttribute(StringDecoder.L("") , formId);		// Required to show the right file upload section
			request.setAttribute(StringDecoder.L("") , contextPath);

			dispatchToJsp(StringDecoder.L(""));
			return true;
		}else if(goTo.equals(StringDecoder.L(""))) {
			// Actual file upload 
			uploadFiles( operation );
		}
		return false;
	}

	public List<ImageFile> uploadFiles(HttpServletRequest req, String operation, String contextPath) {
		return uploadFiles(req, operation, getUploadPath( operation, true , req), contextPath);
	}

	/**
	 * 
	 *   @param operation = dnload or image
	 *   @param siteName site whose folder is used; empty for the default folder
	 */
	public String getUploadPathForAnySite(String operation, String siteName) {
		String  outDir = StaticConfig.getInstance().getWebRootDir( true ) + StringDecoder.L("");
		// Folder of the given site
		boolean bIsImage = (siteName != null && siteName.length() > 0) ? true : false;
		if(bIsImage) {
			if(operation.equals("image")) {
				outDir += "profiles" + "" + siteName + "" + "resources/";
			}else {
				outDir += "profiles" + "" + siteName + "" + "dnload/";
			}
		}else {	
			if(operation.equals("image")) {
				outDir += AppConfig.getInstance().getStringValue(StringDecoder.L("")) + StringDecoder.L("") ;
			}else {
				outDir += "dnload/";
			}

		}
		return outDir;
	}
	/**
	 *   
	 *   @param operation = dnload or image
	 *   @param contextPath sub folder appended to outDir
	 */
	public List<ImageFile> uploadFiles(HttpServletRequest req, String operation, String outDir, String contextPath,  Map<String, String> hmFormFields) {
		if(contextPath == null) {
			contextPath = "";
		}
		if(contextPath.length() > 0) {
			String baseDir = outDir;

			contextPath += "";
			outDir += contextPath;
			if(isInsideFolder(baseDir, outDir) == false) {
				LoggingFW.log(40000, LOG_STR, "Context path is outside the upload folder: " + contextPath);
				return null;
			}
		}
		File newDir = new File(outDir);
		if(newDir.exists() == false) {
			newDir.mkdir();
		}

		UploadParser fu = new UploadParser();
		fu.setSizeMax(-4L);
		// Size threshold for keeping uploaded data in memory
		fu.setSizeThreshold(500000);

		if(System.getProperty(StringDecoder.L(""), StringDecoder.L("")).equals(StringDecoder.L("")) == false) {
			fu.setRepositoryPath(outDir);
		}

		if(System.getProperty(StringDecoder.L("")) != null) {
			LoggingFW.log(10000, LOG_STR, StringDecoder.L("") + System.getProperty(StringDecoder.L("")) );
			fu.setTempDirectory(System.getProperty(StringDecoder.L("")));
		}
		List<ImageFile> listOfImages  = new ArrayList<>(10);
		FileUploadStatusManager.getInstance().addUploadId( req.getSession().getId() );
		try {
			// Parse the data
			List<FileItem> list  = fu.parseRequest( req);
			for(int i = 0; i < list.size(); i++) {
				FileItem fi = list.get(i);
				if(fi == null) {
					continue;
				}
				try {
					if(fi.isFormField() == false && fi.getSize() > 0) {
						StringBuffer message = new StringBuffer("");
						LoggingFW.log(10000, LOG_STR, StringDecoder.L("") + fi.getName() + StringDecoder.L("") + fi.getSize());
						File fDst = createUploadFile(outDir, fi.getName(), operation, message);
						String path = outDir + fDst.getName();
						File fUploaded = new File(path);
						if( fDst.getName().equals(ALREADY_CHECKED_OUT) || fDst.getName().equals(FILE_NAME_DENIED)) {
							// This file is not supposed to be uploaded. 
							// Report the message to the upload status instead. 
							FileUploadStatusManager.getInstance().updateMessage(
									req.getSession().getId(), fi.getName(), message.toString());
							FileUtil.pause(2000);
						}else {
							fi.write( fUploaded);
						}
						try {
							LoggingFW.log(10000, LOG_STR, fi.getName() + StringDecoder.L("") + fUploaded );
							fileUploadCompleted(fUploaded);
						}catch(Throwable ex) {
							LoggingFW.log(40000, this, StringDecoder.L("") +
									ex.getClass().getName() + StringDecoder.L("") + ex.getMessage());
						}

						FileUploadStatusManager.getInstance().markCompleted(req.getSession().getId(), fi.getName());

						String token = FileUploadStatusManager.getInstance().retrieveToken( req.getSession().getId() ,fi.getName() , true );
						if( extractZippedImages(operation, path, outDir, contextPath, listOfImages,req) == false) {

							ImageFile f = new ImageFile( path );
	
							// Set the relative path to the image
	
							f.setCaption( getUploadPath(operation, false, req) + contextPath + fDst.getName());
							
							f.setNote(token);
	
							listOfImages.add(f);
						}
						
					}else {
						
						// Check if it's any param that should be used after the uploads are over
						if(fi.isFormField() && hmFormFields != null) {
							String val = fi.getString();
							hmFormFields.put(fi.getFieldName(), val);
						}
					}
				}catch(Exception ex) {
					LoggingFW.log(40000, LOG_STR, StringDecoder.L("") + ex.getMessage());
					continue;
				}
			}

		}catch(FileUploadException ex) { 
			LoggingFW.log(40000, this, StringDecoder.L("") + ex.getMessage());
			return null;
		}finally {
			FileUploadStatusManager.getInstance().removeUpload( req.getSession().getId());
		}
		return listOfImages;


	}

	protected void uploadFiles(String operation) {
		String contextPath = request.getParameter(StringDecoder.L(""));


		List<ImageFile> listOfImages = uploadFiles(request, operation, contextPath);
		if(listOfImages == null) {
			displayError(StringDecoder.L(""), StringDecoder.L(""));
			return;
		}
		request.setAttribute(StringDecoder.L(""), listOfImages);			// List of uploaded files
		request.setAttribute(StringDecoder.L(""), operation);						// What kind of files are being shown - Image or otherwise
		request.setAttribute(StringDecoder.L(""), StringDecoder.L(""));
		dispatchToJsp(StringDecoder.L(""));	

	}
	public List<ImageFile> uploadFiles(HttpServletRequest request2, String operation, String outDir, String contextPath) {
		return uploadFiles(request2, operation, outDir, contextPath, null);
	}

	private static boolean isInsideFolder(String baseDir, String dir) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(dir).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

}
