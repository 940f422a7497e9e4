package com.velronia.commons.plugin;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * <p>The Plugin interface is implemented by plugins that are loaded
 * through the PluginFactory.</p>
 */
public interface Plugin
{
	/**
	 * <p>initialize is invoked by the PluginFactory right after the
	 * plugin has been instantiated.</p>
	 * 
	 * @param licenseStream Stream handed over by the factory
	 * @throws VelroniaException if the plugin cannot be initialized
	 */
	public void initialize(InputStream licenseStream) throws VelroniaException;

	/**
	 * <p>Method readLines returns a list of lines read from the given data.</p>
	 * 
	 * @param zipFile The data to read
	 * @return A list of lines
	 */
	public List<String> readLines(byte[] zipFile);

	/**
	 * <p>Method extractArchive extracts the archive read from the input stream
	 * into the cache directory.</p>
	 * 
	 * @param cacheDirectory An existing directory
	 * @param inputStream An input stream to extract
	 * @param listFiles A list that receives the extracted files
	 * @param password Password of the archive, if any
	 * @return true on success
	 * @throws VelroniaException an internal error occured
	 */
	public boolean extractArchive(File cacheDirectory, InputStream inputStream, List<File> listFiles, String password) throws VelroniaException;

	/**
	 * <p>Method scanText extracts text from the input stream.</p>
	 * 
	 * @param inputStream An input stream from which the text is extracted
	 * @param text Receives the extracted text
	 * @param compressWhiteSpaces Whether white space should be compressed
	 * @return true on success
	 * @throws VelroniaException If an exception is generated
	 */
	public boolean scanText(InputStream inputStream, StringBuffer text, boolean compressWhiteSpaces) throws VelroniaException;		

	/**
	 * <p>Method copyStream copies the input stream to the outputStream.</p>
	 * 
	 * @param inputStream An input stream to read from
	 * @param outputStream to which the input stream is copied
	 * @return true on success
	 * @throws VelroniaException If an exception is generated
	 */
	public boolean copyStream(InputStream inputStream, OutputStream outputStream) throws VelroniaException;
	
	/**
	 * <p>Method parseEntries parses the input data and returns a list of 
	 * Strings, one per entry.</p>
	 * 
	 * @param file The data to parse
	 * @return a list of strings, one per entry
	 */
	public List<String> parseEntries(byte[] file); 

	/**
	 * <p>Method readToFile saves content from the inputStream to the destination file.</p>
	 * 
	 * @param inputStream The source stream
	 * @param objectName Name of the object to read
	 * @param destinationFile A file to which the object contents are saved
	 * @return true on success
	 * @throws VelroniaException If an exception is generated
	 */
	public boolean readToFile(final InputStream inputStream, final StringBuffer objectName, final File destinationFile) throws VelroniaException;

}
