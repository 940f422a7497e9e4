package com.velronia.commons.datastream;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.callback.CompressedFileStore;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.Base64Codec;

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

public class FileHeaderHandler implements CompressedFileStore {

	protected long timestamp = System.currentTimeMillis();

	// Tag this onto the main archived file.
	protected static String fileTag = "";

	/**
	 * List of file names that should not be compressed
	 */
	protected static Set<String> excludedNames = new HashSet<String>();
	static {

		// Excluded names may be supplied through a system property.
		String excludeTheseNamesList = System.getProperty(unnamed.I.d(""));

		if (excludeTheseNamesList != null) {
			excludedNames.addAll(CommonUtil.tokenize(excludeTheseNamesList));
		} else {

			// Default excluded names
			excludedNames.add(unnamed.I.d(""));
			excludedNames.add(unnamed.I.d(""));
			excludedNames.add(unnamed.I.d(""));
			excludedNames.add(unnamed.I.d(""));
			excludedNames.add(unnamed.I.d(""));
			excludedNames.add(unnamed.I.d(""));
			excludedNames.add(unnamed.I.d(""));
			excludedNames.add(unnamed.I.d(""));
			excludedNames.add(unnamed.I.d(""));
			excludedNames.add(unnamed.I.d(""));
		}
	}


	/**
	 * Returns the timestamp in milli-seconds held by this object. It is set when the object is created and
	 * updated whenever the name of an archived file is parsed.
	 */
	public long getTimestamp() {
		return this.timestamp;
	}

	public void setTimestamp(long value) {
		this.timestamp = value;
	}

	/**
	 * Override if you wish to use a custom compression logic. Default behavior depends on statically configured excluded names
	 * @param fileName Name of the file
	 */
	protected boolean isCompressible(String fileName) {
		if (!shouldCompress()) {
			return true;
		}
		
		String extension = FileUtil.getExtension(fileName, true);
		if (extension == null || extension.length()<2) {
			return true;
		}

		return !excludedNames.contains(extension);
	}

	/**
	 * Returns the tag used as the extension of archived file names.
	 */
	public static String getFileTag() {
		return fileTag;
	}

