/*
 * Holds the settings for one sync job. Most values are fixed by the constructor. Hash,
 * description, comment, priority, timeout, verbose, dryRun, encrypted, the source file and the
 * recursive flag come only from setters, while threshold and signatureScanner can come from
 * either. Every accessor except getHost returns its field as stored; getHost works out the host
 * from serverUrl on each call instead of returning the stored hostName.
 */
package com.velronia.syncrify.client;

import com.velronia.filesigdb.SignatureScanner;

import java.io.DataOutputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class SyncJobConfig {

	private String hash, description, comment;
	private int threshold, priority;
	private String baseUrl, hostName;
	/**
	 * sourceFile stays null until setSource is called; the explicit null is the same as the
	 * default.
	 */
	private File tempDir, targetDir, sourceFile = null;
	private String serverUrl, logPath;
	private DataOutputStream outputStream;
	/**
	 * The constructor overwrites skipEmpty's false initializer; recursive stays false until
	 * setSource or setRecursive sets it.
	 */
	private boolean ignoreErrors, useCache, recursive, skipEmpty = false;
	private int retryCount, bufferSize, version, chunkSize;
	/**
	 * The constructor stores the caller's list itself rather than a copy, so later changes to that
	 * list show through getExcludedFiles.
	 */
	private List<String> excludedFiles;
	
	private int mode;
	private boolean compressed, encrypted, dryRun, verbose;
	private String passphrase, userName, label;
		
	public void setHash(String hash) {
		this.hash = hash;
	}

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	public String getHash() {
		return hash;
	}

	public File getTempDir() {
		return tempDir;
	}

	public boolean isUseCache() {
		return useCache;
	}

	public DataOutputStream getOutputStream() {
		return outputStream;
	}
	
	/**
	 * Sets the source and its recursion flag together, overwriting any earlier setRecursive value.
	 */
	public void setSource(File sourceFile, boolean recursive) {
		this.sourceFile = sourceFile;
		this.recursive = recursive;		
	}
	
	public File getSourceFile() {
		return sourceFile;
	}

	public File getTargetDir() {
		return targetDir;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * timeout is not a constructor argument, so it reads 0 until this is called.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * priority is not a constructor argument either, so it reads 0 until set here.
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}

	public String getLabel() {
		return label;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

	public BackupProfile getProfile() {
		return profile;
	}

	public int getVersion() {
		return version;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Parses serverUrl with java.net.URL on each call and returns its host part; a malformed URL
	 * gives null. The result can differ from getHostName, which returns a separately stored value.
	 */
	public String getHost() {
	    try {
	      URL url = new URL(getServerUrl());
	      return url.getHost();
	    } catch (MalformedURLException e) {
	    }
	    
	    return null;		
	}

	public String getUserName() {
		return userName;
	}

	public String getPassphrase() {
		return passphrase;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public String getHostName() {
		return hostName;
	}

	public boolean isDryRun() {
		return dryRun;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getAuthToken() {
		return authToken;
	}

	public String getLogPath() {
		return logPath;
	}

	public List<String> getExcludedFiles() {
		return excludedFiles;
	}

	public boolean isIgnoreErrors() {
		return ignoreErrors;
	}

	public boolean isRecursive() {
		return recursive;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public SignatureScanner getSignatureScanner() {
		return signatureScanner;
	}

	public void setSignatureScanner(SignatureScanner signatureScanner) {
		this.signatureScanner = signatureScanner;
	}

	public boolean isSkipEmpty() {
		return skipEmpty;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	public int getRetryCount() {
		return retryCount;
	}

	/**
	 * These four fields are declared after the methods that use them, which Java allows for
	 * fields.
	 */
	private int timeout;
	private String authToken;
    private BackupProfile profile;
    private SignatureScanner signatureScanner;

    
    /**
     * Each argument is assigned to the field of the same name with no checks or copies, so nulls
     * are kept as given.
     */
    public SyncJobConfig(int mode, BackupProfile profile, int version, boolean compressed, 
    		String passphrase, String userName, String label, File tempDir, 
    		String serverUrl, String authToken, String logPath, List<String> excludedFiles, 
    		DataOutputStream outputStream, String baseUrl, String hostName, File targetDir, 
    		boolean ignoreErrors, boolean useCache, int bufferSize, int retryCount, int chunkSize, 
    		boolean skipEmpty, SignatureScanner signatureScanner, int threshold) {
		super();
		this.mode 			= mode;
		this.version 		= version;
		this.compressed 	= compressed;
		this.passphrase 	= passphrase;
		this.userName 		= userName;
		this.label 			= label;
		this.tempDir 		= tempDir;
		this.serverUrl 		= serverUrl;
		this.authToken 		= authToken;
		this.logPath 		= logPath;
		this.excludedFiles 	= excludedFiles;
		this.outputStream 	= outputStream;
		this.baseUrl 		= baseUrl;
		this.hostName 		= hostName;
		this.targetDir 		= targetDir;
		this.ignoreErrors 	= ignoreErrors;
		this.useCache 		= useCache;
		this.bufferSize 	= bufferSize;
		this.retryCount 	= retryCount;
		this.chunkSize 		= chunkSize;
		this.skipEmpty 		= skipEmpty;
		this.profile		= profile;
		this.signatureScanner = signatureScanner;
		this.threshold 		= threshold;
	}


}
