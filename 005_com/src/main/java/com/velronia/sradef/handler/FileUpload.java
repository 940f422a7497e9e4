package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.FileUploadStatusManager;
import com.velronia.commons.util.ArchiveUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.interfaces.ResourceKeys;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.settings.ImageFileInfo;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;

import unnamed.StringDecoder;

/**
 * This class handles file upload. The uploaded files are stored under any of the sub-directories defined for the
 * project under the WEB-ROOT/dnload or WEB-ROOT/resources directories. The complete path is derived at runtime.
 */
public class FileUpload extends BaseRequestHandler implements ResourceKeys {
    protected static final String FILE_NAME_DENIED = "__FILENAME_DENIED_BY_RULES";
    public static final String MAX_UPLOAD_SIZE_IN_BYTES = "max.upload.size.in.bytes";
    protected static final String ALREADY_CHECKED_OUT = "__ALREADY_CHECKED_OUT";
    protected static final String LOG_STR = "FileUpload";

    /**
     * Uploads files. Returns the list of files uploaded
     * 
     * @param httpRequest Request from HTTP client
     * @param fieldName Name of the field that contains the file to be uploaded
     * @param subDir Path within the default root directory (for images and attachments) within which the uploaded files
     *            shall be stored. Eg. "cooldog/images"
     * @return List of files uploaded
     * @throws VelroniaException
     */
    public List<ImageFileInfo> uploadFiles ( final HttpServletRequest httpRequest, final String fieldName,
                                             final String subDir ) throws VelroniaException {
        final String writeDir = getUploadPath( fieldName, true, httpRequest );
        return uploadFiles( httpRequest, fieldName, writeDir, subDir );
    }

    /**
     * Uploads files. Returns the list of files uploaded
     * 
     * @param httpRequest Request from HTTP client
     * @param fieldName Name of the field that contains the file to be uploaded
     * @param baseDir Location where upload is to be saved
     * @param subDir Path within the default root directory (for images and attachments) within which the uploaded files
     *            shall be stored. Eg. "cooldog/images"
     * @return List of files uploaded
     * @throws VelroniaException
     */
    public List<ImageFileInfo> uploadFiles ( final HttpServletRequest httpRequest, final String fieldName,
                                             final String baseDir, final String subDir ) throws VelroniaException {
        return uploadFiles( httpRequest, fieldName, baseDir, subDir, null );
    }

    protected void uploadFiles ( final String fileFieldName ) {
        final String subDir = request.getParameter( StringDecoder.xorDecode( "" ) );

        List<ImageFileInfo> uploadedFiles = null;
        try {
            uploadedFiles = uploadFiles( request, fileFieldName, subDir );
        } catch ( final VelroniaException se ) {
            displayError( StringDecoder.xorDecode( "" ),
                    new StringBuilder( StringDecoder.xorDecode( "" ) )
                            .append( se.getMessage() ).toString() );
            return;
        }

        if ( uploadedFiles == null ) {
            displayError( StringDecoder.xorDecode( "" ), StringDecoder.xorDecode( "" ) );
            return;
        }

        request.setAttribute( StringDecoder.xorDecode( "" ), uploadedFiles );
        request.setAttribute( StringDecoder.xorDecode( "" ), fileFieldName );
        request.setAttribute( StringDecoder.xorDecode( "" ),
                StringDecoder.xorDecode( "" ) );
        dispatchToJsp( StringDecoder.xorDecode( "" ) );
    }

    /**
     * A hook for subclasses to override. By default, this implementation uses the original file name itself.
     * 
     * @param fullFilePath
     * @param origFileName The original name of the file being uploaded
     * @param fieldName Name of the field for which upload is being carried out. This translates into the type of file
     *            being uploaded.
     * @return The file whose name is used for the uploaded file
     */
    protected File createUploadFile ( final String fullFilePath, final String origFileName, final String fieldName,
                                      final StringBuffer status ) {
        return new File( origFileName );
    }

