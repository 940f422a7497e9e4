/*
 * Stores a file as a block of text headers, then a blank line, then the file's bytes, which are
 * gzip-compressed unless the extension is on a static ignore list, and later restores such a file
 * to its recorded path. writeEntry builds the headers through buildHeaders and streams the content
 * after them. readHeaders checks the archive's suffix, parses the headers through readStream, then
 * continues on the same stream to write the content to the decoded path and restore its size check
 * and modification time. readMetadata only parses the headers. Each instance keeps a timestamp,
 * loaded from an archive file name or set directly, that computeName uses to build new archive
 * names.
 */
package com.velronia.core.archive;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.task.CacheMetadata;
import com.velronia.util.Base64Files;
import com.velronia.util.FileUtils;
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

import unnamed.StringDecoder;

/**
 * This class implements the {@link CacheMetadata} interface for archiving. An archived file starts with
 * a block of headers, one per line, followed by an empty line and the content of the archived file.
 *
 * The headers hold the path of the archived file in BASE64 format, the date/time when it was last
 * modified, its size in bytes and whether the content is compressed (gzip) or not.
 */

public class ArchiveMetadata implements CacheMetadata {
	/**
	 * Static and filled once by the static block, so every instance shares one ignore list;
	 * shouldCompress checks it for an exact, case-sensitive match.
	 */
	protected static Set<String> ignoredExtensions = new HashSet<String>();
	
	/**
	 * Defaults to creation time until loadTimestamp or setTimestamp replaces it; computeName puts
	 * it at the front of new archive names.
	 */
	protected long timestamp = System.currentTimeMillis();

	/**
	 * Static suffix that computeName appends to new names and readHeaders requires as the
	 * extension of an archive, so the two stay in step.
	 */
	protected static String totalBytes = "";

	
	static {
		String sExtens;
		// A set system property replaces the built-in defaults entirely, split into entries by
		// FileUtils.splitList; otherwise the fixed defaults are added.
		if ((sExtens=System.getProperty(StringDecoder.decode("")))!=null) {
			ignoredExtensions.addAll(FileUtils.splitList(sExtens));
		} else {
			ignoredExtensions.add(StringDecoder.decode("")); 
			ignoredExtensions.add(StringDecoder.decode("")); 
			ignoredExtensions.add(StringDecoder.decode("")); 
			ignoredExtensions.add(StringDecoder.decode("")); 
			ignoredExtensions.add(StringDecoder.decode("")); 
			ignoredExtensions.add(StringDecoder.decode("")); 
			ignoredExtensions.add(StringDecoder.decode("")); 
			ignoredExtensions.add(StringDecoder.decode("")); 
			ignoredExtensions.add(StringDecoder.decode("")); 
			ignoredExtensions.add(StringDecoder.decode("")); 
		}
	}
	
