/*
 * Handles a web request that uploads a zipped site template. On the upload action it parses the
 * multipart request and writes each non-empty file part into a data folder. It then checks that
 * every archive entry resolves inside that folder, extracts the files, and loads them into one
 * SiteTemplate, adding each step's outcome to a shared list of UploadLog entries. When no failure
 * is counted, the folder is copied to an archive directory named from the worker key and a
 * persistent counter, and the template is registered there. The request, worker, mailer and
 * display helpers are inherited from FileUpload.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.UploadParser;
import com.velronia.commons.fileupload.FileItem;
import com.velronia.commons.fileupload.FileUploadException;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.PersistentCounter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.ZipArchiver;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.newsite.ImageFile;
import com.velronia.sradef.template.SiteTemplate;
import com.velronia.sradef.template.TemplateItem;
import com.velronia.sradef.template.TemplateRegistry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import unnamed.StringDecoder;

public class UploadWebTemplate extends FileUpload {

	/**
	 * Returns without sending when the template did not load; otherwise builds the subject and
	 * body from the worker key and the template's name and categories, attaches the zip and a path
	 * under the template directory's name, and sends. A VelroniaException from the mailer is
	 * logged at level 40000 rather than failing the upload.
	 */
	protected void sendNotificationEmail( String zipfileFullPath, SiteTemplate tpl ) {
		if ( ! tpl.isLoaded()) return;
		
		String subject = StringDecoder.decode("") + worker.getWorkerKey();
		
		StringBuilder body = new StringBuilder(256);
		body.append( StringDecoder.decode("")).append( worker.getWorkerKey());
		body.append( StringDecoder.decode("")); 
		body.append( StringDecoder.decode("")).append( tpl.getTemplateName()).append("\r\n");
		body.append( StringDecoder.decode("")).append( tpl.getMainCategory()).append("\r\n");
		body.append( StringDecoder.decode("")).append( tpl.getSubCategory()).append("\r\n");

		Mailer m = getMailer();
		List<String> attachments = new ArrayList<String>(10);
		attachments.add( zipfileFullPath);
		// Only the last name element of the template directory is used here, not its full path.
		attachments.add( new StringBuilder().append(tpl.getTemplateDir().getName()).append(FileUtil.fileSeparator).append( "").toString());
		
		try {
			m.setSmtpServer(StringDecoder.decode(""));
			m.setFromAddress( StringDecoder.decode( ""));
			m.sendMail(StringDecoder.decode(""), "", "", subject, body.toString(), false, attachments);
		} catch (VelroniaException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);
		}
		
	}
	
	/**
	 * Returns false when the entry check fails or when a VelroniaException or IOException is
	 * thrown. It returns true even when the template did not load, because that outcome is
	 * reported through an UploadLog entry instead.
	 */
	protected boolean extractZippedFile( String zipfileFullPath, String dataFolder, List<UploadLog> log, SiteTemplate tpl ) {
		ImageFile screenshotFile = null;
		try {
			List<String> extractedFiles = new ArrayList<String>(10);
			// The check runs before extraction, so nothing is written when even one entry resolves
			// outside the folder.
			if ( ! entriesStayInFolder( zipfileFullPath, dataFolder )) {
				log.add( new UploadLog( "Archive contains entries outside the upload folder: " + zipfileFullPath, "", false ));
				return false;
			}
			ZipArchiver.extractZipFile( zipfileFullPath, dataFolder, null, extractedFiles);
			File f;
			// Extracted paths whose lower-cased name ends with the given suffix become ImageFile
			// objects captioned with the data folder plus file name. A file whose name matches the
			// fixed name becomes the screenshot; if several match, the last one wins, and if none
			// match it stays null.
			for ( int i=0; i<extractedFiles.size(); i++ ) {
				if ( extractedFiles.get(i).toLowerCase().endsWith( StringDecoder.decode( ""))) {
					f = new File( extractedFiles.get( i));
					ImageFile ss = new ImageFile(f.getAbsolutePath());
					ss.setCaption( dataFolder + f.getName());
					if ( f.getName().equals("")) {
						screenshotFile = ss;
					}
				}
			}
			// Adds its results to the same log that the caller later scans for failures.
			checkUploadedFile( dataFolder, log, screenshotFile, extractedFiles);
			
			
			//-- load the extracted template into the template object
			tpl.loadTemplate( new File( dataFolder ), false);
			
			// The success entry carries the template's error message as its detail, but describe
			// shows the detail only for failed entries.
			if ( tpl.isLoaded()) {
				List<TemplateItem> tags = tpl.getTemplateTags();
				StringBuffer summary = new StringBuffer(128);
				summary.append( StringDecoder.decode( "")).append( tags.size()).append( StringDecoder.decode( ""));
				for ( int i=0; i<tags.size(); i++) {
					summary.append( StringDecoder.decode( ""));
					summary.append( (tags.get( i)).getName()).append(StringDecoder.decode( "")).append((tags.get( i)).getUrl());
					summary.append( StringDecoder.decode( "")).append((tags.get( i)).getDescription());
					summary.append( StringDecoder.decode( "")).append((tags.get( i)).getNotes()).append(StringDecoder.decode( ""));
				}
				summary.append( StringDecoder.decode( ""));
				
				log.add( new UploadLog(summary.toString(), tpl.getErrorMessage(), true));
				sendNotificationEmail( zipfileFullPath, tpl);
			} else {
				log.add( new UploadLog( StringDecoder.decode( ""), tpl.getErrorMessage(), false));
			}
			
			// The uploaded zip is removed whether or not the template loaded; on the exception
			// paths below it stays on disk.
			File zipfile = new File( zipfileFullPath);
			zipfile.delete();
			return true;
		} catch (VelroniaException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);
		} catch (IOException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);
		}
		return false;
	}	
	
	/**
	 * Each entry name is resolved against the canonical data folder and then canonicalized, which
	 * collapses ".." segments; an entry "../x" therefore lands in the parent and fails the check.
	 * Path.startsWith compares whole name elements, so a sibling "data2" does not count as inside
	 * "data". An archive with no entries returns true, and the finally block closes the ZipFile on
	 * every exit.
	 */
	private boolean entriesStayInFolder( String zipfileFullPath, String dataFolder ) throws IOException {
		File base = new File( dataFolder ).getCanonicalFile();
		ZipFile zip = new ZipFile( zipfileFullPath );
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while ( entries.hasMoreElements()) {
				File target = new File( base, entries.nextElement().getName()).getCanonicalFile();
				if ( ! target.toPath().startsWith( base.toPath())) {
					return false;
				}
			}
		} finally {
			zip.close();
		}
		return true;
	}
	
	
	/**
	 * One result line of an upload; success decides the prefix and whether the detail is shown.
	 */
	class UploadLog {
		String detail;
		String message;
		boolean success;
		UploadLog( String msg, String detail, boolean success ) {
			this.message = msg;
			this.detail = detail;
			this.success = success;
		}
		/**
		 * Builds the line as a marker chosen by success, then the message, then the wrapped detail
		 * for failures only, then a closing piece.
		 */
		String describe() {
			StringBuffer sb = new StringBuffer();
			if ( success ) {
				sb.append( StringDecoder.decode( "" ));
			} else {
				sb.append( StringDecoder.decode( "" ));
			}
			sb.append( message );
			if ( ! success ) {
				sb.append( StringDecoder.decode( "" )).append( detail ).append( StringDecoder.decode( "" ));
			}
			sb.append( StringDecoder.decode( "" ));
			return sb.toString();
		}
	}
	
	/**
	 * Runs one whole upload request, and all file parts share the log, the template and the
	 * failure count.
	 */
	protected void uploadTemplate() {
		//-- results of the upload, shown to the user at the end
		List<UploadLog> log = new ArrayList<UploadLog>(20);
		
		//-- file uploading
		String dataFolder = StaticConfig.getInstance().getDataFolder() + StringDecoder.decode( "");
		// mkdir creates only the last path element, so the configured data folder itself must
		// already exist.
		File df = new File( dataFolder );
		if ( ! df.exists()) {
			df.mkdir();
		}
		
		
		UploadParser parser = new UploadParser();
		parser.setMaxFileSize(Integer.MAX_VALUE - 1);
		parser.setSizeThreshold(500000); // 500k memory
		parser.setRepositoryPath( dataFolder );
		String remarksFromUser = "";
		
		//-- extract the files, check files and remove them from disk
		SiteTemplate tpl = new SiteTemplate();
		// The counter is incremented once per request, even when the upload later fails, so each
		// request gets a distinct folder name.
		String uniqueFolderName = worker.getWorkerKey() + "" +  PersistentCounter.getInstance().increment( StringDecoder.decode( ""));
		// Counts failures across all file parts; any nonzero value blocks archiving and
		// registration.
		int errorCount = 0;
		
		try {
			List<FileItem> uploadedFiles = parser.parseRequest(request);
			for ( int i=0; i<uploadedFiles.size(); i++ ) {
				FileItem item = (FileItem)uploadedFiles.get(i);
				if ( item == null ) continue;
				
				try {
					if ( ! item.isFormField() ) {
						//-- this is a file field
						if ( item.getSize() <= 0 ) {
							// ignore the field
						} else {
							// getName keeps only the last path element of the client-supplied
							// name, so "dir/t.zip" is written as dataFolder followed by "t.zip".
							File f = new File( item.getName());
							
							String uploadedFileName = dataFolder + f.getName();
							File uploadedFile = new File( uploadedFileName );
							item.write( uploadedFile);
							log.add( new UploadLog( uploadedFileName + StringDecoder.decode( "" ), "", true ));
							
							// A false result adds a failure entry and increments the count.
							boolean status = extractZippedFile( uploadedFileName, dataFolder, log, tpl);
							if ( ! status ) {
								LoggingFW.log(40000, this, StringDecoder.decode( ""));
								log.add( new UploadLog( StringDecoder.decode( "" ) + uploadedFileName, StringDecoder.decode( "" ), false ));
								errorCount++;
							}
							//-- check status
							StringBuffer msgs = new StringBuffer();
							msgs.append( StringDecoder.decode( "" ) + item.getName() + StringDecoder.decode( "" ));
							// Scans the whole log, including entries from earlier parts and the
							// one just added. For example, one failed extraction leaves errorCount
							// at 2: one from the status check and one from its log entry.
							for ( int j=0; j<log.size(); j++ ) {
								if ( ! log.get(j).success ) {
									errorCount++;
								}
								msgs.append( log.get(j).describe() ).append( "\r\n" );
							}

							//-- if there is no error, archive the uploaded directory
							if ( errorCount == 0 ) {
								String archiveDir = "" + FileUtil.fileSeparator + uniqueFolderName;
								FileUtil.copyDirectory(new File( dataFolder ), new File( archiveDir ), null, true);
							}
							//-- delete the upload folder
							if ( ! FileUtil.deleteDirectory( new File( dataFolder ))) {
								LoggingFW.log(40000, this, StringDecoder.decode( ""));
							}
								
							
							msgs.append( StringDecoder.decode( "" ) + log.size() + StringDecoder.decode( "" ) + errorCount + StringDecoder.decode( "" ));
							remarksFromUser = remarksFromUser + msgs.toString();
						}
					}
				} catch ( Exception e ) {
					LoggingFW.log(40000, this, StringDecoder.decode( "" )
							+ e.getMessage());
					log.add( new UploadLog( StringDecoder.decode( "" ), e.getMessage(), false ));
 				}
			}
		} catch (FileUploadException e) {
			displayError(StringDecoder.decode( ""), StringDecoder.decode( "" ) + e.getMessage());
			return;
		}
		
		// Points the template at its archive copy, registers it and adds a message built from the
		// controller path and folder name. This also runs when the request held no non-empty file
		// part.
		if ( errorCount == 0 ) {
			tpl.setTemplateDir( new File( "" + FileUtil.fileSeparator + uniqueFolderName ));
			TemplateRegistry.getInstance().addTemplate( tpl);
			remarksFromUser = remarksFromUser + StringDecoder.decode( "") 
									+ StaticConfig.getInstance().getControllerPath() + StringDecoder.decode( "")
									+ uniqueFolderName + StringDecoder.decode( "");
		}
		
		// displayError shows the gathered messages on success as well as on failure.
		displayError(StringDecoder.decode( ""), remarksFromUser );
	}
	
	/**
	 * With no action parameter it sets two attributes, forwards to a JSP and returns true. The
	 * matching action runs the upload and returns false, and any other value does nothing and
	 * returns false.
	 */
	@Override
	public boolean handle() {
		String action = request.getParameter( StringDecoder.decode( "" ));
		if ( action == null ) {
			request.setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ));
			request.setAttribute( StringDecoder.decode( ""), StringDecoder.decode( ""));
			dispatchToJsp( StringDecoder.decode( ""));
			return true;
		} else if ( action.equals( StringDecoder.decode( "" ))) {
			uploadTemplate();
		}
		return false;
	}
	
	/**
	 * Each check adds a success or failure entry depending on whether an expected path under
	 * dataFolder is among the extracted paths. The list's contains uses exact string equality, so
	 * those paths must be built exactly as ZipArchiver reports them.
	 */
	private void checkUploadedFile( String  dataFolder, List<UploadLog> log, ImageFile screenshotFile, List<String> listOfExtractedFile ) {
		if ( listOfExtractedFile.contains( dataFolder + "")) {
			log.add( new UploadLog( StringDecoder.decode( ""), "", true ));
		} else {
			log.add( new UploadLog( StringDecoder.decode( ""), "", false ));
		}

		if ( listOfExtractedFile.contains( dataFolder + "")) {
			log.add( new UploadLog( StringDecoder.decode( ""), "", true ));
		} else {
			log.add( new UploadLog( StringDecoder.decode( ""), "", false ));
		}

		if ( listOfExtractedFile.contains( dataFolder + "")) {
			log.add( new UploadLog( StringDecoder.decode( ""), "", true ));
		} else {
			log.add( new UploadLog( StringDecoder.decode( ""), "", false ));
		}

		if ( listOfExtractedFile.contains( dataFolder + "")) {
			log.add( new UploadLog( StringDecoder.decode( ""), "", true ));
		} else {
			log.add( new UploadLog( StringDecoder.decode( ""), "", false ));
		}

		if ( listOfExtractedFile.contains( dataFolder + "")) {
			log.add( new UploadLog( StringDecoder.decode( ""), "", true ));
		} else {
			log.add( new UploadLog( StringDecoder.decode( ""), "", false ));
		}

		if ( listOfExtractedFile.contains( dataFolder + "" + StringDecoder.decode( ""))) {
			log.add( new UploadLog( StringDecoder.decode( ""), "", true ));
		} else {
			log.add( new UploadLog( StringDecoder.decode( ""), "", false ));
		}
		
		if ( listOfExtractedFile.contains( dataFolder + "")) {
			log.add( new UploadLog( StringDecoder.decode( ""), "", true ));
		} else {
			log.add( new UploadLog( StringDecoder.decode( ""), "", false ));
		}
		
		// A screenshot that is not 160 by 120 is logged with its size but still as a success, so
		// only a missing screenshot counts as a failure.
		if ( screenshotFile != null ) {
			if ( (screenshotFile.getWidth() != 160) || (screenshotFile.getHeight() != 120)) {
				log.add( new UploadLog( StringDecoder.decode( "") + screenshotFile.getWidth()  + StringDecoder.decode( "") + screenshotFile.getHeight() + StringDecoder.decode( ""), "", true ));
			} else {
				log.add( new UploadLog( StringDecoder.decode( ""), "", true ));
			}
			
		} else {
			log.add( new UploadLog( StringDecoder.decode( ""), "", false ));
		}
		
		
	}

}
