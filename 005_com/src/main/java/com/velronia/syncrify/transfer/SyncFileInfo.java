package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.fileio.FileSystemProbe;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.util.FileContentCache;
import com.velronia.syncrify.util.SyncManagerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class SyncFileInfo extends SyncResponse{
    private int version = 0;
	private String basePath;
	private String directory;
	private String fileName;
	private String targetName;
	private String expectedChecksum;
	private String targetDir;
	private String token;
	private long modifiedTime;
	
	public SyncFileInfo(int a, long b) {super(a, b);}

	/**
	 * Header text for console output
	 */
	@Override
	protected String getHeaderText(){return "";}

	/**
	 * 
	 * @param a Error message
	 * @param out Content to be written out
	 * @throws IOException Any error communication with remote node
	 */
    private void sendError( String a, OutputStream out) throws IOException{
        StatusResponse sr = new StatusResponse(0, 0L);
        sr.setStatusMessage(2, a);
        sr.writeTo(out);
    }

    private void sendEmptyResponse( final OutputStream out) throws IOException{
        TextAction ta = new TextAction(0, 0L);
        ta.setContent("");
        ta.writeTo(out);
    }

	/**
	 * @param a Last modified time to set on the copied file
	 */
	public void setModifiedTime(long a){this.modifiedTime = a;}

    /**
	 * @param a Base path
	 */
    public void setBasePath(String a){basePath = a;}

	/**
     * @param a Target directory
     */
    public void setTargetDir(String a){targetDir = a;}

    /**
     * @param a Token used as the directory of the copied file
     */
    public void setToken( String a){token = a;}

    /**
     * @param a Directory of the source file
     */
    public void setDirectory( String a){directory = a;}

    /**
     * @param a Name of the file like abc.doc
     */
    public void setFileName( String a){fileName = a;}

	/**
     * @param a Name of the copied file
     */
    public void setTargetName( String a){targetName = a;}

    /**
     * @param a Expected checksum of the source file; empty to skip the check
     */
    public void setExpectedChecksum( String a){expectedChecksum = a;}

    /**
     * @return Integer code reserved for SyncFileInfo response
     */
	@Override
	public int getCode(){return 35;}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void readBody( final InputStream a) throws VelroniaException, IOException{
		basePath = readString(a, 1024);
		targetDir = readString(a, 1024);
		expectedChecksum = readString(a, 1024);
		directory = readString(a, 1024);
		token = readString(a, 1024);
		fileName = readString( a, 1024 * 1024);
		targetName = readString( a, 1024 * 1024);
		
		if ( clientVersion >= 1125)
			modifiedTime = readLong(a);
	}
	
    @Override
    protected void parseBody( final String a){}
	

	@Override
	protected void writeBody( final OutputStream a) throws IOException{
		writeString(a, basePath);
		writeString(a, targetDir);
		writeString(a, expectedChecksum);
		writeString(a, directory);
		writeString(a, token);

		writeString(a, fileName);
		writeString(a, targetName);
		
		if ( version >= 1125)
			writeLong(a, modifiedTime);
	}	
	
	@Override
	public void writeStatus(OutputStream outputStream, int response, String message){
		
	}

	/**
	 * Copies the source file to the target name under the token directory
	 * 
	 * @param outputStream
	 */
	@Override
	public void serve(HttpServletRequest request, HttpServletResponse response, InputStream inputStream, OutputStream outputStream) throws IOException{

		try{
			SyncManager smgr = SyncManagerFactory.createSyncManager();
			File sourceFile = smgr.getAbsoluteFile(basePath, targetDir, directory, fileName, SyncManager.SMFileType.regular);
			File desFile = smgr.getAbsoluteFile(basePath, targetDir, token, targetName, SyncManager.SMFileType.regular);

			if ( !sourceFile.exists()){
				LoggingFW.log( 40000, this, StringDecoder.decode("") + directory + StringDecoder.decode("") + fileName);
				sendError(StringDecoder.decode("") + sourceFile + StringDecoder.decode("") + desFile + StringDecoder.decode(""), outputStream);
				return;
			}


			if ( expectedChecksum != null && expectedChecksum.length() > 0){
				String fileChecksum = new FileContentCache().readFileCached( sourceFile);

				if ( !fileChecksum.equalsIgnoreCase( expectedChecksum)){
					sendError(StringDecoder.decode("")+fileChecksum + StringDecoder.decode("") + expectedChecksum, outputStream);
					return;
				}

				if ( desFile.exists()){
					LoggingFW.log(30000, this, StringDecoder.decode("") + sourceFile + StringDecoder.decode("") + desFile + StringDecoder.decode(""));
					sendError(StringDecoder.decode("") + sourceFile + StringDecoder.decode("") + desFile + StringDecoder.decode(""), outputStream);
					return;
				}
			}
			
			boolean isCopied = FileSystemProbe.createOperations().copyFile(sourceFile, desFile);

			if ( isCopied){
				if ( this.modifiedTime > 0)
					desFile.setLastModified(modifiedTime);
				sendEmptyResponse(outputStream);
			}
			else
				sendError(StringDecoder.decode("") + sourceFile + StringDecoder.decode("") + desFile +StringDecoder.decode(""), outputStream);
		}
		catch (Throwable t){
			LoggingFW.log(40000, this, t.getMessage(), t);
			sendError(StringDecoder.decode("") + fileName + StringDecoder.decode("") + targetName + StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + t.getMessage(), outputStream);
		}
	}

	/**
	 * @param a Version of the remote protocol as reported by the remote end
	 */
	public void setVersion( int a ){version = a;}

	/**
	 * @return Version of the remote protocol
	 */
	public int getVersion(){return this.version;}
	
	/**
	 * @return File name like abc.txt
	 */
	public String getFileName(){return this.fileName;}

	/**
	 * @return Base path
	 */
	public String getBasePath(){return this.basePath;}
	/**
	 * @return Target directory
	 */
	public String getTargetDir(){return this.targetDir;}
	/**
	 * @return Name of the copied file
	 */
	public String getTargetName(){return this.targetName;}
	/**
	 * @return Directory of the source file
	 */
	public String getDirectory(){return this.directory;}
	/**
	 * @return Token
	 */
	public String getToken(){return this.token;}
	/**
	 * @return Last modified time to set on the copied file
	 */
	public long getModifiedTime(){return this.modifiedTime;}
}
