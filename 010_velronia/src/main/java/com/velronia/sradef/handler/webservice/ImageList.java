package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileFilterRules;
import com.velronia.sradef.handler.FileListDisplayer;
import com.velronia.sradef.handler.FileUpload;
import com.velronia.sradef.newsite.ImageFile;
import com.velronia.sradef.util.SessionHelper;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This class generates XML list of images by examining the upload
 * directory.
 * 
 *
 *
 */
public class ImageList extends FileListDisplayer{

	/**
	 * Displays list of Image files in the upload path. The given upload path
	 * is not used; the upload path is regenerated from the request.
	 * 
	 * @param p PrintWriter to send output to
	 * @param uploadPath saved upload path
	 */
	protected void displayImageList( PrintWriter p, String uploadPath ){
		p.println( StringDecoder.decode( "" ) ); //$NON-NLS-1$
		p.println( "" ); //$NON-NLS-1$
		p.println( StringDecoder.decode( "" ) ); //$NON-NLS-1$
		
		// Regenerate upload path to insure it is correct
		uploadPath = new FileUpload().getUploadPath( "", true, request ); //$NON-NLS-1$
				
		// User may have deleted/moved files or path may not exist
		List<ImageFile> images = new ArrayList<ImageFile>(10);
		File parentFolder = new File( uploadPath );
		if( !parentFolder.exists()){
			p.println( StringDecoder.decode( "" ) ); //$NON-NLS-1$
			return;
		}
		
		// Now get the clean list
		FileFilterRules rules = new FileFilterRules();
		rules.addInclude( StringDecoder.decode( "" )); //$NON-NLS-1$
		rules.addInclude( StringDecoder.decode( "" ));  //$NON-NLS-1$
		rules.addInclude( StringDecoder.decode( "" ));  //$NON-NLS-1$
		File[] filteredFiles = parentFolder.listFiles( rules );			
		for( int i=0; i<filteredFiles.length; i++) {
			File file = filteredFiles[i];
			
			ImageFile f = new ImageFile( file.getAbsolutePath());
			
			// Change caption to correct path
			f.setCaption( new FileUpload().getUploadPath("", false, request ) + file.getName()); //$NON-NLS-1$
			images.add( f );			
		}

		for( int i=0; i<images.size(); i++ ){
			p.println( StringDecoder.decode( "" ) ); //$NON-NLS-1$
			p.println( StringDecoder.decode( "" ) + images.get(i).getCaption() + StringDecoder.decode( "" ) ); //$NON-NLS-1$  //$NON-NLS-2$
			p.println( StringDecoder.decode( "" ) + images.get(i).getWidth() + StringDecoder.decode( "" ) ); //$NON-NLS-1$  //$NON-NLS-2$
			p.println( StringDecoder.decode( "" ) + images.get(i).getHeight() + StringDecoder.decode( "" ) ); //$NON-NLS-1$  //$NON-NLS-2$
			p.println( StringDecoder.decode( "" ) + images.get(i).getSize()  + StringDecoder.decode( "" ) ); //$NON-NLS-1$  //$NON-NLS-2$
			p.println( StringDecoder.decode( "" ) ); //$NON-NLS-1$
		}
		
		p.println( StringDecoder.decode( "" ) ); //$NON-NLS-1$		
		

	}
	
	/**
	 * Sends the content directly to client
	 * 
	 * @param uploadPath Upload path
	 */
	protected void displayImageList( String uploadPath ){
		response.setContentType( StringDecoder.decode( "" ) ); //$NON-NLS-1$
		try {
			PrintWriter p = new PrintWriter( response.getOutputStream());
			displayImageList( p, uploadPath );
			p.flush();
		} catch (IOException e) {
			LoggingFW.log( 40000, this, e.getMessage());
		}
	}

	/**
	 * Processes the given request and sends the image list as XML to the
	 * client
	 * 
	 */
	@Override
	public boolean handle() {
		String uploadPath = SessionHelper.getInstance().getTemplateName( request );
		displayImageList( uploadPath );
		return false;
	}

}