	/**
	 * Subclasses can return false here, which makes shouldCompress return true for every name
	 * without consulting the ignore list.
	 */
	protected boolean isCompressionEnabled() {
		return true;
	}
	/**
	 * Recreates the timestamp from the given file name.
	 */
	protected boolean loadTimestamp(String sFileName) {
		try {
			// The timestamp is parsed from the file name; on failure it becomes -1 and false is
			// returned, but readHeaders and readMetadata carry on either way.
			timestamp = FileUtils.parseTimestamp(sFileName);
			return true;
		} catch (ErrorCodeException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+sFileName);
			timestamp = -1;
			return false;
		}
	}
	/**
	 * Write a file into Archive file
	 */
	@Override
	public long writeEntry(File fileSource, Map<String, String>headers, File fileArchive,  boolean bCompress) throws ErrorCodeException {
		String sHeader;
		
		// Both a null source and a missing source fail with code 104 before any output file is
		// opened.
		if (fileSource==null) {
			throw new ErrorCodeException(StringDecoder.decode(""),  104);
		}
		
		if (!fileSource.exists()) {
			throw new ErrorCodeException(StringDecoder.decode("")+fileSource.getAbsolutePath(),  104);
		}
		
		//Check if file extension is on an ignore list
		if (bCompress && !shouldCompress(fileSource.getName())) {
			// Compression is only ever switched off here, never on, and the final flag is what
			// buildHeaders records, so the reader learns whether to unzip.
			bCompress = false;
		}
		
		
		sHeader = buildHeaders(fileSource, headers, bCompress);
		
		OutputStream output = null;
		try {
			output = new BufferedOutputStream( new FileOutputStream(fileArchive)) ;
			// Headers are written uncompressed before the gzip wrapper is added, so only the
			// content is compressed and a reader can parse the headers as plain text.
			output.write( sHeader.getBytes() ) ;
			if (bCompress) {
				output = new GZIPOutputStream(output);
			}
			FileUtils.copyToStream(fileSource, output);
		} catch (IOException e) {
			throw new ErrorCodeException(StringDecoder.decode("")+e.getMessage(),  103);
		} finally {
			try {
				if (output!=null) {
					// Closing the outermost stream finishes the gzip trailer when compressing and
					// also closes the underlying file stream.
					output.close();
				}
			} catch (IOException e){
				LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage()); 
			}
		}
		return 0;
	}
	public static String getTotalBytes() {
		return totalBytes;
	}
	/**
	 * Read the headers from the archive
	 */
	@Override
	public Map<String, String> readHeaders(File fileArchive) throws ErrorCodeException {
		Map<String, String>props;
		String sFullPath;
		String sSize;
		String sLastModified;
		File fileTarget;
		InputStream input = null;
		boolean bCompressed;
		
		if (fileArchive==null) {
			throw new ErrorCodeException(StringDecoder.decode(""),  104);
		}
		
		if (!fileArchive.exists()) {
			throw new ErrorCodeException(StringDecoder.decode("")+fileArchive.getAbsolutePath(),  104);
		}
		
		// Make sure the file was stored by this archive utility
		if (!FileUtils.getExtension(fileArchive.getName(), true).equals(totalBytes)) {
			throw new ErrorCodeException(StringDecoder.decode("")+fileArchive.getName()+
					StringDecoder.decode(""), 105);
		}
		
		try {
			// The archive's own name supplies this instance's timestamp; a name that cannot be
			// parsed is only logged and leaves the timestamp at -1.
			loadTimestamp(fileArchive.getName());
			input = new BufferedInputStream( new FileInputStream(fileArchive)) ;

			// readStream consumes the header block from this stream, and the same stream is then
			// read for the content.
			props = readStream(input);
			
			sFullPath = props.get("");
			sLastModified = props.get("");
			sSize = props.get("");
			// A missing compression header means uncompressed; a present one is compared
			// case-insensitively.
			bCompressed = (props.get("")==null) ? (false) : 
				 				 ((props.get("")).equalsIgnoreCase(StringDecoder.decode("")));
			
			// Path, modification time and size are all required (code 105), and the size must
			// parse; an unparsable modification time only produces a warning further down.
			if (sFullPath==null || sLastModified==null || sSize==null) {
				throw new ErrorCodeException(StringDecoder.decode(""), 105);
			}
			
			long lSize = FileUtils.parseLong(sSize, -1);
			long lLastModified = FileUtils.parseLong(sLastModified, -1);
			if (lSize==-1) {
				throw new ErrorCodeException(StringDecoder.decode(""), 105);
			}
			
			// Reverses buildHeaders: Base64 text to bytes, then bytes to a UTF-8 path string.
			String sContent = new String(Base64Files.decodeBase64(sFullPath.toCharArray()), StandardCharsets.UTF_8);
			fileTarget = new File(sContent);
			
			// An existing target is never overwritten; the method fails with code 100 before any
			// content is read.
			if (fileTarget.exists()) {
				throw new ErrorCodeException(StringDecoder.decode("")+sContent, 100);
			}
			
			if (bCompressed) {
				// The gzip wrapper is added only after the headers were consumed, so decompression
				// starts at the first content byte.
				input = new GZIPInputStream(input);
			}
			
			boolean bWritten = FileUtils.writeToFile(fileTarget, input);
			
			if (!bWritten) {
				throw new ErrorCodeException(StringDecoder.decode(""), 103);
			}
			
			if (!fileTarget.exists()) {
				throw new ErrorCodeException(StringDecoder.decode(""), 103);
			}
			
			// A length that differs from the recorded size is logged as a warning only; the
			// written file is kept.
			if (fileTarget.length()!= lSize) {
				LoggingFW.log(30000, this, 
						StringDecoder.decode("")+fileTarget.getAbsolutePath()+
						StringDecoder.decode("")+StringDecoder.decode("")+
						lSize+StringDecoder.decode("")+fileTarget.length());
			}
			
			// A value of -1 (parse failure) or 0 leaves the file's modification time as the write
			// left it.
			if (lLastModified>0) {
				fileTarget.setLastModified(lLastModified);
			} else {
				LoggingFW.log(30000, this, 
						StringDecoder.decode("")+fileTarget.getAbsolutePath()+
						StringDecoder.decode("")+sLastModified+StringDecoder.decode(""));
			}

		} catch (IOException e) {
			throw new ErrorCodeException(StringDecoder.decode(""), 103);
		} finally {
			try {
				if (input!=null) {
					input.close();
				}
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("")
						+fileArchive.getAbsolutePath()+StringDecoder.decode("")+e.getMessage());
			}
		}
		return props;
	}
	/**
	 * Retrieve the timestamp
	 */
	public long getTimestamp() {
		return this.timestamp;
	}
	/**
	 * Constructs an array of headers in long string
	 */
	String buildHeaders(File file, Map<String, String> headers, boolean bCompress) {
		StringBuffer sbData;
		sbData = new StringBuffer();
		String sFullPath=null;
		// Encoding the absolute path as UTF-8 then Base64 lets any path fit on one header line.
		sFullPath = new String(Base64Files.encodeBase64(file.getAbsolutePath().getBytes( StandardCharsets.UTF_8 )));
		
		// A caller's non-null map is filled in place, so it holds the added entries after this
		// returns.
		if (headers==null) {
			headers = new HashMap<>();
		}
		
		// Standard entries are put after the caller's, so they replace any caller values under the
		// same keys.
		headers.put("", 
				 (bCompress) ? StringDecoder.decode("") : "");
		headers.put("", sFullPath);
		headers.put("", file.lastModified()+"");
		headers.put("", file.length()+"");
		
		InternetHeaders h = new InternetHeaders();
		// Header order follows the map's iteration order, which readStream does not depend on
		// because it reads into a map.
		for (Iterator<String> iter = headers.keySet().iterator(); iter.hasNext(); ) {
			String key=iter.next(), val=headers.get(key);
			h.addHeader(key, val);
		}
		for (Enumeration<String> iter = h.getAllHeaderLines(); iter.hasMoreElements(); ) {
			String newLine = iter.nextElement();
			sbData.append(newLine).append("\r\n") ;
		}
		// The extra CRLF gives the blank line that ends the header block for InternetHeaders.
		sbData.append("\r\n");
		return sbData.toString();
	}
	/**
	 * Returns false when the extension of the file is on the ignore list.
	 */
	protected boolean shouldCompress(String sFileName) {
		String sExt;
		
		if (!isCompressionEnabled()) {
			return true;
		}
		
		sExt = FileUtils.getExtension(sFileName, true);
	
		// For example where there is no extension
		if (sExt==null || sExt.length()<2) {
			// A null or one-character extension counts as none, so the file is compressed.
			return true;
		}
		
		if (ignoredExtensions.contains(sExt)) {
			return false;
		}
		
		return true;
	}
	/**
	 * Given an entry (file name), return the appropriate headers. This simply scans the file and load the headers. No
	 * real processing is done to the file. 
	 */
	@Override
	public Map<String, String> readMetadata(File fileName) throws ErrorCodeException {
		Map<String, String>props;
		InputStream input = null;
		try {
			// Only the header block is parsed; the content after it is neither read nor checked.
			input = new BufferedInputStream( new FileInputStream(fileName)) ;
			props = readStream(input);
			// Load the timestamp
			loadTimestamp(fileName.getName());
		} catch (FileNotFoundException e) {
			// A missing file becomes code 101, while a malformed header block surfaces as code 105
			// from readStream.
			throw new ErrorCodeException(StringDecoder.decode("")+fileName.getAbsolutePath()+StringDecoder.decode(""), 101);
		} finally {
			try {
				if (input!=null) {
					input.close();
				}
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("")+fileName.getAbsolutePath());
			}
		}
		return props;
	}
	/**
	 * computes the archive file name
	 */
	@Override
	public String computeName( File fileZip) {
		// For example, timestamp 1234 gives "1234" followed by five random characters and the
		// suffix.
		return timestamp+""+FileUtils.randomString(5)+totalBytes;
	}
	
	/**
	 * Sets the timestamp.
	 */
	public void setTimestamp(long lTimestamp) {
		this.timestamp = lTimestamp;
	}
	/**
	 * Read the headers of an archive file from an InputStream
	 */
	@Override
	public Map<String, String> readStream( InputStream is) throws ErrorCodeException  {
		InternetHeaders responseHeaders;
		try {
			// InternetHeaders reads lines up to the blank line; a parse error becomes code 105.
			responseHeaders = new InternetHeaders(is);
			Map<String, String> mapReturn = new HashMap<String,String>();
			Enumeration<?> allHeaders = responseHeaders.getAllHeaders();
			while (allHeaders.hasMoreElements()) {
				Header element = (Header) allHeaders.nextElement();
				// If a header name repeats, the later value replaces the earlier one in the map.
				mapReturn.put(element.getName(), element.getValue());
			}
			return mapReturn;
	    } catch (MessagingException e) {
		  throw new ErrorCodeException(StringDecoder.decode(""), 105);
	    }
	}
}
