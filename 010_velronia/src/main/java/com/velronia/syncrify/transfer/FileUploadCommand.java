package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.ZipArchiver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.JobRegistry;
import com.velronia.syncrify.util.ReportDataStore;
import com.velronia.syncrify.util.SyncTaskStatus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * Carries a file's metadata and its zipped content between client and server. 
 */
public class FileUploadCommand extends ProtocolResponse {

	private static final String EMPTY_STRING 	= ""; 
	protected long modifiedTime;
	protected long size;
	protected long crc;
	protected int attributes;

	
	protected File tempFile;
	
	
	public FileUploadCommand( int cid, long sid ) {
		super( cid, sid );
	}
	
	/**
	 * @param tempFile the tempFile to set
	 */
	public void setTempFile(File tempFile) {
		this.tempFile = tempFile;
	}
	/**
	 * Loading information to be sent by client 
	 * @throws IOException 
	 */
	@Override
	protected void readBody( InputStream clientStream) throws VelroniaException, IOException {
		
		this.modifiedTime 	= readContentLength( clientStream );
		this.size			= readContentLength( clientStream );
		this.crc			= super.resultCode >= 795? readContentLength(clientStream) : -1;
		if( super.resultCode >= 626 ) {
			this.attributes		= readVersion( clientStream );
		}
		else {
			this.attributes 		= -1;
		}
		
		LoggingFW.log( 10000, EMPTY_STRING, StringDecoder.decode("") + this.attributes );

		// Length of the zipped content that follows
		long len = readContentLength( clientStream );
		
		LoggingFW.log( 10000, EMPTY_STRING, StringDecoder.decode("") + len );
		
		SyncTaskStatus task = JobRegistry.getInstance().getActiveJob( this.clientId );
		if( task == null ) {
			if( getRevision() == 25 ) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + this.clientId );
			}
		}
		else {
			task.setSize( this.attributes );
			task.setCurrentTotal( (int) this.size) ;
			task.setStartTime( this.crc );
		}

		if( len <= 0 ) {
			LoggingFW.log(10000, EMPTY_STRING, StringDecoder.decode(""));
			return;
		}
		
		this.tempFile = TempFileManager.getInstance().createTempFile( StringDecoder.decode(""), true, StringDecoder.decode("") );
		BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream( this.tempFile ));
	
		// Content of 50 MB or more is not extracted
		if( len < 50 * 1024 * 1024 ) {
			copyStream( clientStream, bos, (int) len, 0); 	
			bos.close();

			
			List<String> files = new ArrayList<String>();
			
			// Extract the zipped content next to the temporary file
			ZipArchiver.extractZipFile( this.tempFile.getAbsolutePath(), this.tempFile.getParentFile().getAbsolutePath() + FileUtil.SEPARATOR, null, files );
			
			// Apply the extracted files to the task
			applyExtractedFiles( files );
		}
		
		this.tempFile.delete();
	}
	

	/**
	 * Archives each extracted file for the active task and deletes it. 
	 * @param files are names of extracted files. They could be many  
	 */
	protected void applyExtractedFiles( List<String> files ) {
		SyncTaskStatus task = JobRegistry.getInstance().getActiveJob( this.clientId );
		if( task == null ) {
			return;
		}
		if( files.size() != 1 ) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + files.size() );
		}
		
		File f = null;
		for (int i = 0; i < files.size(); i++) {
			f = new File( files.get(i) );
			
			String fOrigin = ReportDataStore.getInstance().archiveBackupLog(  f, task.getFolderPath(), task.getPath(), System.currentTimeMillis() - task.getSizeBytes() );
			task.setOrigin( fOrigin );

			// Delete each 
			f.delete();
		}
	}
	
	/**
	 * Writes the file's metadata followed by the zipped content, if any. 
	 */
	@Override
	protected void writeBody( OutputStream clientOutput ) throws IOException {
		
		writeLong( clientOutput, this.modifiedTime );
		writeLong( clientOutput, this.size );	
		if( this.crc != -1 ) {
			writeLong( clientOutput, this.crc);
		}
		writeInt( clientOutput, this.attributes );
		
		// OK, we can send the length of the temporary file
		if( this.size == 0 || this.tempFile == null ) {
			writeLong( clientOutput, 0);
			return;
		}
		if( !this.tempFile.exists()) {
			writeLong( clientOutput, 0 );
			LoggingFW.log( 40000, this, StringDecoder.decode("") + this.tempFile.getAbsolutePath() + 
					StringDecoder.decode(""));
			return;
		}
		
		writeLong( clientOutput, this.tempFile.length() );
		copyTempFileTo( clientOutput );
	}

	/**
	 * Copies the temporary file to the output. 
	 * @param clientOutput
	 */
	protected void copyTempFileTo( OutputStream clientOutput ) {
		try {
			LoggingFW.log( 10000, EMPTY_STRING, StringDecoder.decode("") + this.tempFile.length() + StringDecoder.decode(""));
			FileUtil.copyToStream( this.tempFile, clientOutput ); 
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() );
		}
	}
	
	@Override
	protected String getHeaderText() {
		return EMPTY_STRING;
	}

	/**
	 * @throws IOException 
	 */
	@Override
	public void service( HttpServletRequest request, HttpServletResponse response, InputStream clientStream, OutputStream clientOutput ) throws IOException {
		
		TextResponse tr = new TextResponse( this.clientId, this.sessionId );
		tr.setMessage( EMPTY_STRING);
		tr.send(clientOutput);
	}

	/**
	 * Entries are not written by this command.
	 */
	@Override
	public void writeEntry(OutputStream os, int depth, String value) {
		
	}
	
	/**
	 * @return the tempFile
	 */
	public File getTempFile() {
		return this.tempFile;
	}
	
	/**
	 * @return the attributes
	 */
	public int getAttributes() {
		return this.attributes;
	}
	
	/**
	 * @return the modifiedTime
	 */
	public long getModifiedTime() {
		return this.modifiedTime;
	}

	/**
	 * @return the size
	 */
	public long getSize(){
		return this.size;
	}
	@Override
	public int getRevision() {
		return 25;
	}
	
	/**
	 * @return the crc
	 */
	public long getCrc() {
		return this.crc;
	}
	/**
	 * @param crc the crc to set
	 */
	public void setCrc(long crc) {
		this.crc = crc;
	}
	
	/**
	 * @param attributes the attributes to set
	 */
	public void setAttributes( int attributes ) {
		this.attributes = attributes;
	}
	
	public void setModifiedTime(long ts) {
		this.modifiedTime = ts;
	}
	/**
	 * @param size the size to set
	 */
	public void setSize(long size) {
		this.size = size;
	}
	
	@Override
	protected void setDetail(String detail) {
	}
}