    /**
     * Returns the WEB-ROOT path where the uploaded files will be stored
     * 
     * @param fieldName Name of the HTML field that defines what kind of file is being uploaded - e.g. an image, a
     *            thumbnail, an attachment etc. This translates to different location on disk.
     * @param siteName Name of the site whose path is returned; the default location is used when empty.
     * @return A full write path for the specified file
     */
    public String getUploadPathForAnySite ( final String fieldName, final String siteName ) {

        String fullPath = StaticConfig.getInstance().getWebRootDir( true ) + StringDecoder.xorDecode( "" );
        boolean addSiteName = siteName != null && siteName.length() > 0;
        if ( addSiteName ) {
            if ( fieldName.equals( "image" ) ) {
                fullPath += "profiles" + "" + siteName + "" + "resources/";
            } else {
                fullPath += "profiles" + "" + siteName + "" + "dnload/";
            }
        } else {
            if ( fieldName.equals( "image" ) ) {
                fullPath += AppConfig.getInstance().
                        getStringValue( StringDecoder.xorDecode( "" ) ) + StringDecoder.xorDecode( "" );
            } else {
                fullPath += "dnload/";
            }
        }
        return fullPath;
    }

    /**
     * Returns the list of files uploaded
     * 
     * @param httpRequest Request from HTTP client
     * @param fieldName Name of the field that contains the file to be uploaded
     * @param writeDir Full path to the base directory into which files are to be uploaded.
     * @param subDir Sub-directory within the base directory specified above into which files are to be uploaded
     * @param formFields Filled with form field names and values.
     * @return List of files uploaded
     * @throws VelroniaException
     */
    public List<ImageFileInfo> uploadFiles ( final HttpServletRequest httpRequest, final String fieldName,
                                             String writeDir, String subDir, final Map<String, String> formFields )
            throws VelroniaException {

        // THIS MUST BE THE FULL PATH TO THE DIRECTORY WHERE UPLOAD IS TO BE SAVED

        if ( subDir == null ) {
            subDir = "";
        }

        if ( subDir.length() > 0 ) {
            subDir = subDir + "";
            writeDir = writeDir + subDir;
        }
        File dir = new File( writeDir );
        if ( !dir.exists() ) {
            dir.mkdir();
        }

        DiskFileUpload upl = new DiskFileUpload();
        if ( httpRequest.getAttribute( MAX_UPLOAD_SIZE_IN_BYTES ) != null ) {
            upl.setSizeMax( ( Long )httpRequest.getAttribute( MAX_UPLOAD_SIZE_IN_BYTES ) );
        } else {
            upl.setSizeMax( -1 * 4 );
        }
        upl.setSizeThreshold( CommonUtil.getBufferSize() );

        if ( !System.getProperty( StringDecoder.xorDecode( "" ), StringDecoder.xorDecode( "" ) )
                .equals( StringDecoder.xorDecode( "" ) ) ) {
            upl.setRepositoryPath( writeDir );
        }

        if ( System.getProperty( StringDecoder.xorDecode( "" ) ) != null ) {
            LoggingFW.log( 10000, LOG_STR,
                    new StringBuilder( StringDecoder.xorDecode( "" ) ).append( System
                            .getProperty( StringDecoder.xorDecode( "" ) ) ).toString() );
            upl.setHeaderEncoding( System.getProperty( StringDecoder.xorDecode( "" ) ) );
        }

        final List<ImageFileInfo> uplFiles = new ArrayList<ImageFileInfo>( 10 );
        final FileUploadStatusManager uploadTracker = FileUploadStatusManager.getInstance();
        uploadTracker.markSessionStart( httpRequest.getSession().getId() );

        try {
            final List items = upl.parseRequest( httpRequest );
            for ( int i = 0; i < items.size(); i++ ) {
                final FileItem theItem = ( FileItem )items.get( i );
                if ( theItem == null ) {
                    continue;
                }

                try {
                    if ( !theItem.isFormField() && theItem.getSize() > 0 ) {
                        final StringBuffer status = new StringBuffer();

                        LoggingFW.log( 10000, LOG_STR,
                                new StringBuilder( StringDecoder.xorDecode( "" ) )
                                        .append( theItem.getName() ).append( StringDecoder.xorDecode( "" ) )
                                        .append( theItem.getSize() ).toString() );

                        final File f = createUploadFile( writeDir, theItem.getName(), fieldName, status );
                        final String newFilePath = writeDir + f.getName();
                        final File fileToWrite = new File( newFilePath );

                        if ( ( f.getName().equals( ALREADY_CHECKED_OUT ) ) ||
                                ( f.getName().equals( FILE_NAME_DENIED ) ) ) {
                            uploadTracker.setFileError( httpRequest.getSession().getId(), theItem.getName(),
                                    status.toString() );
                            CommonUtil.sleep( 2000 );
                        } else {

                            theItem.write( fileToWrite );
                        }

                        try {
                            LoggingFW.log( 10000, LOG_STR,
                                    new StringBuilder( String.valueOf( theItem.getName() ) )
                                            .append( StringDecoder.xorDecode( "" ) )
                                            .append( fileToWrite ).toString() );

                            fileUploadCompleted( fileToWrite );

                        } catch ( final Throwable t ) {
                            LoggingFW.log( 40000, this,
                                    new StringBuilder( StringDecoder.xorDecode( "" ) )
                                            .append( t.getClass().getName() ).append( StringDecoder.xorDecode( "" ) )
                                            .append( t.getMessage() ).toString() );
                        }

                        uploadTracker.markFileCompleted( httpRequest.getSession().getId(), theItem.getName() );
                        final String plainStatus = uploadTracker.getFileComment( httpRequest.getSession().getId(),
                                theItem.getName(), true );

                        if ( !extractZippedImages( fieldName, newFilePath, writeDir, subDir, uplFiles, httpRequest ) ) {
                            final ImageFileInfo iFile = new ImageFileInfo( newFilePath );
                            iFile.setLabel( getUploadPath( fieldName, false, httpRequest ) + subDir + f.getName() );
                            iFile.setFormat( plainStatus );
                            uplFiles.add( iFile );
                        }

                    } else if ( theItem.isFormField() && ( formFields != null ) ) {
                        final String value = theItem.getString();
                        formFields.put( theItem.getFieldName(), value );
                    }

                } catch ( final Exception ex ) {
                    LoggingFW.log( 40000, LOG_STR,
                            new StringBuilder( StringDecoder.xorDecode( "" ) ).
                                    append( ex.getMessage() ).toString() );
                }

            }
        } catch ( final FileUploadBase.SizeLimitExceededException sle ) {
            LoggingFW.log( 40000, this, StringDecoder.xorDecode( "" ) );
            uploadTracker.setFileError( httpRequest.getSession().getId(), StringDecoder.xorDecode( "" ),
                    StringDecoder.xorDecode( "" ) );
            throw new VelroniaException( StringDecoder.xorDecode( "" ), 1000005 );
        } catch ( final FileUploadException ex ) {
            LoggingFW.log( 40000, this, new StringBuilder( StringDecoder.xorDecode( "" ) )
                    .append( ex.getMessage() ).toString() );
            return null;
        } finally {
            uploadTracker.markSessionEnd( httpRequest.getSession().getId() );
        }

        return uplFiles;
    }