	/**
	 * Parses the timestamp embedded in the archive file name.
	 */
	protected boolean parseTimestamp(String fileName) {
		try {
			this.timestamp = FileUtils.extractTimestamp(fileName);
			return true;
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, unnamed.I.d("") + fileName);
			this.timestamp = -1;
			return false;
		}
	}

	/**
	 * Returns the headers of the specified File and restores the original file from it. The headers might contain path of
	 * the original file before it got compressed.
	 * @param f File of which to get the headers.
	 */
	@Override
	public Map<String, String> readHeaders(File f) throws VelroniaException {
		if (f==null) {
			throw new VelroniaException(unnamed.I.d(""), 104);
		}

		if (!f.exists()) {
			throw new VelroniaException(unnamed.I.d("") + f.getAbsolutePath(), 104);
		}

		if (!FileUtil.getExtension(f.getName(), true).equals(fileTag)) {
			throw new VelroniaException(unnamed.I.d("") + f.getName()+unnamed.I.d(""), 105);
		}


		InputStream is = null;
		try {              
			parseTimestamp(f.getName());
			is = new BufferedInputStream(new FileInputStream(f));

			Map<String, String> headers = readMetadataStream(is);

			// Get headers
			String strOldPath = headers.get("");
			String strLastModified = headers.get("");
			String strFileSize = headers.get("");
			boolean isCompressed = headers.get("") != null && headers.get("").equalsIgnoreCase(unnamed.I.d(""));
			if (strOldPath == null || strLastModified == null || strFileSize == null) {
				throw new VelroniaException(unnamed.I.d(""), 105);
			}

			long fileSize = CommonUtil.parseLongOr(strFileSize, -1);
			long lastModified = CommonUtil.parseLongOr(strLastModified, -1);
			if (fileSize==-1) {
				throw new VelroniaException(unnamed.I.d(""), 105);
			}


			String path = (new String(Base64Codec.decode(strOldPath.toCharArray()), StandardCharsets.UTF_8));
			File dstFile = new File(path);
			if (dstFile.exists()) {
				throw new VelroniaException(unnamed.I.d("") + path, 100);
			}

			//Read compressed file & unarchive it
			if (isCompressed) {
				is = new GZIPInputStream(is);
			}

			if (!FileUtils.copyFromStream(dstFile, is)) {
				throw new VelroniaException(unnamed.I.d(""), 103);
			}

			// File built successfully
			if (!dstFile.exists()) {
				throw new VelroniaException(unnamed.I.d(""), 103);
			}

			// Size verification. See if truncated
			if (dstFile.length()!=fileSize) {
				LoggingFW.log(30000, this, unnamed.I.d("") + dstFile.getAbsolutePath() + unnamed.I.d("") + 
						unnamed.I.d("") + fileSize + unnamed.I.d("") + dstFile.length());
			}

			// Set file's last modified time to original's
			if (lastModified>0) {
				dstFile.setLastModified(lastModified);
			} else {
				LoggingFW.log(30000, this, unnamed.I.d("") + dstFile.getAbsolutePath() + unnamed.I.d("") + strLastModified + unnamed.I.d(""));				
			}

			return headers;

		} catch (IOException e) {
			throw new VelroniaException(unnamed.I.d(""), 103);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LoggingFW.log(40000, this, unnamed.I.d("") + f.getAbsolutePath() + unnamed.I.d("") + e.getMessage());
				}
			}
		}
	}


	/**
	 * Writes the header followed by the content of the specified file to the indicated zipFile. If 'isCompressible' is set
	 * to <code>false</code>, or the file name is excluded, the content is not compressed.
	 * @param sFile File to archive
	 * @param headers Header to attach
	 * @param zipFile File where the compressed data would go
	 * @param isCompressible Whether the data should be compressed
	 */
	@Override
	public long compressFile(File sFile, Map<String, String> headers, File zipFile, boolean isCompressible) throws VelroniaException {
		if (sFile==null) {
			throw new VelroniaException(unnamed.I.d(""), 104);
		}

		if (!sFile.exists()) {
			throw new VelroniaException(unnamed.I.d("") + sFile.getAbsolutePath(), 104);
		}

		isCompressible = isCompressible && isCompressible(sFile.getName());

		String strHeader = buildHeader(sFile, headers, isCompressible);

		OutputStream os = null;
		try { 
			os = new BufferedOutputStream(new FileOutputStream(zipFile));

			//Writing headers
			os.write(strHeader.getBytes());

			if (isCompressible) {
				os = new GZIPOutputStream(os);
			}
			CommonUtil.copyToStream(sFile, os);

		} catch (IOException e) {
			throw new VelroniaException(unnamed.I.d("") + e.getMessage(), 103);
		} finally {
			try {if (os!= null) os.close(); } catch (IOException e) {LoggingFW.log(40000, this, unnamed.I.d("") + e.getMessage());}
		}

		return 0;
	}



	/**
	 * Returns flag indicating whether the excluded names are checked before compressing. This implementation always
	 * returns <code>true</code>.
	 */
	protected boolean shouldCompress() {
		return true;
	}

	/**
	 * Reads Meta information from an archived file when supplied as an <code>InputStream</code>. Meta data typically comprises
	 * of; original absolute file including name, it last modified time etc.
	 * @param is Input source stream of the data.
	 */
	@Override
	public Map<String, String> readMetadataStream(InputStream is) throws VelroniaException {
		try {
			InternetHeaders headers = new InternetHeaders(is);
			Map<String, String> nameValue = new HashMap<String, String>();
			Enumeration eh = headers.getAllHeaders();
			while (eh.hasMoreElements()) {
				Header curHeader = (Header)eh.nextElement();
				nameValue.put(curHeader.getName(), curHeader.getValue());
			} 
			return nameValue;
		} catch (MessagingException e) {
			throw new VelroniaException(unnamed.I.d(""), 105);
		}
	}

	@Override
	public String getCompressedPath(File f) {
		return timestamp + "" + CommonUtil.randomAlphanumeric(5) + fileTag;
	}

	/**
	 * Reads the headers of the specified archive file and parses the timestamp from its name.
	 */
	@Override
	public Map<String, String> readMetadata(File f) throws VelroniaException {
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(f));
			Map<String, String> map = readMetadataStream(is);
			parseTimestamp(f.getName());
			return map;
		} catch (FileNotFoundException e) {
			throw new VelroniaException(unnamed.I.d("") + f.getAbsolutePath() + unnamed.I.d(""), 101);
		} finally {
			if (is != null) {
				try {is.close();} catch (IOException e) {
					LoggingFW.log(40000, this, unnamed.I.d("") + f.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Composes header for the specified file that contains ORIGINAL path and last modified time of the file.
	 * @param srcFile
	 * @param headers Any additional headers map
	 * @param isCompress Flag indicating whether to add an extra header to indicate that the file is compressed
	 */
	String buildHeader(File srcFile, Map<String, String> headers, boolean isCompress) {
		StringBuffer sb = new StringBuffer();

		String path = new String(Base64Codec.encode(
				srcFile.getAbsolutePath().getBytes(StandardCharsets.UTF_8)));

		if (headers==null) {
			headers = new HashMap<String, String>();
		}

		headers.put("", isCompress ? unnamed.I.d("") : "");
		headers.put("", path);
		headers.put("", srcFile.lastModified()+"");
		headers.put("", srcFile.length()+"");

		InternetHeaders ihs = new InternetHeaders();
		for (Iterator ir = headers.keySet().iterator(); ir.hasNext(); ) {
			String curKey = (String) ir.next();
			String curValue = headers.get(curKey);
			ihs.addHeader(curKey, curValue);
		}

		// Keys and values within the headers are separated by ':'
		// And, Key pairs are separated by "\r\n"
		for (Enumeration eh = ihs.getAllHeaderLines(); eh.hasMoreElements(); ) {
			String str = (String)eh.nextElement();
			// Be careful of what goes into the String value for each key!! It may screw up all metadata
			// interpretations
			sb.append(str).append("\r\n");
		}

		// Add an extra new line to separate headers out
		sb.append("\r\n");

		return sb.toString();
	}
}
