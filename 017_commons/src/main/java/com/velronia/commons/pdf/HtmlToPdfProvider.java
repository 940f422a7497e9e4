package com.velronia.commons.pdf;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * HtmlToPdfFactory loads implementations by class name, so they need a public no-argument
 * constructor. Instances coming from the factory have already passed initialize. The convert
 * methods return a boolean result and declare VelroniaException for failures.
 */
public interface HtmlToPdfProvider {

	/**
	 * Converts HTML input to a PDF file.
	 */
	public boolean convertToPdf (File baseFolder, InputStream htmlInputStream,
			List<File> filesForBookmarks, String pdfOutputFullFilePath)
			throws VelroniaException;

	/**
	 * Converts HTML input and writes the result into htmlResult.
	 */
	public boolean convertToHtml (InputStream htmlInputStream,
			StringBuffer htmlResult, File baseFolder)
			throws VelroniaException;

	/**
	 * Converts HTML input to plain text and writes it into result.
	 */
	public boolean convertToText (InputStream htmlInputStream,
			StringBuffer result, boolean keepTabularDataAlignment)
			throws VelroniaException;
	
	/**
	 * Converts HTML input to an MS Word document written to result.
	 */
	public boolean convertToMsWord (InputStream htmlInputStream,
			OutputStream result)
			throws VelroniaException;

	/**
	 * Initializes the provider with the given license data.
	 */
	public void initialize(InputStream licenseFile) throws VelroniaException;
	
	/**
	 * Extracts JavaScript text from the binary data provided. Currently algorithms
	 * extracts JavaScripts identified in <script> tags. 
	 * 
	 * @param jsSourceCode
	 * @return
	 */
	public List<String> extractJavaScripts (byte [] jsSourceCode);
	
	/**
	 * Eliminates non-URL text. For example if the input includes 
	 * 					Example<a href="http://www.example.com/">Example link</a>
	 * The only thing returned will be:
	 * 					http://www.example.com/ 
	 * 
	 * @param sourceCode
	 * @return
	 */
	public List<String> extractUrls (byte [] sourceCode);

}