    /**
     * Extracts the uploaded zip file and reports back the extracted files in the collection as images. The uploaded zip
     * is then deleted.
     * 
     * @param fieldName Field Name being uploaded (e.g. "image")
     * @param uplZipFile Full path to the uploaded ZIP file
     * @param baseDir Full path to the base directory into which files are to be uploaded.
     * @param subDir Sub-dir where file is to be uploaded.
     * @param uplFiles List to which extracted file names are to be reported as images.
     * @param httpRequest Request in context
     * @return TRUE if the file was a zip file and was extracted; FALSE otherwise.
     */
    protected boolean extractZippedImages ( final String fieldName, final String uplZipFile, final String baseDir,
                                            final String subDir, final List<ImageFileInfo> uplFiles,
                                            final HttpServletRequest httpRequest ) {
        if ( ( fieldName.equals( "image" ) ) &&
                ( uplZipFile.toLowerCase().endsWith( StringDecoder.xorDecode( "" ) ) ) ) {
            try {
                final List<String> extractedFiles = new ArrayList<String>( 10 );
                // Unzip the file and fill in the FileImageInfo.
                ArchiveUtils.unzipMatching( uplZipFile, baseDir, ( String )null, extractedFiles );

                for ( int i = 0; i < extractedFiles.size(); i++ ) {
                    final File file = new File( extractedFiles.get( i ) );
                    final ImageFileInfo iFile = new ImageFileInfo( file.getAbsolutePath() );
                    iFile.setLabel( getUploadPath( fieldName, false, httpRequest ) + subDir + file.getName() );
                    uplFiles.add( iFile );
                }

                // Now delete the original zip file
                final File f = new File( uplZipFile );
                f.delete();
                return true;

            } catch ( final VelroniaException se ) {
                LoggingFW.log( 40000, this, se.getMessage(), se );
            }
        }
        return false;
    }

