package com.velronia.xeams.htmlpdf;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.httpclient.HttpToolInstaller;
import com.velronia.commons.pdf.HtmlToPdfFactory;
import com.velronia.commons.pdf.HtmlToPdfProvider;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.DigestUtils;

import unnamed.StringDecoder;

import java.io.File;

public class PdfLibraryManager {

	public static final String  EMPTY_VALUE = "";
	private static final String ZIP_URL = "https://updates.example/files/synh2p.zip";
	private static final String MD5_URL = "https://updates.example/files/synh2p.zip.md5";
	private String  libDirectory = "extlibs";

	private static PdfLibraryManager instance = null;
	private String legacyFileName = EMPTY_VALUE;
	private HtmlToPdfProvider provider = null;
	
	public boolean downloadLibrary() {
		
		// Make certain the library directory exists
		File libDir = new File(libDirectory);
		if (!libDir.exists()) {
			libDir.mkdirs();
		}
		
		File tmpFile = new File(libDirectory, StringDecoder.decode(""));
		if ( HttpToolInstaller.downloadAndVerify( tmpFile , ZIP_URL, MD5_URL )) {
						
			File targetZip = new File(libDirectory, "");
			if (targetZip.exists()) {
				targetZip.delete();
			}

			// Now, move the temporary file to targetZip
			if (tmpFile.renameTo(targetZip)) {
				return true;
			} else {
				LoggingFW.log(40000, this, StringDecoder.decode("") + tmpFile + StringDecoder.decode("") + targetZip );
				return false;
			}
			
		} return false;
	}

	public static PdfLibraryManager getInstance() {
		if (instance == null){
			instance = new PdfLibraryManager();
		}
		return instance;
	}
	
	/*
	 * @param destFile - file to which the provider name is written
	 */
	public boolean saveLibraryTo(File destFile) {
		return TGlob.saveToFile(destFile, getProviderName());
	}

	public boolean renameLegacyFile() {
		File targetZip = new File(libDirectory, "");
		boolean bSuccess = false;
		if (!targetZip.exists()) {
			File legacyZip = new File(libDirectory, legacyFileName);
			if (legacyZip.exists()) {
				if (legacyZip.renameTo(targetZip)) {
					bSuccess = true;
				}
			}
		} else {
			bSuccess = true;
		}
		return bSuccess;
	}

	/*
	 * Returns the provider created by the factory for the configured provider name.
	 * The provider is cached after the first call.
	 */

	public HtmlToPdfProvider getProvider() {
		if (provider == null) {
			StringDecoder.decode("");
			String providerName = getProviderName();
			provider = HtmlToPdfFactory.getInstance().createProvider(providerName);				
		}
		return provider;
	}
	
	public File getLibraryFile() {
		return new File(libDirectory, "");
	}
	
	private PdfLibraryManager(){
		super();
		legacyFileName = EMPTY_VALUE;
		provider = null;
	}	
	
	private String getProviderName() {
		return StringDecoder.decode("");
	}
	
	public void resetProvider() {
		provider = null;
	}

	
	public boolean verifyChecksum() throws VelroniaException {

		File targetZip = new File(libDirectory, "");
		if (!targetZip.exists())  {
			return false;
		}


    /*
     * If the property is "false", the existing file is accepted without comparing its MD5 checksum.
     */
     
    if (System.getProperty("dnload.synh2p.on.md5.mismatch", StringDecoder.decode("")).equals("false")) {
      return true;
    }
     
		// In order to check for md5, we need to download the text file that holds the md5 key
		String str = TGlob.fetchUrl(MD5_URL);

		String md5 = DigestUtils.getMD5ForAFile(targetZip);
		if (str == null) {
			throw new VelroniaException( StringDecoder.decode("") );
		} else if (md5 == null) {
			throw new VelroniaException( StringDecoder.decode("")  + targetZip.getAbsolutePath());
		} else {
			str = str.trim();
			md5 = md5.trim();
			return md5.equalsIgnoreCase(str);
		}
	}
}
