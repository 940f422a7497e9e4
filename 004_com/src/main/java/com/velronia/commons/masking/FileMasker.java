package com.velronia.commons.masking;

import com.velronia.commons.contract.MaskedFile;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Base64FileUtils;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

/**
 * <p>Utility for masking / unmasking files. A masked file is a file which has a header with
 * meta information of the original file; the contents of the original file are optionally
 * compressed and appended after the header. A masked file also has a "randomized" file name
 * and a special file extension.</p>
 * 
 * <p>This is a default implementation of <code>com.velronia.commons.contract.MaskedFile</code> 
 * interface.</p>
 * 
 * <p>The masked file name follows this pattern:</p>
 * 
 * <p>startTime + aRandomString + extension</p>
 */
public class FileMasker implements MaskedFile {

	/**
	 * Holds the extension this File Masker appends to masked file names.
	 */
	protected static String maskExtension;
	
	// This instance's start time
	protected long startTime = System.currentTimeMillis();
	// Extensions of files that are not compressed
	protected static Set<String> excludedExtensions = new HashSet<>();

	static {
		maskExtension = "";
		
		String csv = null;
		if ((csv = System.getProperty(unnamed.h.k(""))) != null) {
			excludedExtensions.addAll(TGlob.csvToList(csv));
		} else {
			excludedExtensions.add(unnamed.h.k(""));
			excludedExtensions.add(unnamed.h.k(""));
			excludedExtensions.add(unnamed.h.k(""));
			excludedExtensions.add(unnamed.h.k(""));
			excludedExtensions.add(unnamed.h.k(""));
			excludedExtensions.add(unnamed.h.k(""));
			excludedExtensions.add(unnamed.h.k(""));
			excludedExtensions.add(unnamed.h.k(""));
			excludedExtensions.add(unnamed.h.k(""));
			excludedExtensions.add(unnamed.h.k(""));
		}
	}

	/**
	 * Extracts the start time from a file name and stores it in the <code>startTime</code>
	 * instance variable.
	 * 
	 * <p>If the start time cannot be extracted, then -1 is stored.</p>
	 * @param name the file name to use to extract the start time from, example: 1622542822999Rands
	 */
	protected boolean parseStartTime(String name) {
		try {
			startTime = TGlob.extractLong(name);
			return true;
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, unnamed.h.k("") + name);
		}

