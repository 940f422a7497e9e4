package com.velronia.commons.plugin;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface Plugin {

	/**
	 * Returns the tokens found in an array of bytes
	 * @param data bytes to tokenize
	 * @return a list of tokens
	 */
	public List<String> tokenize(byte[] data);
	
	/**
	 * Extracts the text content of the input data and adds it to the StringBuffer parameter.
	 * The third parameter indicates if headers should be included.
	 * @param data input stream
	 * @param sb receives the extracted text
	 * @param includeHeaders should the headers be included in the extracted contents
	 * @return <b>true</b> if the operation was successful; <b>false</b> otherwise
	 */
	public boolean extract(InputStream data, StringBuffer sb, boolean includeHeaders) throws VelroniaException;
	
	
	/**
	 * Passes bytes to the plugin where they can be processed right away.
	 * 
	 * @param data input stream to be processed
	 * @throws VelroniaException if failed to process the bytes
	 */
	public void process(InputStream data) throws VelroniaException;
	
	/**
	 * This transforms the input stream and places the output in the output stream
	 * 
	 * @param data input stream to be processed
	 * @param output - the outputstream
	 * @return <b>true</b> if the operation was successful; <b>false</b> otherwise
	 * @throws VelroniaException if failed to process the bytes
	 */
	public boolean transform(InputStream data, OutputStream output) throws VelroniaException;
	
	
	/**
	 * Persists the given data and parts using the information in the first parameter.
	 * 
	 * @param restoreHelper encapsulates the information to restore on-disk data
	 * @param data the contents to restore
	 * @param parts a list of files representing raw on-disk data
	 * @param userFriendlyMessage a message relevant to the end user
	 * @return true if the operation was successful; false otherwise
	 * @throws VelroniaException if the operation encountered any error
	 */
	public boolean merge(File restoreHelper, InputStream data, List<File> parts, String userFriendlyMessage) throws VelroniaException;
	
	/**
	 * Extracts the input data into the specified directory. 
	 * @param data input stream containing plugins format data
	 * @param body will contain the text content on return
	 * @param targetDir the top-level directory to extract into
	 * @return <b>true</b> if the operation was successful; <b>false</b> otherwise
	 * @throws VelroniaException 
	 */
	public boolean extractTo(InputStream data, StringBuffer body, File targetDir) throws VelroniaException;
	
	/** 
	 * Analyze the bytes passed to it and return the parts that will be used for parsing.
	 * 
	 * @param data the bytes to analyze
	 * @return A group of parts that would be parsed
	 */
	public List<String> split(byte[] data);
}
