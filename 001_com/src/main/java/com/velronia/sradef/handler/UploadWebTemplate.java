/*
 * Handles a template upload request. With no action parameter it forwards to a form JSP. With the
 * upload action it parses the multipart request, writes each non-empty uploaded file into a data
 * folder, and extracts it as a zip, but only after entriesStayInFolder confirms that every entry
 * resolves inside that folder. Extraction records UploadLog checks, imports the folder into a
 * shared TemplateFolder and emails a notice. When no logged entry failed, the folder is copied to
 * a uniquely named template folder and registered with TemplateManager; the collected log text is
 * then shown through displayError.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.FileItem;
import com.velronia.commons.fileupload.FileUploadException;
import com.velronia.commons.fileupload.FileUploadParser;
import com.velronia.commons.net.mail.MailUtils;
import com.velronia.commons.util.PersistentCounter;
import com.velronia.commons.util.ZipUtil;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.template.ContentItem;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.menu.FileInfo;
import com.velronia.sradef.template.TemplateFolder;
import com.velronia.sradef.template.TemplateManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import unnamed.StringDecoder;

public class UploadWebTemplate extends FileUpload {

	@Override
	public boolean handle() {
		// A missing action sets two attributes, shows the form and returns true. The upload action
		// returns false after uploadTemplate has rendered its own page. Any other action value
		// also returns false and does nothing.
		String action = request.getParameter( StringDecoder.get("") );
		if( action == null ) {
			request.setAttribute( StringDecoder.get(""), StringDecoder.get(""));
			request.setAttribute( StringDecoder.get(""), StringDecoder.get(""));

			dispatchToJsp( StringDecoder.get(""));

			return true;
		}
		if(action.equals( StringDecoder.get("") )) {
			uploadTemplate();
		}
		
		return false;
	}
	

	/**
	 * Paths are matched as exact strings against what ZipUtil reported, so each expected path must
	 * be built the same way. The config check differs from the file checks: a null config fails,
	 * but a config with a type other than 160 or bits other than 120 still logs success, with the
	 * actual values in its text, so it adds no problem.
	 */
	private void logTemplateChecks( String dataFolder, List<UploadLog> messages, FileInfo config, List<String> extractedObjects  ) {

		if( extractedObjects.contains( dataFolder+  "" ) )
			messages.add(new UploadLog( StringDecoder.get(""),  "", true) );
		else
			messages.add(new UploadLog( StringDecoder.get(""),  "", false) );

		
		if( extractedObjects.contains( dataFolder+  "" ) )
			messages.add(new UploadLog( StringDecoder.get(""),  "", true) );
		else
			messages.add(new UploadLog( StringDecoder.get(""),  "", false) );

		if( extractedObjects.contains( dataFolder+  "" ) )
			messages.add(new UploadLog( StringDecoder.get(""),  "", true) );
		else
			messages.add(new UploadLog( StringDecoder.get(""),  "", false) );

		if( extractedObjects.contains( dataFolder+  "" ) )
			messages.add(new UploadLog( StringDecoder.get(""),  "", true) );
		else
			messages.add(new UploadLog( StringDecoder.get(""),  "", false) );

		if( extractedObjects.contains( dataFolder+  "" ) )
			messages.add(new UploadLog( StringDecoder.get(""),  "", true) );
		else
			messages.add(new UploadLog( StringDecoder.get(""),  "", false) );

		if( extractedObjects.contains( dataFolder+  "" +  StringDecoder.get("")  ) )
			messages.add(new UploadLog( StringDecoder.get(""),  "", true) );
		else
			messages.add(new UploadLog( StringDecoder.get(""),  "", false) );

		if( extractedObjects.contains( dataFolder+  "" ) ) 
			messages.add(new UploadLog( StringDecoder.get(""),  "", true) );
		else
			messages.add(new UploadLog( StringDecoder.get(""),  "", false) );

		
		
		if( config != null ) {
			if( config.getType() == 160 && config.getBits() == 120 )
				messages.add(new UploadLog( StringDecoder.get(""),  "", true) );
			else
				messages.add(new UploadLog( 
						StringDecoder.get("")  + config.getType() + 
						StringDecoder.get("")  + config.getBits() + 
						StringDecoder.get(""), 
						"", true) );
		} else {
			messages.add(new UploadLog( StringDecoder.get(""),  "", false) );
		}

	}

	/**
	 * Template was uploaded successfully. Sends a notification email with the uploaded file
	 * and the template folder.<p>
	 * 
	 * @param fileName
	 * @param template
	 */
	protected void sendNotificationEmail( String fileName, TemplateFolder template ) {
		// Send email only if iwas imported!
		if( ! template.isImported() )
			return;
		
		// Subject and body are both built from the uploading user's name, and the body adds the
		// template's folder name, path and timestamp.
		String subject = StringDecoder.get("")+ worker.getUserName();
		
		String message = StringDecoder.get("")+ worker.getUserName() + StringDecoder.get("")+
			StringDecoder.get("") + template.getFolderName() +  "\r\n" + 
			StringDecoder.get("") + template.getFolderPath() +  "\r\n" + 
			StringDecoder.get("") + template.getTimestamp() +  "\r\n" ;
		
		MailUtils emailer = getMailer();
		List<String> eAddresses = new ArrayList<String>(10);
		// The list passed as the last argument to send holds the uploaded file name and a path
		// inside the template folder.
		eAddresses.add( fileName );
		eAddresses.add( template.getFolder().getName() + FileUtil.FILE_SEPARATOR + "" );
		
		try {
			emailer.setHost( StringDecoder.get("") );
			emailer.setSender( StringDecoder.get("") );			
			emailer.send(  "", 
							 "", 
							 "", 
							 subject, message, false, eAddresses );
		} catch( VelroniaException e ) {
			// A failed send is only logged, so the upload result does not depend on mail delivery.
			LoggingFW.log(40000, this, e.getMessage(), e );
		}
	}

	/**
	 * The upload consists of a zip file.<p>
	 * 
	 * The logic is:<p>
	 * <ol>
	 * <li>Expand files into the temp folder
	 * <li>If no problems were found, copy the temp folder (data folder) content to a uniquely named template folder.
	 * <li>Clear the temp folder and register the template.
	 * </ol>
	 * 
	 */
	protected  void uploadTemplate() {
		List<UploadLog> logEntries = new ArrayList<UploadLog>( 20 );
		String messages = "";
		// dataFolder is both the parser's repository and the extraction target, so it must exist
		// before parsing starts. Later paths are formed by plain concatenation onto it.
		String dataFolder = StaticConfig.getInstance().getDataFolder() + StringDecoder.get("") ;
		File dataFolderFile = new File( dataFolder );
		if( ! dataFolderFile.exists() )
			dataFolderFile.mkdir();

		FileUploadParser pl = new FileUploadParser();
		// 2147483646 is one below Integer.MAX_VALUE.
		pl.setSizeMax( 2147483646L );
		pl.setSizeThreshold(  500000 ); 
		pl.setRepositoryPath( dataFolder ); // Use data folder as a temp folder!

		// extractZippedFile imports into this same object, and it is registered below only if
		// problemsFound stays zero.
		TemplateFolder template = new TemplateFolder();		
		// Build a unique template name
		String templateFileName = worker.getUserName() +  "" + 
								  PersistentCounter.getInstance().increment( StringDecoder.get("") );
		
		// Counts failed extractions plus failed UploadLog entries and decides both the copy and
		// the registration.
		int problemsFound = 0;
		// Parse uploaded file into FileItems
		try {
		    List items = pl.parseRequest( request );
		    
		    // Process the uploaded items
		    Iterator iter = items.iterator();
		    String itemName = "";
		    while (iter.hasNext()) {
		        FileItem item = (FileItem) iter.next();

		        if(item==null) {
					continue;
		        }
				try{
				    // Form fields and zero-length files are skipped. Wrapping the client-supplied
				    // name in File and taking getName keeps only its last component, so
				    // "dir/t.zip" is written as dataFolder + "t.zip".
				    if( ! item.isFormField() && item.getSize() > 0 ) {
						File fileItemFile = new File( item.getName() );
						itemName = fileItemFile.getName();
					    itemName = dataFolder + itemName;

					    item.write( new File( itemName ) );
					    logEntries.add(new UploadLog( itemName + StringDecoder.get("") , "", true) );
						// A false return here means the archive escaped the folder or extraction
						// threw. It adds one problem on top of any failed entries counted below.
						if( !extractZippedFile( itemName, dataFolder, logEntries, template ) ) {
	        				LoggingFW.log( 40000, this, StringDecoder.get("") );
	        				logEntries.add(new UploadLog( StringDecoder.get("")+ itemName, 
	        											  StringDecoder.get(""), false ) );
	        				problemsFound++; 
	        			}
	        			
	        			StringBuffer sb = new StringBuffer();
	        			sb.append( StringDecoder.get("") + item.getName() + StringDecoder.get("") );
	        			// Each failed entry raises problemsFound by one, and every entry's
	        			// formatted line goes into the summary text.
	        			for( int i = 0; i < logEntries.size(); i++ ) {
	        				if( ! logEntries.get(i).success ) 
	        					problemsFound++;
	        				sb.append( logEntries.get(i).format(  ) +  "\r\n" );
	        			}
	        			// Copy the files if everything went OK
	        			if( problemsFound == 0 ) {
	        				// This destination must stay equal to the folder later set on the
	        				// template, or the registered template would point at a folder that
	        				// was never written.
	        				String versionLocation =  "" +  FileUtil.FILE_SEPARATOR + templateFileName;
	        				FileUtil.copyDirectory( new File( dataFolder ), new File( versionLocation ), null, true );
	        			}
	        			// Clear the data directory regardless.
	        			if( ! FileUtil.cleanDirectory( new File( dataFolder ) ) )
	        				LoggingFW.log( 40000, this, StringDecoder.get("") );
					    
	        			sb.append( StringDecoder.get("") +logEntries.size()+
	        					   StringDecoder.get("")+problemsFound+StringDecoder.get("") );
					    messages += sb.toString();
				    } 
				} catch( Exception e ) {
					// An exception while handling one item is logged and recorded as a failed
					// entry, and the loop moves on to the next item.
					LoggingFW.log( 40000, this, StringDecoder.get("") + e.getMessage());
					logEntries.add(new UploadLog( StringDecoder.get(""), e.getMessage() , false) );
				}
		    }
		} catch( FileUploadException e ) {
			// A parse failure shows an error and returns before anything is copied or registered.
			displayError( StringDecoder.get(""), StringDecoder.get("")+e.getMessage() );
			return;
		}
		
		if( problemsFound == 0 ) {
			
			// Same path as the copy destination built inside the loop.
			template.setFolder( new File( "" + FileUtil.FILE_SEPARATOR + templateFileName ) );
			TemplateManager.getInstance().addTemplate( template );

			messages += StringDecoder.get("")+StaticConfig.getInstance().getControllerPath()+StringDecoder.get("")+templateFileName+StringDecoder.get("");
		}
		
		
		// Both success and failure end here, showing the accumulated messages.
		displayError( StringDecoder.get(""), messages );
		return;
		
	}
	
	/**
	 * Returns false only when an entry would land outside dataFolder or a VelroniaException
	 * occurs. A failed import still returns true but adds a failed UploadLog, which the caller
	 * counts as a problem.
	 */
	protected boolean extractZippedFile( String fileName, String dataFolder, List<UploadLog> messages, TemplateFolder template  ) {
		FileInfo config = null;
		try {
			List<String> extractedObjects = new ArrayList<String> ( 10 );
			if( ! entriesStayInFolder( fileName, dataFolder ) )
				return false;
			ZipUtil.extractZip( fileName, dataFolder, null, extractedObjects );
			for( int i = 0; i < extractedObjects.size(); i++ ) {
				// Every entry with the matching suffix gets a FileInfo, but only one whose name
				// equals the expected name becomes config. If several match, the last one wins.
				if( extractedObjects.get(i).toLowerCase().endsWith( StringDecoder.get("") ) ) {
					File possibleConfig = new File( extractedObjects.get(i) );
					FileInfo fi = new FileInfo( possibleConfig.getAbsolutePath() );
					fi.setDescription( dataFolder + possibleConfig.getName() );
					if( possibleConfig.getName().equals( "" ) ) {
						config = fi;
					}
				}
			}
			
			logTemplateChecks(dataFolder, messages, config, extractedObjects );
			
			// Now load it as a template.
			template.importFrom( new File( dataFolder ), false );
			if( template.isImported() ) {
				
				// Show contents
				List<ContentItem> items = template.getItems();
				StringBuffer sb = new StringBuffer();
				sb.append( StringDecoder.get("") +items.size()+ StringDecoder.get(""));
				for( int i = 0; i < items.size(); i++ ) { 
					sb.append(  StringDecoder.get("")  );
					sb.append( items.get(i).getName() + StringDecoder.get("") +
							items.get(i).getKey() ) ;
					sb.append( StringDecoder.get("") +
							items.get(i).getDescription() + StringDecoder.get("") +
							items.get(i).getPath() + StringDecoder.get("")  ) ;
				}
				sb.append(  StringDecoder.get("") );
				
				messages.add(new UploadLog( sb.toString(), template.getMessage(),  true) );

				sendNotificationEmail( fileName, template );
			} else {
				messages.add(new UploadLog( StringDecoder.get(""), template.getMessage(),  false) );
			}

			// And finally clean up 
			File zipFile = new File( fileName );
			// The archive is deleted only on the normal path. After an exception it stays until
			// the caller cleans the folder.
			zipFile.delete();
		} catch( VelroniaException e ) {
			LoggingFW.log(40000, this, e.getMessage(), e );
			return false;
		}
		return true;
	}

	private boolean entriesStayInFolder( String fileName, String dataFolder ) {
		try {
			// Both sides are canonicalised so that ".." and symbolic links are resolved before
			// comparing. With base /data/tmp, the entry "../x" gives /data/x and is rejected.
			// Appending the separator stops /data/tmp2/x from passing the prefix test.
			String base = new File( dataFolder ).getCanonicalPath();
			ZipFile zf = new ZipFile( fileName );
			try {
				Enumeration<? extends ZipEntry> entries = zf.entries();
				while( entries.hasMoreElements() ) {
					String target = new File( dataFolder, entries.nextElement().getName() ).getCanonicalPath();
					if( ! target.equals( base ) && ! target.startsWith( base + File.separator ) )
						return false;
				}
			} finally {
				// Closing in finally releases the archive even when the loop returns false early.
				zf.close();
			}
			return true;
		} catch( IOException e ) {
			// Any IOException, including an unreadable archive, is treated as a rejection, so
			// extraction never runs.
			LoggingFW.log(40000, this, e.getMessage(), e );
			return false;
		}
	}

	
	/**
	 * One check result for the summary. format writes a prefix chosen by success, then the entry,
	 * and adds message only for failures.
	 */
	class UploadLog {

		String entry = null;
		String message = null;
		boolean success = false;
				
		UploadLog( String entry, String message, boolean success ) {
			this.entry = entry;
			this.message = message;
			this.success = success;
		}
		
		String format( ) {
			StringBuffer sb = new StringBuffer();
			if( success )
				sb.append( StringDecoder.get("") );
			else
				sb.append( StringDecoder.get("") );
			sb.append( entry ) ;
			if( ! success )
				sb.append( StringDecoder.get("")  + message+ StringDecoder.get("") );				
			sb.append( StringDecoder.get("") );
			return sb.toString();
		}
		
	}
}