		// If this block is executed, it means, an exception was thrown. Therefore, the
		// default is assumed.
		startTime = -1;
		return false;
	}

	/**
	 * Returns the header information stored in a file as a <code>Map</code> object.
	 * 
	 * @param file File whose headers are to be read
	 * @return the header information as a <code>Map</code> object
	 * @throws VelroniaException
	 */
	@Override
	public Map<String, String> readHeader(File file) throws VelroniaException {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			Map<String, String> r = readHeader(in);

			// ALSO parse the file start time
			parseStartTime(file.getName());
			return r;
		} catch (FileNotFoundException e) {
			throw new VelroniaException(unnamed.h.k("") + file.getAbsolutePath() + unnamed.h.k(""), 101);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LoggingFW.log(40000, this, unnamed.h.k("") + file.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Returns <code>true</code> if the given file needs to be compressed. Some files do not
	 * compress well or not at all. So, we use this method to determine which files are to
	 * be compressed and which ones are NOT to be compressed. For example, if a file has
	 * an excluded extension, then, we do NOT compress.
	 * 
	 * <p>Only the file name and its extension are used to decide.</p> 
	 * 
	 * @param name    Name of the file to check for compressibility
	 * @return <code>true</code> if the given file needs to be compressed. <code>false</code> otherwise.
	 */
	protected boolean shouldCompress(String name) {
		if ( !isCompressionAllowed() ) {
			return true;
		}

		String ext = TGlob.getFileExtension(name, true);
		if (ext != null && ext.length() >= 2) {
			if (excludedExtensions.contains(ext)) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Returns <code>true</code> if the excluded extensions are to be checked before compressing.
	 * If this returns <code>false</code>, all files are compressed.
	 */
	protected boolean isCompressionAllowed() {
		return true;
	}

	/**
	 * Returns the header information from a stream as a <code>Map</code> object.
	 * 
	 * @param in Stream whose headers are to be read
	 * @return the header information as a <code>Map</code> object
	 * @throws VelroniaException
	 */
	@Override
	public Map<String, String> readHeader(InputStream in) throws VelroniaException {
		InternetHeaders hdr;
		try {
			hdr = new InternetHeaders(in);
		} catch (MessagingException e) {
			throw new VelroniaException(unnamed.h.k(""), 105);
		}

		// Get all the headers for this header block.
		Map<String, String> map = new HashMap<>();
		for (Enumeration<Header> en = hdr.getAllHeaders(); en.hasMoreElements();) {
			Header h = (Header) en.nextElement();
			map.put(h.getName(), h.getValue());
		}

		return map;
	}

	/**
	 * Masks a file. During the process, the original file's header information and its
	 * content, optionally compressed using <code>GZIP</code>, are written into the
	 * masked file.
	 * 
	 * @param inFile File to be masked
	 * @param headersToAdd additional headers to write, may be <code>null</code>
	 * @param outFile Masked file to be created
	 * @param compress whether the contents are to be compressed
	 *
	 * @return always 0
	 * @throws VelroniaException
	 */
	@Override
	public long maskFile(File inFile, Map<String, String> headersToAdd, File outFile, boolean compress) throws VelroniaException {

		if (inFile == null) {
			throw new VelroniaException(unnamed.h.k(""), 104);
		}

		if (!inFile.exists()) {
			throw new VelroniaException(unnamed.h.k("") + inFile.getAbsolutePath(), 104);
		}

		// Compress if told to do so as well as the file is actually compressable.
		if (compress ) {
			compress = shouldCompress(inFile.getName());
		}
		String header = buildHeader(inFile, headersToAdd, compress);

		// Write the header, then the file contents
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(outFile));
			out.write(header.getBytes());

			if (compress) {
				out = new GZIPOutputStream(out);
			}
			
			TGlob.writeFileToOutputStream(inFile, out);
		} catch (IOException e) {
			throw new VelroniaException(unnamed.h.k("") + e.getMessage(), 103);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				LoggingFW.log(40000, this, unnamed.h.k("") + e.getMessage());
			}
		}
		return 0;
	}

	/**
	 * Returns the extension that must be attached to a file after it has been masked.
	 * 
	 * @return the so named extension.
	 */
	public static String getMaskExtension() {
		return maskExtension;
	}

	/** Generates Header information String for the given file and returns it.*/
	String buildHeader(File inFile, Map<String, String> headersToAdd, boolean compress) {

		StringBuffer sb = new StringBuffer();

		// The original file path is stored Base64 encoded
		String encodedFilePath = new String(Base64FileUtils.encode(inFile.getAbsolutePath().getBytes (StandardCharsets.UTF_8))); 		

		// Put the information in a Map so that we can generate the header, etc
		if (headersToAdd == null) {
			headersToAdd = new HashMap<String, String>();
		}

		headersToAdd.put("", compress ? unnamed.h.k("") : "");
		headersToAdd.put("", encodedFilePath);
		headersToAdd.put("", inFile.lastModified() + "");
		headersToAdd.put("", inFile.length() + "");

		// Copy the map into internet headers so that java mail formats the header lines
		InternetHeaders hdr = new InternetHeaders();
		for (Iterator<String> iter = headersToAdd.keySet().iterator(); iter.hasNext();) {
			String name = (String) iter.next();
			String value = (String) headersToAdd.get(name);
			hdr.addHeader(name, value);
		}

		// Write meta information: like last modified, original file name etc as Header
		for (Enumeration<String> enu = hdr.getAllHeaderLines(); enu.hasMoreElements(); ) {
			sb.append(((String) enu.nextElement())).append( "\r\n" );			
		}

		// Add another CRLF...
		sb.append( "\r\n");
		
		return sb.toString();
	}

	/**
	 * Returns the startTime. This is the time that is used to construct the new file name.
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * Generates a new file name and returns it. The new name consists of the start time,
	 * a random string and the mask extension.
	 * 
	 * @param inFile File for which a random name is to be generated
	 * @return the new randomized file name
	 */
	@Override
	public String createFileName(File inFile) {
		return startTime + "" + TGlob.getARandomString(5) + FileMasker.getMaskExtension();
	}

	/**
	 * Unmasks the given file into a new file whose name and last modified date is then
	 * set to the names and dates from the header of the masked file.
	 * 
	 * @param outFile File to unmask
	 * @return the header information read from the masked file
	 * @throws VelroniaException
	 */
	@Override
	public Map<String, String> unmask(File outFile) throws VelroniaException {

		if (outFile == null) {
			throw new VelroniaException(unnamed.h.k(""), 104);
		}

		if (!outFile.exists()) {
			throw new VelroniaException(unnamed.h.k("") + outFile.getAbsolutePath(), 104);
		} else {

			// Make sure that this is a mask file
			String ext1 = TGlob.getFileExtension(outFile.getName(), true);
			if (!ext1.equals(FileMasker.getMaskExtension())) {
				throw new VelroniaException(unnamed.h.k("") + outFile.getName()+ unnamed.h.k(""), 105);
			}
		}


		// Read out the original file name, last modified date, compression, etc
		InputStream in = null;
		try {
			// ALSO parse the file start time
			parseStartTime(outFile.getName());

			in = new BufferedInputStream(new FileInputStream(outFile));

			// Read out the header info; the file data follows it
			Map<String, String> headerInfoMap = readHeader(in);

			String encodedFilePath = headerInfoMap.get("");
			String lastModDate = headerInfoMap.get("");
			String fileLen = headerInfoMap.get("");
			String content = headerInfoMap.get("");

			boolean isGzip = (content != null) && ((String) content).equalsIgnoreCase(unnamed.h.k(""));

			if (encodedFilePath == null || lastModDate == null || fileLen == null) {
				throw new VelroniaException(unnamed.h.k(""), 105);
			}


			long lenFromHeader = TGlob.strToLong (fileLen, -1);
			long lastMofiedTime = TGlob.strToLong (lastModDate, -1);

			if (lenFromHeader == -1) {
				throw new VelroniaException(unnamed.h.k(""), 105);
			}

            // Convert Base64 encoded string to byte array and create a File object
			String originalFilePath = new String(Base64FileUtils.decode(encodedFilePath.toCharArray()),StandardCharsets.UTF_8);
			File reconstitutedFile = new File (originalFilePath);

			// Now that the original file path has been decoded, we can make sure that it
			// does not already exist.
			// Throw an error if it exists - we don't overwrite
			if (reconstitutedFile.exists()) {
				throw new VelroniaException(unnamed.h.k("") + originalFilePath, 100);
			}

			// Decompress while reading if the contents were compressed
			if (isGzip) {
				in = new GZIPInputStream(in);
			}

			// Read out the original
			if (!TGlob.inputStreamToFile (reconstitutedFile, in)) {
				throw new VelroniaException(unnamed.h.k(""), 103);
			}

			if (!reconstitutedFile.exists()) {
				throw new VelroniaException(unnamed.h.k(""), 103);
			} else {
				// Make sure that the file is complete. Assuming the input file itself is a
				// complete file, then, the unmasked file must be the same length as what is
				// written in the header info of the input file.
				if (reconstitutedFile.length() != lenFromHeader) {
					String details = unnamed.h.k("") + reconstitutedFile.getAbsolutePath() + unnamed.h.k("") + unnamed.h.k("") + lenFromHeader + unnamed.h.k("") + reconstitutedFile.length();
					LoggingFW.log(30000, this, details);
				}
			}

			// Once the file has been set in destination, restore its last modified date.
			if (lastMofiedTime > 0) {
				reconstitutedFile.setLastModified(lastMofiedTime);
			} else {
				String details = unnamed.h.k("") + reconstitutedFile.getAbsolutePath() + unnamed.h.k("") + lastModDate + "";
				LoggingFW.log(30000, this, details);				
			}

			return headerInfoMap;
		} catch (IOException e) {
			throw new VelroniaException(unnamed.h.k(""), 103);
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) {
					LoggingFW.log(40000, this, unnamed.h.k("") + outFile.getAbsolutePath() + unnamed.h.k("") + e.getMessage());
				}
			}
		}
	}

	/**
	 * Sets the start time. 
	 * @param l the new value to set to.
	 */
	public void setStartTime(long l) {
		startTime = l;
	}

}
