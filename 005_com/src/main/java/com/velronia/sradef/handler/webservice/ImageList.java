/*
 * Answers a request with the image files in the upload folder as XML. handle passes the site name
 * to displayImageList, which opens the servlet output stream and writes through a PrintWriter. The
 * folder comes from FileUpload.getUploadPath with its flag set to true, and its files are filtered
 * by three include patterns. Each match is wrapped in an ImageFileInfo whose label is the upload
 * path with the flag set to false, followed by the file name. Each file then yields one block of
 * label, width, height and size lines.
 */
package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.handler.FileListDisplayer;
import com.velronia.sradef.handler.FileUpload;
import com.velronia.sradef.settings.ImageFileInfo;
import com.velronia.sradef.util.SiteTemplates;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

/**
 * Sends the list of images in the upload folder as XML.
 */
public class ImageList extends FileListDisplayer {

    protected void displayImageList( PrintWriter out, String category ) {  	

        // The header lines go out before the folder is checked, so they are sent even when the
        // folder is missing.
        out.println( StringDecoder.xorDecode( "" ) );
        out.println( "" );
        out.println( StringDecoder.xorDecode( "" ) );        
    
        // The path from the true flag is used as a file system directory. The path from the false
        // flag only prefixes labels.
        String upldpath = new FileUpload().getUploadPath( "", true, request );
        // Ten is only the starting capacity; the list grows as files are added.
        List<ImageFileInfo> fileinfo = new ArrayList<ImageFileInfo>( 10 );
         
        File dir;
        // A missing folder produces one line and an early return, so the closing line at the end
        // of the method is not written in that case.
        if((dir = new File(upldpath)).exists() == false){
            out.println( StringDecoder.xorDecode( "" ) );
            return;
        }

        PatternFileFilter patFileFilter = new PatternFileFilter();
        patFileFilter.addInclude( StringDecoder.xorDecode( "" ) );
        patFileFilter.addInclude( StringDecoder.xorDecode( "" ) );
        patFileFilter.addInclude( StringDecoder.xorDecode( "" ) );
        File[] files = dir.listFiles(patFileFilter);
        for(int i = 0; i < files.length; i++){
            File image = files[ i ];
            // Width, height and file size printed below all come from this ImageFileInfo built on
            // the absolute path.
            ImageFileInfo ifinfo = new ImageFileInfo( image.getAbsolutePath() );
            ifinfo.setLabel( new FileUpload().getUploadPath( "", false, request ) + image.getName() );
            fileinfo.add( ifinfo );
        }
        
        // Output is written in a second pass, after every label has been built.
        for( int i = 0; i < fileinfo.size(); i++ ){
            out.println( StringDecoder.xorDecode( "" ) );
            out.println( StringDecoder.xorDecode( "" ) + fileinfo.get(i).getLabel() + StringDecoder.xorDecode( "" ) );
            out.println( StringDecoder.xorDecode( "" ) + fileinfo.get(i).getWidth() + StringDecoder.xorDecode( "" ) );
            out.println( StringDecoder.xorDecode( "" ) + fileinfo.get(i).getHeight() + StringDecoder.xorDecode( "" ) );        
            out.println( StringDecoder.xorDecode( "" ) + fileinfo.get(i).getFileSize() + StringDecoder.xorDecode( "" ) );        
            out.println( StringDecoder.xorDecode( "" ) );
        }

        out.println( StringDecoder.xorDecode( "" ) );
    }    
 
    protected void displayImageList( String category ){
    
        // The content type is set before the output stream is opened.
        response.setContentType( StringDecoder.xorDecode( "" ) );
        PrintWriter out;
        
        try {
            ServletOutputStream outx = response.getOutputStream();
            displayImageList( out = new PrintWriter( outx ), category );
            out.flush();
        }
        catch( IOException ex ){
            // I/O failures are only logged.
            LoggingFW.log( 40000, this, ex.getMessage() );
            return;
        }
    }
    
    @Override
    public boolean handle(){
        displayImageList( SiteTemplates.getInstance().getSiteName( request ) );
        // This handler returns false even after the list has been written.
        return false;
    }
}
