package com.velronia.commons.fileupload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Represents a file or form item that was received within a multipart/form-data
 * POST request. 
 *
 */
public interface FileItem extends Serializable {
	
	/**
	 * @return boolean true if the contents are held in memory, false otherwise.
	 */
	public abstract boolean isInMemory();
	
	/**
	 * The method should be called once the data of a file/form has been processed.
	 */
	public abstract void delete();
	
	/**
	 * @return String   Content Type of the data received.
	 */
	public abstract String getContentType();
	
	/**
	 * Return the name of the variable used to send the file/form.
	 * @return String
	 */
	public abstract String getFieldName();
	
	/**
	 * The method can be called to return the data that was received.
	 * 
	 * @return String
	 * @throws UnsupportedEncodingException
	 */
	public abstract String getString(String charset) throws UnsupportedEncodingException;
	
	/**
	 * The method can be called to get the data that was received.
	 * 
	 * @return String
	 */
	public abstract String getString();
	
	/**
	 * @return long  Size of the file/form item.
	 */
	public abstract long getSize();
	
	/**
	 * @return byte[]  The data that was received.
	 */
	public abstract byte[] get();
	
	public abstract InputStream getInputStream() throws IOException;
	
	/**
	 * @return OutputStream
	 * @throws IOException
	 */
	public abstract OutputStream getOutputStream() throws IOException;
	
	/**
	 * A convenient method to write uploaded item to disk; a time-saver.
	 * 
	 * @param file  File
	 * @throws Exception  If there is any error
	 */
	public abstract void write(File file) throws Exception;

	public abstract String getName();

	public abstract boolean isFormField();

	public abstract void setFormField(boolean state);

	public abstract void setFieldName(String name);

}
