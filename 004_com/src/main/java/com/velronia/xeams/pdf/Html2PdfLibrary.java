/*
 * Manages an external HTML-to-PDF library kept in the extlibs directory. It downloads the library
 * zip with a checksum URL and moves a file with a former name to the current name. It compares the
 * file's hash with the text fetched from the checksum URL. It also creates a conversion provider
 * through the factory on first use. One shared instance holds the cached provider, and
 * resetProvider clears it so the next getProvider call builds a fresh one.
 */
package com.velronia.xeams.pdf;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.httpclient.HttpToolInstaller;
import com.velronia.commons.pdf.HtmlToPdfFactory;
import com.velronia.commons.pdf.HtmlToPdfProvider;
import com.velronia.commons.util.Hashes;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

import java.io.File;

public class Html2PdfLibrary {

	// Singleton pattern 
	private static Html2PdfLibrary instance=null;

	private static final String ZIP_URL = 
			"https://downloads.example/files/synh2p.zip";  //$NON-NLS-1$
	private static final String MD5_URL = 
			"https://downloads.example/files/synh2p.zip.md5"; //$NON-NLS-1$
	
	// Former name of the library file; renameLegacyFile moves it to the current name
	private String legacyFileName = ""; //$NON-NLS-1$

	// extlibs - External libraries
	private String libraryDir = "extlibs";
	
	private HtmlToPdfProvider provider;

	/**
	 * Creates the shared instance on the first call and returns that same object on later calls.
	 */
	public static Html2PdfLibrary getInstance() {
		if (instance==null) {
			instance = new Html2PdfLibrary();
		}
	
		return instance;
	}
	
	private Html2PdfLibrary() {
		provider=null;
	}
	
	public File getLibraryFile() {
		return new File(libraryDir, ""); //$NON-NLS-1$
	}

	/**
	 * Downloads into a temporary file in the library directory, deletes any existing target, then
	 * renames the temporary file onto it. Returns false if the download step fails or the rename
	 * fails; a failed rename is also logged.
	 */
	public boolean downloadLibrary() {
		File externalDir = new File(libraryDir);
		if (!externalDir.exists()) {
			// The directory must exist before the download writes the temporary file into it.
			externalDir.mkdirs();
		}
		
		File tempFile = new File(libraryDir, StringDecoder.decode("")); //$NON-NLS-1$
		
		boolean downloadOk = HttpToolInstaller.downloadAndVerify(tempFile, ZIP_URL, MD5_URL);
		if (downloadOk) {
			File targetFile = new File(libraryDir, ""); //$NON-NLS-1$
			if (targetFile.exists()) {
				// File.renameTo can fail when the destination already exists on some platforms, so
				// the old target is removed first.
				targetFile.delete();
			}
			
			boolean rename = tempFile.renameTo(targetFile);
			
			if (!rename) {
				LoggingFW.log(40000, this, 
						new StringBuilder(StringDecoder.decode("")).append(tempFile).append(StringDecoder.decode("")).append(targetFile).toString()); //$NON-NLS-1$ //$NON-NLS-2$
				return false;
			}
			
			return true;
		}

		return false;
	}
	
	/**
	 * Returns true at once if the current file exists. Otherwise it renames the legacy file and
	 * returns the rename result. It returns false when neither file exists.
	 */
	public boolean renameLegacyFile() {
		File newFile = new File(libraryDir, ""); //$NON-NLS-1$
		if (!newFile.exists()) {
			File oldFile = new File(libraryDir, legacyFileName);
			if (oldFile.exists()) {
				boolean success = oldFile.renameTo(newFile);
				return success;
			}
			
			return false;
		}
		
		return true;
	}

	/**
	 * Built once through the factory and cached until resetProvider sets it back to null.
	 */
	public HtmlToPdfProvider getProvider() {
		if (provider==null) {
			String methodName = StringDecoder.decode(""); //$NON-NLS-1$
			String providerName = getProviderName();
			provider = HtmlToPdfFactory.getInstance().createProvider(providerName);
		}

		return provider;
	}
	
	public void resetProvider() {
		provider=null;
	}


	/**
	 * Compares the hash of the downloaded library with the published checksum.
	 * Throws if either of them cannot be obtained.
	 */
	public boolean verifyChecksum() throws VelroniaException {
		File zipFile = new File(libraryDir, ""); //$NON-NLS-1$

		if (!zipFile.exists()) {
			return false;
		}

		// If this system property is exactly "false", the comparison is skipped and a match is
		// reported. Any other value, or the decoded default, goes on to compare.
		String flag = System.getProperty("dnload.synh2p.on.md5.mismatch", StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
		if (flag.equals("false")) { //$NON-NLS-1$
			return true;
		}

		// Both values are obtained before either is checked. If both are missing, the checksum
		// error is the one thrown.
		String md5 = TGlob.fetchUrl(MD5_URL);

		String hash = Hashes.hashFile(zipFile);
		
		if (md5==null) {
			throw new VelroniaException(StringDecoder.decode("")); //$NON-NLS-1$
		}

		if (hash==null) {
			throw new VelroniaException(new StringBuilder(StringDecoder.decode("")).append(zipFile.getAbsolutePath()).toString()); //$NON-NLS-1$
		}

		// Trimming and ignoring case let "ABC\n" from the checksum text match a hash of "abc".
		return hash.trim().equalsIgnoreCase( md5.trim() );
	}

	/**
	 * Returns whatever saveToFile reports for writing the provider name to the given file.
	 */
	public boolean saveProviderTo(File file) {
		String providerName = getProviderName();
		return TGlob.saveToFile(file, providerName);
	}

	public static final String EMPTY = "";

	private String getProviderName() {
		return StringDecoder.decode(EMPTY);  //$NON-NLS-1$
	}
}
