package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.FileBase;
import com.velronia.commons.fileupload.FileItem;
import com.velronia.commons.fileupload.FileUploadException;
import com.velronia.commons.fileupload.UploadRequestParser;
import com.velronia.commons.fileupload.UploadProgressTracker;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.ZipUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.draft.FileInfo;
import com.velronia.sradef.installer.DownloadConstants;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.PageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class FileUpload extends BaseRequestHandler implements DownloadConstants {


	protected static final String FILE_NAME_DENIED = "__FILENAME_DENIED_BY_RULES";
	protected static final String LOG_STR = "FileUpload";
    public static final String MAX_UPLOAD_SIZE_IN_BYTES = "max.upload.size.in.bytes";
	protected static final String ALREADY_CHECKED_OUT = "__ALREADY_CHECKED_OUT";

	
	/**
	 * Extract the zip file and add all the images in it to the list of images
	 * 
	 * @param type
	 * @param zipFileFullPath
	 * @param scrName
	 * @param imageFiles
	 * @return
	 */
	protected boolean extractZippedImages( String type, String zipFileFullPath, String scrName, String resourcesFolder, List<FileInfo> imageFiles, HttpServletRequest request) {
		if (!type.equals( "image") || !zipFileFullPath.toLowerCase().endsWith( StringDecoder.d("")) ) 
			return false;
		try {
			// Add project pictures. This call will add strings to the array list "projectPictures" passed in as one of the arguments
			List<String> projectPictures = new ArrayList<>(10);
			ZipUtils.extractByNameCollect( zipFileFullPath, scrName, null, projectPictures);
			
			for( int m=0; m<projectPictures.size(); m++) {
				File zipFile = new File( projectPictures.get( m));
				FileInfo zipImage = new FileInfo( zipFile.getAbsolutePath());
				zipImage.setLabel(  this.getUploadPath( type, false, request) + resourcesFolder + zipFile.getName());
				imageFiles.add(  zipImage);
			}
			File tmpFile  = new File( zipFileFullPath);
			tmpFile.delete();
			return true;
		} catch ( VelroniaException fX) {
			LoggingFW.log(40000, this, fX.getMessage(), fX);
		}
		return false;
	}
	
	/**
	 * Wrapper. Calls the other function with a null formFields
	 * 
	 * @param request
	 * @param type
	 * @param scrName
	 * @param resourcesFolder -- subfolder, if any, where the file will be uploaded to, e.g. "resources/" or "assets/"
	 * @return a list of files that were uploaded. In case of
	 *         failure, the returned list will be null
	 * @throws VelroniaException if file size exceeds the required limit
	 */
	public List<FileInfo> uploadFiles(HttpServletRequest request, String type, String scrName, String resourcesFolder) throws VelroniaException {
		return uploadFiles( request, type, scrName, resourcesFolder, null);
	}
	
	/**
	 * Function to upload resources to a page specified by the user
	 * 
	 * @param request
	 * @param type
	 * @param scrName -- where to store the file, e.g. "c:/CoolApps/coolApp/htdocs/Snap/abc.com/" 
	 * @param resourcesFolder -- where to store the file, relative to the scrName, e.g. "resources/" or "assets/". This shall be adding to the scrName
	 * @param formFields -- an OPTIONAL set of text fields, e.g. descriptions that are submitted with the image
	 * @return a list of files that were uploaded. In case of
	 *         failure, the returned list will be null
	 * @throws VelroniaException if file size exceeds the required limit
	 * 
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<FileInfo> uploadFiles(HttpServletRequest request, String type, String scrName, String resourcesFolder, Map<String, String> formFields) throws VelroniaException {
		// Append the suffix to the name to create the destination directory
		if (resourcesFolder == null)
			resourcesFolder = "";
		if (resourcesFolder.length() > 0) {
			resourcesFolder += ""; 
			scrName += resourcesFolder; 
		}
		
		File dir = new File( scrName);
		if ( !dir.exists()) 
			dir.mkdir();

		UploadRequestParser parser = new UploadRequestParser();
        if (request.getAttribute( MAX_UPLOAD_SIZE_IN_BYTES) != null )      //  Maximum upload file size, if given as a request attribute
            parser.setMaxUploadSize( (Long) request.getAttribute( MAX_UPLOAD_SIZE_IN_BYTES));
        else
        	parser.setMaxUploadSize( -4L);
		parser.setSizeThreshold( 500000);
		if ( !System.getProperty( StringDecoder.d(""), StringDecoder.d("")).equals( StringDecoder.d("")))
			parser.setRepositoryPath( scrName);
		
		if ( System.getProperty( StringDecoder.d("")) != null) {
			LoggingFW.log(10000, LOG_STR, StringDecoder.d("") + System.getProperty( StringDecoder.d(""))); 
			parser.setTempDirectory( System.getProperty( StringDecoder.d("")));
		}

		List<FileInfo> fileList = new ArrayList<>( 10);
		
		UploadProgressTracker.getInstance().start( request.getSession().getId());  // Start progress tracker for this session
		try {
			List parsedItems = parser.parseRequest(request);
			for (int m = 0; m < parsedItems.size(); m++) {
				FileItem item = (FileItem) parsedItems.get(m);
				if (item == null)
					continue;
				try {
					if ( !item.isFormField() && item.getSize() > 0) {
						StringBuffer totalSizeExceedsQuotaMsg = new StringBuffer();
						LoggingFW.log(10000, LOG_STR, StringDecoder.d("") + item.getName() + StringDecoder.d("") + item.getSize());
						File newFile = createUploadFile( scrName, item.getName(), type, totalSizeExceedsQuotaMsg);
						
						String fullPath = scrName + newFile.getName();
						File f = new File( fullPath);
						// Files that are checked out or denied by the rules are not written
						if (!newFile.getName().equals(ALREADY_CHECKED_OUT) &&  !newFile.getName().equals(FILE_NAME_DENIED)) {
							item.write( f);
						} else {
							UploadProgressTracker.getInstance().setError( request.getSession().getId(), item.getName(), totalSizeExceedsQuotaMsg.toString() );
							FileUtils.sleep( 2000);
						}
						try {
							LoggingFW.log(10000, LOG_STR, item.getName() +  StringDecoder.d("") + f);
							fileUploadCompleted( f);  // Call back
						} catch ( Throwable tX) {
							LoggingFW.log(40000, this, StringDecoder.d("") + tX.getClass().getName() + StringDecoder.d("") + tX.getMessage());							
						}
						UploadProgressTracker.getInstance().complete( request.getSession().getId(), item.getName());
						String desc = UploadProgressTracker.getInstance().finishFile( request.getSession().getId(), item.getName(), true);
						
						// Extract the zip file and add all the images
						// if it exists
						boolean extracted = this.extractZippedImages( type, fullPath, scrName, resourcesFolder, fileList, request);
						
						// Add the current file, if it is not a zip file
						if ( !extracted) {
							FileInfo newImage = new FileInfo( fullPath);
							newImage.setLabel(  this.getUploadPath( type, false, request) + resourcesFolder + newFile.getName());
							newImage.setDescription( desc);
							fileList.add(  newImage);
						}
					} else if ( item.isFormField() && formFields != null) {
						String preVal = item.getString();
						formFields.put( item.getFieldName(),  preVal);
					}
				} catch ( Exception eX) {
					LoggingFW.log(40000, LOG_STR, StringDecoder.d("") + eX.getMessage());
				}
			}
		} catch (FileBase.SizeLimitExceededException exSize) {
			LoggingFW.log(40000, this, StringDecoder.d(""));
			UploadProgressTracker.getInstance().setError( request.getSession().getId(), StringDecoder.d(""), StringDecoder.d(""));
			throw new VelroniaException( StringDecoder.d(""), 1000005);
		} catch ( FileUploadException fX) {
			LoggingFW.log(40000, this, StringDecoder.d("") + fX.getMessage());
			return null;
		} finally {
			UploadProgressTracker.getInstance().stop( request.getSession().getId());	
		}

		return fileList;	
	}
	
	
	/**
	 * Additional processing upon completion of file upload. Nothing to do in this class
	 * 
	 * @param uploadedFile -- fully qualified path of the uploaded file, e.g. e:/CoolApp/coolApp/hotmapp/pages/01/swp.zip
	 */
	protected void fileUploadCompleted( File uploadedFile) {
		return;
	}
	
	/**
	 * Call back to construct the path to which the image should be uploaded to
	 * 
	 * @param type -- "image" or "dnload"
	 * @param caseNotSensitive
	 * @param request
	 * @return
	 */
	public String getUploadPath( String type, boolean caseNotSensitive, HttpServletRequest request) {
		PageHelper ph = new PageHelper();  // Use a generic function in the PageHelper
		return ph.buildUploadPath( type, caseNotSensitive, request);  // Public function in PageHelper
	}

	/**
	 * Utility method to upload the targeted file and display the list of files 
	 * that have been uploaded.
	 */
	protected void uploadFiles( String type) {

		String resourcesSubFolder = request.getParameter( StringDecoder.d(""));
		
		List<FileInfo> newImages = null;
		try {
			newImages = this.uploadFiles( request, type, resourcesSubFolder);
		} catch (VelroniaException ex) {
			displayError( StringDecoder.d(""), StringDecoder.d("") + ex.getMessage());
			return;
		}

		if ( newImages == null) {
			displayError( StringDecoder.d(""), StringDecoder.d(""));
			return;
		}
		request.setAttribute( StringDecoder.d(""), newImages);
		request.setAttribute( StringDecoder.d(""), type);
		request.setAttribute( StringDecoder.d(""), StringDecoder.d(""));
		dispatchToJsp( StringDecoder.d(""));
	}

	/**
	 * Returns the upload directory to be passed down to the FileUpload feature
	 * 
	 * @param uploadedSite -- name of the site, if any
	 * @return	e.g. c:/CoolApps/coolApp/htdocs/
	 */
	public String getUploadPathForAnySite( String type, String uploadedSite ) {
		String dirRootWEBINF = StaticConfig.getInstance().getWebRootDir( true) + StringDecoder.d("");
		
		boolean branchedSite = uploadedSite != null && uploadedSite.length() > 0;
		if ( branchedSite) {
			if ( type.equals( "image" ))
				return dirRootWEBINF + "profiles" + ""  + uploadedSite + ""  + "resources/";  
			return dirRootWEBINF + "profiles" + ""  + uploadedSite + ""  + "dnload/";
		}
		if ( type.equals( "image" ))
			return dirRootWEBINF + AppConfig.getInstance().getStringValue( StringDecoder.d("")) + StringDecoder.d("");   // path is different when uploading main page
		return dirRootWEBINF + "dnload/";  // path is different when uploading main page
	}

	/**
	 * Inserts a date stamp and a random string before the file extension
	 * 
	 * @param fileName - e.g. slide.gif
	 * @return the file name with the suffix inserted before its extension
	 */
	public static String getRenamedFileSuffix( String fileName) {
		String iStr = StringDecoder.d("") + FileUtils.getDateStamp() + "" + FileUtils.getRandomString();
		if (fileName == null)
			return iStr;
		int index = fileName.lastIndexOf( StringDecoder.d(""));
		if (index >= 0)
			return fileName.substring(0, index) + iStr + fileName.substring(index);
		else
			return fileName + iStr;
	}

	/**
	 * Called prior to writing the uploaded file. Override this function to 
	 * customize the name of the file
	 * 
	 * @param dest - folder where the upload is being performed
	 * @param baseFileName - name of the file (intended to be short name)
	 * @param type - "image" or "other"
	 * @param totalSizeExceedsQuotaMsg -- message to be displayed on the screen when the file is to be skipped
	 * @return
	 */
	protected File createUploadFile( String dest, String baseFileName, String type, StringBuffer totalSizeExceedsQuotaMsg) {
		return new File( baseFileName);
	}

	@Override
	public boolean handle() {
		String fileType = request.getParameter( StringDecoder.d(""));
		String doWhat = request.getParameter( StringDecoder.d(""));
		String resourcesSubFolder = request.getParameter( StringDecoder.d(""));   

		if ( fileType == null) 
			fileType = "dnload";
		if ( resourcesSubFolder == null) 
			resourcesSubFolder = "";
		if ( doWhat == null) {
			request.setAttribute( StringDecoder.d(""), fileType);
			String title = null;
			if ( fileType.equals( "dnload"))
				title = StringDecoder.d("");
			else if ( fileType.equals( "image")) 
				title = StringDecoder.d("");
			
			request.setAttribute( StringDecoder.d(""), title);
			request.setAttribute( StringDecoder.d(""), resourcesSubFolder);
			dispatchToJsp( StringDecoder.d(""));
			return true;	
		}
		if (doWhat.equals( StringDecoder.d("")))	
			uploadFiles( fileType);
		return false;
	}

	/**
	 * Wrapper. Uploads to the path returned by getUploadPath
	 * 
	 * @param request
	 * @param type
	 * @param resourcesSubFolder -- subfolder the file will be uploaded to, e.g. "resources/" or "asset/"
	 * @return
	 * @throws VelroniaException
	 */
	public List<FileInfo> uploadFiles( HttpServletRequest request, String type, String resourcesSubFolder) throws VelroniaException {
		String scrName = getUploadPath( type, true, request);  // Construct the path to which the file should be uploaded to
		return uploadFiles( request, type, scrName, resourcesSubFolder);
	}
	
}
