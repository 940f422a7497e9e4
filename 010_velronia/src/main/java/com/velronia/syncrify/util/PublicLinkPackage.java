/*
 * Holds the settings of a public link package: recipient, password, flags, server URL, file list
 * and expiry days. It moves them between memory and a config file. The File constructor fills the
 * fields from a package config through loadFromFile. saveConfig writes them back, without
 * expiryDays, to a temporary file. buildFileBeans and listSiblingFiles work relative to the
 * directory of packageFile, so they only do useful work on instances made with that constructor.
 * buildUrl joins the server URL with a path that depends on the link direction.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.config.ConfigBuilder;
import com.velronia.commons.util.config.ConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.bean.PublicLinkFileBean;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class PublicLinkPackage {
	private static final String SERVER_URL_KEY = "ServerUrl";
	private static final String DIRECTION_RECEIVE_KEY = "DirectionReceive";
	private static final String ONE_FILE_KEY = "OneFile";
	private static final String PASSWORD_KEY = "Password";
	private static final String RECIPIENT_NAME_KEY = "RecipientName";
	private static final String RECIPIENT_EMAIL_KEY = "RecipientEmail";
	private static final String PACKAGE_HOLDER_KEY = "PackageHolder";
	private static final String UPLOAD_TO_HOME_DIR_KEY = "UploadToHomeDir";
	private static final String SEND_EMAIL_KEY = "SendEmail";
	private static final String FILES_KEY = "Files";
	
	private File packageFile;
	private String recipientName;
	private String recipientEmail;
	/**
	 * Shared by loading, listing, saving and bean building. getFiles returns this same list
	 * object, so callers can change it.
	 */
	private List<String> files = new ArrayList<String>();
	private String password;
	private boolean sendEmail;
	private boolean directionReceive;
	private String serverUrl;
	private boolean uploadToHomeDir;
	private int expiryDays;
	
	
	public void setRecipientEmail(String recipientEmail) {
		this.recipientEmail = recipientEmail;
	}


	public boolean isUploadToHomeDir() {
		return uploadToHomeDir;
	}


	public boolean isSendEmail() {
		return sendEmail;
	}


	public long computeExpiryTime() {
		// Zero or negative days yields 0 instead of a timestamp.
		if(expiryDays <= 0){
			return 0;
		}
		
		// 86400000 ms = one day
		return System.currentTimeMillis() + (expiryDays * 86400000L);
	}


	public boolean isDirectionReceive() {
		return directionReceive;
	}


	public List<String> getFiles(){
		return files;
	}

	
	/**
	 * Returns the file with a suffix appended to its name, in the same parent directory.
	 */
	public static File suffixedFile(File file){
		return new File(file.getParentFile(), file.getName() + StringDecoder.decode(""));
	}
	
	
	public File saveConfig() {
		ConfigBuilder cb = new ConfigBuilder(PACKAGE_HOLDER_KEY);

		cb.addElement(RECIPIENT_NAME_KEY, getRecipientName());
		cb.addElement(RECIPIENT_EMAIL_KEY, getRecipientEmail());
		cb.addElement(PASSWORD_KEY, getPassword());
		cb.addBoolean(SEND_EMAIL_KEY, isSendEmail());
		cb.addBoolean(DIRECTION_RECEIVE_KEY, isDirectionReceive());
		cb.addElement(SERVER_URL_KEY, getServerUrl());
		cb.addBoolean(UPLOAD_TO_HOME_DIR_KEY, isUploadToHomeDir());
		// Files are saved as bare names, with directories suffixed, through getFileNames, so
		// parent paths are not kept.
		cb.addList(FILES_KEY, ONE_FILE_KEY, getFileNames());
		
		File mirror = TempFileManager.getInstance().createTempFileOnExit(StringDecoder.decode(""));
		cb.savePretty(mirror);
		return mirror;
	}


	public String getRecipientName() {
		return recipientName;
	}


	public List<PublicLinkFileBean> buildFileBeans(String urlName) {
		List<PublicLinkFileBean> pfbs = new ArrayList<PublicLinkFileBean>();
		String fileAnchor;
		PublicLinkFileBean pfb;
		
		for(String fileName: files){
			try {
				// Without a package file there is no directory to resolve names against, so the
				// loop stops and the result is an empty list.
				if(packageFile == null){
					break;
				}
				
				File file = new File(packageFile.getParentFile(), fileName);
				// Listed names whose file is missing get no bean.
				if(!file.exists()){
					continue;
				}
				
				pfb = new PublicLinkFileBean();
				// The UTF-8 bytes of the name are Base64-encoded and then URL-encoded, because
				// Base64 output can contain '+', '/' and '='.
				fileAnchor = new String(Base64Codec.encode(fileName.getBytes(Charset.forName("UTF-8"))));
				fileAnchor = URLEncoder.encode(fileAnchor, "UTF-8");
				fileAnchor = new StringBuilder(StringDecoder.decode("")).append(urlName).append(StringDecoder.decode("")).append(fileAnchor).toString();
				
				pfb.setFileAnchor(fileAnchor);
				pfb.setFileName(fileName);
				pfb.setLastModified(FileUtil.formatDateTime(file.lastModified()));
				pfb.setSize(FileUtil.formatSize(file.length()));
				
				pfbs.add(pfb);
			} catch (UnsupportedEncodingException e) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
			}
		}
		
		return pfbs;
	}


	public void setSendEmail(boolean sendEmail) {
		this.sendEmail = sendEmail;
	}


	public String getServerUrl() {
		return serverUrl;
	}


	/**
	 * Despite the parameter name, the value is stored as directionReceive.
	 */
	public void setDirectionReceive(boolean send) {
		this.directionReceive = send;
	}


	/**
	 * Returns only file names, not their paths.  <br>
	 * For directories, file names have a suffix.
	 */
	public List<String> getFileNames() {
		List<String> fns = new ArrayList<String>();
		File file;
		String fileName;
		
		for(String fn: files){
			// A relative name is resolved against the process working directory for the
			// isDirectory test. A name that does not resolve to a directory there gets no suffix.
			file = new File(fn);
			if(file.isDirectory()){
				// Add suffix to directories
				fileName = suffixedFile(file).getName();
				fns.add(fileName);
			} else {			
				fns.add(new File(fn).getName());
			}
		}	
		return fns;
	}


	public void setExpiryDays(int expiryDays) {
		this.expiryDays = expiryDays;
	}


	public void setUploadToHomeDir(boolean uploadToHomeDir) {
		this.uploadToHomeDir = uploadToHomeDir;
	}


	public int getExpiryDays() {
		return expiryDays;
	}


	public void setRecipientName(String recipientName) {
		this.recipientName = recipientName;
	}


	// Adds the names of all files and directories next to the package file to the list "files".
	public void listSiblingFiles() {
		if(packageFile == null){
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return;
		}
		
		// Names are appended to whatever files already holds, so calling this after loading or
		// calling it twice adds duplicate entries. The package file itself is left out by
		// File.equals.
		for(File file: packageFile.getParentFile().listFiles()){
			if(!file.equals(packageFile)){
				files.add(file.getName());
			}
		}
	}
	
	
	public PublicLinkPackage(File packageFile) throws IOException {
		// packageFile is set first so later calls to buildFileBeans and listSiblingFiles can
		// resolve names next to it.
		this.packageFile = packageFile;
		loadFromFile(packageFile);
	}

	
	/**
	 * Leaves packageFile null and files empty, for packages built through the setters and
	 * saveConfig.
	 */
	public PublicLinkPackage() {
		
	}
	
	
	public String getRecipientEmail() {
		return recipientEmail;
	}
	
	
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}


	/**
	 * Builds the URL without encoding.
	 */
	public String buildUrl(String rl, boolean directionReceive2) {
		String serverUrl2 = serverUrl;
		String rl2 ;
		if (directionReceive2) {
			rl2 = new StringBuilder(StringDecoder.decode("")).append(rl).toString();
		} else {
			rl2 = new StringBuilder(StringDecoder.decode("")).append(rl).toString();
			// Only links that are not for receiving use the configured host, and only when it is
			// non-empty. Otherwise the stored serverUrl is used.
			String hostName = AppConfig.getInstance().getStringValue("HostNameForPBLinks", "");
			if(hostName != null && hostName.length() > 0){
				serverUrl2 = hostName;
			}			
		}
		
		// This avoids a double or missing slash: "srv/" + path and "srv" + "/" + path both give a
		// single separator.
		if(serverUrl2.endsWith("/")){
			return new StringBuilder(serverUrl2).append(rl2).toString();
		}
		return new StringBuilder(serverUrl2).append("/").append(rl2).toString();
	}


	public String getPassword() {
		return password;
	}


	public void setPassword(String password) {
		this.password = password;
	}
	
	
	private void loadFromFile(File packageFile) throws IOException {
		String content = FileUtil.readFile(packageFile, "UTF-8");
		ConfigFile cf = new ConfigFile(content, "UTF-8");
		// A config that fails to parse raises an IOException naming the file, and no fields are
		// set.
		if(!cf.isLoaded()){
			throw new IOException(new StringBuilder(StringDecoder.decode("")).append(packageFile).append(StringDecoder.decode("")).toString());
		}
		recipientName = cf.getValue(RECIPIENT_NAME_KEY);
		recipientEmail = cf.getValue(RECIPIENT_EMAIL_KEY);
		password = cf.getValue(PASSWORD_KEY);
		// A flag is true only when the stored text equals the decoded constant, ignoring case. Any
		// other text gives false.
		sendEmail = cf.getValue(SEND_EMAIL_KEY).equalsIgnoreCase(StringDecoder.decode(""));
		directionReceive = cf.getValue(DIRECTION_RECEIVE_KEY).equalsIgnoreCase(StringDecoder.decode(""));
		serverUrl = cf.getValue(SERVER_URL_KEY);
		uploadToHomeDir = cf.getValue(UPLOAD_TO_HOME_DIR_KEY).equalsIgnoreCase(StringDecoder.decode(""));
		// Appends to the list, which is empty when this runs from the constructor.
		files.addAll(cf.getChildTexts(FILES_KEY, ONE_FILE_KEY));
	}
}
