/*
 * Receives multipart file uploads for an admin request and stores them in a directory chosen by
 * the ft type under the web root. With no action, handle only shows the upload form. For action
 * "save", it parses the request, writes each non-empty file part to disk and collects one
 * NamedToken per stored file. Image-type ZIP uploads go through unpackZipUpload, which lists each
 * extracted entry instead of the archive. The collected list and the type are then handed to
 * UploadedFileStatus.jsp.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.DiskFileUpload;
import com.velronia.commons.fileupload.FileItem;
import com.velronia.commons.fileupload.FileUploadException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.ZipExtractor;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.model.NamedToken;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.WorkerHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUpload extends WorkerHandler {

	/**
	 * Values compared against the ft parameter; getUploadDirectory sends any value other than
	 * TYPE_IMAGE to the dnload directory.
	 */
	public static final String	TYPE_IMAGE = "image";
	public static final String	TYPE_DNLOAD = "dnload";
	
	@Override
	public boolean handle() {
		String ft = request.getParameter("ft");
		String action = request.getParameter("action");
		
		if( action == null ) {
			// ft is kept as a request attribute so the form page has the chosen type.
			request.setAttribute("ft", ft );
			dispatchToJsp( "FileUpload.jsp");
			return true;
		}
		
		if( action.equals( "save" ) ) {
			FileUpload fUpload = this;
			String fileType = ft;
			String uploadDir;

			{// Get upload directory
				// With true, the result is an absolute filesystem path ending in the file
				// separator, so a bare file name can be appended directly.
				uploadDir = getUploadDirectory(fileType, true);
				File uploadDirFile = new File( uploadDir );
				// getUploadDirectory has already run mkdirs on this path, so this check normally
				// finds it present.
				if( !uploadDirFile.exists() ) {
					uploadDirFile.mkdir();
				}
			}

			{// Prepare to write file to server
				DiskFileUpload fu = new DiskFileUpload();
				
				// maximum allowed upload size
				fu.setSizeMax(10000000); //  10 MB
				// The request is limited to 10,000,000 bytes, and the threshold is set to half of
				// that; the repository path is the upload directory itself.
				fu.setSizeThreshold(5000000); // 5 MB 
				fu.setRepositoryPath(uploadDir);
				
				// Gets one NamedToken per stored file, including each file extracted from an image
				// ZIP; the capacity of 10 is only an initial size.
				List uploadedFiles = new ArrayList(10);
				
				// Parse the request
				try {
					@SuppressWarnings("unchecked")
					List items = fu.parseRequest(fUpload.request);
					
					for( int i = 0; i < items.size(); i++ ) {
						FileItem fi = (FileItem) items.get(i);
						
						if( fi != null ) {
							try {
								// Form fields are skipped, and only file parts larger than zero
								// bytes are written.
								if( !fi.isFormField() ) {
									if( fi.getSize() > 0 ) {
										// Passing the client-supplied name through File and
										// getName keeps only its last path component, so
										// "docs/a.png" is stored as "a.png".
										File f = new File( fi.getName() );
										String uplodedFile = uploadDir + f.getName();
										// The file is written first so unpackZipUpload can open it
										// by path. If that returns false (not an image ZIP, or
										// extraction failed), the file itself is listed.
										fi.write( new File( uplodedFile ) );
										
										boolean isZipProcessed = fUpload.unpackZipUpload( fileType, uplodedFile, uploadDir, uploadedFiles );
										if( !isZipProcessed ) {
											NamedToken nt = new NamedToken( uploadDir + f.getName());
											// Get the URL for the file that has been uploaded
											String urlPath = getUploadDirectory(fileType, false) + f.getName();
											uploadedFiles.add( nt );
										}
									}
								}
							} catch( Exception e ) {
								LoggingFW.log(40000, this, "Unable to save uploaded file to temp directory. " + e.getMessage() );
							}
						}
					}
				} catch( FileUploadException fuEx ) {
					fUpload.displayError("Error", "Unable to upload file. " + fuEx.getMessage() );
					return false;
				}
				
				fUpload.request.setAttribute("uploadedFiles", uploadedFiles );
				fUpload.request.setAttribute("ft", fileType );
				fUpload.dispatchToJsp("UploadedFileStatus.jsp");
			}
		}
		// Both the save path and an unrecognised action return false; only the form path returns
		// true.
		return false;
	}
	
	/**
	 * @return true if it is a ZIP file and was successfully extracted
	 */
	private boolean unpackZipUpload( String ft, String fileName, String uploadDir, List uploadedFiles ) {
		boolean done = false;
		// Only the literal type "image" qualifies, with a name ending in .zip in any letter case,
		// for example "Photos.ZIP".
		if( ft.equals( "image" ) && fileName.toLowerCase().endsWith(".zip") ) {
			try {
				List filesList = new ArrayList(10);
				// Entries are extracted into the same upload directory, and their paths are
				// collected in filesList.
				ZipExtractor.extract( fileName, uploadDir, null, filesList );

				for( int i = 0; i < filesList.size(); i++ ) {
					String fPath = (String) filesList.get(i);
					File f = new File( fPath );
					
					NamedToken nt = new NamedToken( f.getAbsolutePath() );
					// Get the URL for the file that has been uploaded
					String urlPath = getUploadDirectory(ft, false) + f.getName();
					uploadedFiles.add( nt );
				}
				
				// Now delete the ZIP file also
				File zfh = new File( fileName );
				// The archive is deleted and done is set only if extract did not throw, so a
				// failed extraction leaves the ZIP in place for the caller to list.
				zfh.delete();
				done = true;
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		return done;
	}
	
	/**
	 * Builds <web root>/webapps/ROOT/ followed by the configured imagePath plus custom/ for
	 * images, or /dnload/ for any other type, and creates that directory. With relativeToSystem
	 * true it returns the absolute path with a trailing separator; with false it returns imagePath
	 * plus custom/ for either type.
	 */
	private static String getUploadDirectory( String type, boolean relativeToSystem ) {
		String full;
		
		String fName = StaticConfig.getInstance().getWebRootDir(relativeToSystem) + "/webapps/ROOT/";
		if( type.equals( TYPE_IMAGE ) ) {
			full = fName + AppConfig.getInstance().getStringValue("imagePath") + "custom/";
		} else if( type.equals( TYPE_IMAGE ) ) {
			full = fName + "/dnload/";
		} else {
			full = fName + "/dnload/";
		}
		
		// Create the directory if it does not exist
		File dirFile = new File( full );
		if( !dirFile.exists() ) {
			// mkdirs also creates any missing parent directories.
			dirFile.mkdirs();
		}
		
		if( relativeToSystem ) {
			return dirFile.getAbsolutePath() + TGlob.FILE_SEP;
		} else {
			return AppConfig.getInstance().getStringValue("imagePath") + "custom/"; 
		}
	}
}