    @Override
    public boolean handle () {
        String dest = request.getParameter( StringDecoder.xorDecode( "" ) );
        final String action = request.getParameter( StringDecoder.xorDecode( "" ) );
        String subDir = request.getParameter( StringDecoder.xorDecode( "" ) );

        if ( dest == null ) {
            dest = "dnload";
        }

        if ( subDir == null ) {
            subDir = "";
        }

        // Determine the action.
        if ( action == null ) {
            // Display the upload page
            request.setAttribute( StringDecoder.xorDecode( "" ), dest );
            String page = null;
            if ( dest.equals( "dnload" ) ) {
                page = StringDecoder.xorDecode( "" );
            } else if ( dest.equals( "image" ) ) {
                page = StringDecoder.xorDecode( "" );
            }
            request.setAttribute( StringDecoder.xorDecode( "" ), page );
            request.setAttribute( StringDecoder.xorDecode( "" ), subDir );
            dispatchToJsp( StringDecoder.xorDecode( "" ) );
            return true;

        } else if ( action.equals( StringDecoder.xorDecode( "" ) ) ) {
            uploadFiles( dest );
        }
        return false;
    }

    /**
     * A hook triggered when upload of a file in this iteration is complete. This method knows the target file on the
     * destination where it is finally uploaded. Subclasses can override this method to add custom behaviors such as
     * save the file to DB etc
     */
    protected void fileUploadCompleted ( final File uploadedFile ) {
    }

    /**
     * Use the class {@link PageRenderer} for identifying paths in the web applications.
     * 
     * @see PageRenderer#getWebRootPath(String, boolean, HttpServletRequest)
     */
    public String getUploadPath ( final String fieldName, final boolean actualPath, final HttpServletRequest req ) {
        return new PageRenderer().getWebRootPath( fieldName, actualPath, req );
    }

    /**
     * Inserts a time-stamp in the file being uploaded to make it unique on the file system.
     */
    public static String getRenamedFileSuffix ( final String possFileName ) {
        final String suffix = new StringBuilder( StringDecoder.xorDecode( "" ) ).append( FileUtils.getDateStamp() )
                .append( "" ).append( com.velronia.commons.util.FileUtil.getTimestamp() ).toString();
        if ( possFileName == null ) {
            return suffix;
        }

        final int dotPos = possFileName.lastIndexOf( StringDecoder.xorDecode( "" ) );
        if ( dotPos >= 0 ) {
            return possFileName.substring( 0, dotPos ) + suffix + possFileName.substring( dotPos );
        } else {
            return possFileName + suffix;
        }
    }
}
