/*
 * A command-line client that logs in to a remote file service, selects one of the server folders
 * it offers, and then uploads local files or downloads remote ones, returning a result code that
 * main passes to System.exit. run turns the arguments into a mode and credentials. login builds a
 * LicenseChecker and calls fetchServers, which posts the credentials, keeps the session cookie and
 * fills the servers list. The matching FolderItem then becomes currentServer. Each transfer method
 * afterwards reads the shared connection, sessionCookie and currentServer fields, so a successful
 * login must come first, and both progress callbacks share lastPercent and transferProgress.
 */
package com.velronia.wefmanager.upload;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.commons.net.DownloadProgressListener;
import com.velronia.commons.net.HttpFetcher;
import com.velronia.commons.util.PrefixFilter;
import com.velronia.commons.util.FilterFactory;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.VersionManager;
import com.velronia.wefmanager.client.RemoteFile;
import com.velronia.wefmanager.client.LicenseChecker;
import com.velronia.wefmanager.client.TransferProgress;
import com.velronia.wefmanager.client.XmlResponse;
import com.velronia.wefmanager.auth.CounterReset;

import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Implements both listener interfaces so that this instance can be handed to FileUploader and
 * HttpFetcher as the progress and cancel callback during transfers.
 */
public class RemoteSession implements DownloadProgressListener, CancelCheck {

	/**
	 * These codes double as process exit codes, and several share a value: 7, 8 and 9 each appear
	 * twice, and 1, 4, 5 and 6 also repeat. An exit status alone therefore does not always tell
	 * which case occurred.
	 */
	private static final int HOST_NOT_FOUND_CODE = 7;
	private static final int GENERAL_FAILURE_CODE = 8;
	public static final int SERVER_REJECTED_CODE = 9;
	public static final int BAD_REQUEST_CODE = 2;
	
	/**
	 * Holds the totals for the current batch. uploadPath replaces it for every call and
	 * uploadDirectory replaces it for every file, and check reads it while chunks are sent.
	 */
	private TransferProgress transferProgress;
	
	private static final int NOT_LOGGED_IN_CODE = 4;
	public static final int SUCCESS_CODE = 0;

	/**
	 * Serves both as the request type passed to buildRequestUrl and as the result code that
	 * downloadFile expects back for the removal request.
	 */
	private static final int NOTIFY_MESSAGE_CODE = 14; 
	
	private static final int ACCESS_DENIED_CODE = 9;
	
	
	
	/**
	 * Empty until fetchServers stores the cookie returned by the login post. Every later
	 * HttpFetcher and listFolder call sends this value.
	 */
	private java.lang.String sessionCookie;
	public static final int MALFORMED_URL_CODE = 3;
	public static final int AUTH_FAILED_CODE = 4;
	private static final int UNKNOWN_RESPONSE_CODE = 6;

	/**
	 * Resets the counters before anything else runs, sets one system property, then exits with
	 * whatever run returns.
	 */
	public static void main(String [] argc){
		
		// Above all else, initialize the application
		CounterReset.resetCounters();
		
		RemoteSession rs = new RemoteSession();
		System.setProperty("", StringDecoder.decode(""));
		System.exit(rs.run(argc));
	}
	
	/**
	 * Builds a connection without checking any argument. listServers uses it, unlike login, which
	 * goes through createConnectionChecked.
	 */
	private LicenseChecker createConnection(String server, String user, String pass) throws MalformedURLException{
		LicenseChecker c = new LicenseChecker();
		c.setUrl(new URL(server));
		c.setUser(user);
		c.setPassword(pass);
		return c;
	}
	
	@Override
	public boolean isCancelled(){
		return false;
	}

	private int downloadTree(String path, String destination, boolean removeOnDownload){
		File download = new File(path);
		String filter = download.getName();
		FileUploader fu = new FileUploader();
		String filterExcess = "";
		try{
			
			if (filter != null && filter.indexOf('*') >= 0){
				path = download.getParent();
			}else{
				// Without a wildcard the filter is cleared, so the listing returns every entry and
				// the recursion appends no filter.
				filter = "";
			}
			List<RemoteFile> list = fu.listFolder(connection, sessionCookie, currentServer.getName() , path , filter);
			for (RemoteFile remoteFile : list) {
				if (! remoteFile.isFolder()){
					downloadFile(path + "" + remoteFile.getFileName()  , destination, removeOnDownload);
				}else{
					File folder = new File(destination, remoteFile.getFileName() );
					if (! folder.exists())
						folder.mkdirs();
					
					// Reset for each folder so that one subfolder's suffix is not carried into the
					// next.
					filterExcess = "";
					if (filter.length() > 0)
						filterExcess = "" + filter;
					
					downloadTree(path + "" + remoteFile.getFileName() + filterExcess, folder.getAbsolutePath(), removeOnDownload);
				}
			}
			
		}catch(IOException ioe){
			System.err.println(StringDecoder.decode("") + ioe.getMessage());
			return GENERAL_FAILURE_CODE;
		}catch (ErrorCodeException e) {
			System.err.println(StringDecoder.decode("") + e.getMessage());
			return GENERAL_FAILURE_CODE;
		}
		
		return SUCCESS_CODE;
	}
	
	/**
	 * Uploads each path in list order and discards the per-path codes, so it returns SUCCESS_CODE
	 * even when some uploads fail or the list is empty.
	 */
	private int uploadAll(String destination, List<String> files){
		
		for (String s : files) {
			uploadPath(destination, s);
		}
		return SUCCESS_CODE;
	}
		
	/**
	 * Checks server, user, password and folder in that order. A value counts as blank when it is
	 * null or only whitespace. The first blank value prints a message and the usage text and
	 * returns null, which login turns into BAD_REQUEST_CODE.
	 */
	private LicenseChecker createConnectionChecked(String server, String user, String pass, String folder) throws MalformedURLException{

		if (server == null || server.trim().length() == 0){
			System.err.println(StringDecoder.decode("") );
			printUsage();
			return null;
		}
		
		if (user == null || user.trim().length() == 0){
			System.err.println(StringDecoder.decode("") );
			printUsage();
			return null;
		}
		
		if (pass == null || pass.trim().length() == 0){
			System.err.println(StringDecoder.decode("") );
			printUsage();
			return null;
		}
		
		if (folder == null || folder.trim().length() == 0){
			System.err.println(StringDecoder.decode("") );
			printUsage();
			return null;
		}
		
		LicenseChecker c = new LicenseChecker();
		c.setUrl(new URL(server));
		c.setUser(user);
		c.setPassword(pass);
		return c;
	}
	
	/**
	 * Uploads one local file into the remote destination folder. It appends the file name to the
	 * folder path, encodes the server and folder through connection, and hands the file to
	 * FileUploader.uploadChunks with this instance as the callback. On failure it prints the text
	 * collected in resultBuffer.
	 */
	private int uploadFile(String destination, File uploadFile){
		
		if (! uploadFile.exists()){
			System.err.println(uploadFile.getAbsolutePath() + StringDecoder.decode("") );
			return FAILURE_CODE;
		}
		System.out.println(StringDecoder.decode("") + uploadFile.getName());
		// Restarts the percentage display so that check prints this file's progress from zero.
		lastPercent = 0;
		if (destination.endsWith("") || destination.endsWith(StringDecoder.decode(""))){
			destination = destination + uploadFile.getName();
		}else{
			destination = destination + "" + uploadFile.getName();
		}
		
		if (! currentServer.isHidden()){
			System.err.println(StringDecoder.decode("") );
			return AUTH_FAILED_CODE;
		}
		
		String serverName = currentServer.getName();

		if (destination != null){
			if (destination.startsWith(""))
				destination = destination.substring(1);
		}
		
		// Needs currentServer and connection to be set, which a successful login ensures.
		String s = connection.buildEncodedUrl(serverName);
		String d = connection.encodeFolder(destination);
		StringBuffer resultBuffer = new StringBuffer();
		FileUploader fu = new FileUploader();
		// Starts from offset 0, so the whole file is sent. resultBuffer receives the server's
		// reply text, which is printed only when the upload reports failure.
		if (! fu.uploadChunks(this, uploadFile, s, d , 0, resultBuffer, sessionCookie)){
			System.out.println(resultBuffer);
			return GENERAL_FAILURE_CODE;
		}
			
		return SUCCESS_CODE;
	}

	/**
	 * USAGE_ERROR_CODE and FAILURE_CODE share the value 1, so a usage error and a missing file
	 * give the same exit status.
	 */
	private static final int USAGE_ERROR_CODE = 1;
	public static final int FAILURE_CODE = 1;
	public static final int IO_ERROR_CODE = 8;

	/**
	 * Prints the help text and the full version from VersionManager, using CRLF for the blank
	 * lines it builds itself.
	 */
	private void printUsage(){
		String newLine = "\r\n";
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("") + VersionManager.getInstance().getFullVersion());
		System.out.println(newLine + newLine + StringDecoder.decode("") + newLine + StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("") + newLine);
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println("");
		System.out.println("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println("");
		System.out.println("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println("");
		System.out.println("");
		System.out.println("");
		System.out.println("");
		System.out.println("");
		System.out.println("");
	}
	
	public static final int FILE_NOT_FOUND_CODE = 5;
	private static final int WRITE_FAILURE_CODE = 5;
	
	/**
	 * Starts with an empty cookie and no selected server. connection stays null until login or
	 * listServers creates it.
	 */
	public RemoteSession(){
		sessionCookie = "";
		currentServer = null;
		transferProgress = new TransferProgress();
	}
	
	/**
	 * Refilled on every fetchServers call. login and selectServer pick an entry by exact name
	 * match.
	 */
	private java.util.List<com.velronia.wefmanager.client.FolderItem> servers = new java.util.ArrayList<com.velronia.wefmanager.client.FolderItem>();
	private LicenseChecker connection;
	private com.velronia.wefmanager.client.FolderItem currentServer;
	/**
	 * The last percentage printed to the console, shared by both progress callbacks. It is set to
	 * 0 before each file transfer starts.
	 */
	private long lastPercent = 0;
	
	@Override
	public boolean downloadStatusUpdate(long totalData, long dataSoFar, int step) {
		
		long currentPercent;
		if (totalData == dataSoFar){
			currentPercent = 100;
		}else{
			currentPercent = dataSoFar * 100 / totalData; 
		}
		if (currentPercent > lastPercent){
			if (lastPercent > 0){
				for (int c = 0, size = (StringDecoder.decode("") + lastPercent + StringDecoder.decode("")).length(); c <size; c++)
					System.out.print(StringDecoder.decode(""));
			}
			lastPercent = currentPercent;
			System.out.print(StringDecoder.decode("") + lastPercent + StringDecoder.decode(""));
		}
		// Ends the progress line once the download reaches 100 percent.
		if (currentPercent == 100)
			System.out.println(StringDecoder.decode(""));
		
		return true;
		
	}

	/**
	 * With a '*' in the last segment, it filters the parent directory through FilterFactory, sums
	 * the sizes of the matching files, and uploads each one. Before each upload it tells
	 * TransferProgress the shared total, the file count, and the file's position (1-based), name
	 * and size. For three matching files of 900 bytes in all, each reset uses total 900, count 3
	 * and indexes 1 to 3. The wildcard branch returns SUCCESS_CODE whatever each upload returns.
	 * Without a wildcard, the single file's own size is the total.
	 */
	public int uploadPath(String destination, String uploadPath){

		File f = new File(uploadPath);
		String startName = f.getName();
		transferProgress = new TransferProgress();
		

		if (startName.indexOf('*') >= 0){
			startName = f.getParent();
			if (startName == null)
				startName = "";
			PrefixFilter af = new FilterFactory().createFilter(f.getName());

			File dir = f.getParentFile();
			if (dir != null){
				long totalSize = 0;
				File[] files = dir.listFiles(af);
				for (File file : files) {
					totalSize += file.length();
				}
				for (int c = 0; c < files.length; c++) {
					transferProgress.setTotalSize(totalSize);
					transferProgress.setFlags(files.length);
					transferProgress.reset(c + 1, files[c].getName(), files[c].length());
					uploadFile(destination, files[c]);
				}
				return SUCCESS_CODE;
			}else{
				System.err.println(StringDecoder.decode("") );
				return FAILURE_CODE;
			}
		}else{
			transferProgress.setTotalSize(f.length());
			transferProgress.setFlags(1);
			transferProgress.reset(1, f.getName(), f.length());
			return uploadFile(destination, f);
		}
	}

	/**
	 * Validates the arguments, builds the connection and fetches the folder list. It then selects
	 * the first FolderItem whose name equals folder and returns SUCCESS_CODE. If no name matches,
	 * it prints the name and returns HOST_NOT_FOUND_CODE. Failures from fetchServers are returned
	 * unchanged.
	 */
	public int login(String server, String user, String password, String folder){
		try{
			connection = createConnectionChecked(server, user, password, folder);
		}catch(java.net.MalformedURLException m){
			return MALFORMED_URL_CODE;
		}
		
		if (connection == null)
			return BAD_REQUEST_CODE;
		
		int result = fetchServers(connection);
		if (result == SUCCESS_CODE){
			
			String tempServer = folder;
			
			// One particular folder argument is replaced by the empty string, so that argument
			// selects the item whose name is empty.
			if (tempServer.equals(StringDecoder.decode("")))
				tempServer = "";
			
		 	for (com.velronia.wefmanager.client.FolderItem f: servers) {
				if (f.getName().equals(tempServer)){
					currentServer = f;
					return SUCCESS_CODE;
				}
			}
		 	System.err.println(StringDecoder.decode("") + tempServer + StringDecoder.decode(""));
		 	return HOST_NOT_FOUND_CODE;
		}else{
			return result;
		}		
	}
	
	@Override
	public boolean check(File dest, long totalBytesRead, long totalToBeRead, int totalDataRead, boolean displayProgress) {

		transferProgress.addBytes(totalToBeRead);
		long percent = transferProgress.getPercentComplete();

		if (percent > lastPercent){
			if (lastPercent > 0){
				for (int c = 0, size = (StringDecoder.decode("") + lastPercent + StringDecoder.decode("")).length(); c <size; c++)
					System.out.print(StringDecoder.decode(""));
			}
			lastPercent = percent;
			if (percent % 2 == 0)
				System.out.print(StringDecoder.decode(""));
			System.out.print(StringDecoder.decode("") + lastPercent + StringDecoder.decode(""));
		}
		
		// Raising lastPercent to 1000 after 100 means no later percentage can exceed it, so
		// nothing more is printed until uploadFile or downloadFile resets it to 0.
		if (lastPercent == 100)
			lastPercent = 1000;		

		return true;
	}

	
	/**
	 * With a '*' in the last segment, it lists the parent folder using that segment as the filter
	 * and downloads only the matching files, skipping subfolders, unlike downloadTree. Otherwise
	 * it downloads the single path directly and returns that result. In the wildcard branch the
	 * per-file results are ignored.
	 */
	public int downloadPath(String source, String destination, boolean removeOnDownload){
		
		File src = new File(source);
		String startName = src.getName();
		
		if (startName.indexOf('*') >= 0){
			String fetchPath = src.getParent();
			if (fetchPath == null)
				fetchPath = "";
			
			FileUploader fu = new FileUploader();
			try {
				List<RemoteFile> list = fu.listFolder(connection, sessionCookie, currentServer.getName() , fetchPath , startName);
				for (RemoteFile remoteFile : list) {
					if (! remoteFile.isFolder()){
						downloadFile(fetchPath + "" + remoteFile.getFileName(), destination, removeOnDownload);
					}
				}
			}catch(IOException ioe){
				System.err.println(StringDecoder.decode("") + ioe.getMessage());
				return GENERAL_FAILURE_CODE;
			}catch (ErrorCodeException e) {
				System.err.println(StringDecoder.decode("") + e.getMessage());
				return GENERAL_FAILURE_CODE;
			}
			
		}else{
			return downloadFile(source, destination, removeOnDownload);
		}
		return SUCCESS_CODE;
	}

	/**
	 * Searches the list in order for an exact name match. On no match it returns false and leaves
	 * the current selection unchanged.
	 */
	public boolean selectServer(java.lang.String serverName){
		for (int s = 0; s < servers.size(); s++){
			if (servers.get(s).getName().equals(serverName)){
				currentServer = servers.get(s);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Saves the remote file under destinationPath with the same name, creating missing parent
	 * folders first. It downloads through HttpFetcher, following redirects, with this instance as
	 * the progress listener. When removeOnDownload is set, it sends a second request and only logs
	 * or prints its outcome, so a failed removal still returns SUCCESS_CODE.
	 */
	public int downloadFile(String source, String destinationPath, boolean removeOnDownload) {
		
		HttpFetcher fetcher = new HttpFetcher(sessionCookie);
		File srcFile = new File(source);
		File destinationFile = new File(destinationPath, srcFile.getName());
		if (! destinationFile.getParentFile().exists()){
			if (! destinationFile.getParentFile().mkdirs()){
				System.out.println(StringDecoder.decode("") + destinationFile.getParentFile() );
				return GENERAL_FAILURE_CODE;
				
			}
		}
		
		String txWireFile = connection.buildUrlWithPath(currentServer.getName(), source);

		try {
			System.out.println(StringDecoder.decode("") + source + StringDecoder.decode("") + destinationFile);
			lastPercent = 0;
			if (! fetcher.downloadFollowRedirects(destinationFile, txWireFile, this, false)) {
				System.err.println(StringDecoder.decode("") + source);
				return WRITE_FAILURE_CODE;
			}
			
			if (removeOnDownload){
				// Strips the file name from the end of source. For "docs/a.txt" the name "a.txt"
				// has length 5, leaving "docs/".
				String parentFolder = source.substring( 0, source.length() - srcFile.getName().length());

				// A new fetcher is created for the second request, again carrying the session
				// cookie.
				fetcher = new HttpFetcher(sessionCookie);
				String u = connection.buildRequestUrl(NOTIFY_MESSAGE_CODE, currentServer.getName(), parentFolder, srcFile.getName());
				String response = fetcher.readTextWithTimeout(u, 30000);
				LoggingFW.log(10000, this, response);
				XmlResponse x = new XmlResponse(response);
				if (! x.isSuccess()){
					LoggingFW.log(40000, this, StringDecoder.decode("") + source + StringDecoder.decode("") + response);
				}else{
					if (x.getResultCode() == NOTIFY_MESSAGE_CODE){
						System.out.println(srcFile.getName() + StringDecoder.decode("") );
						LoggingFW.log(10000, this, StringDecoder.decode("") );
					}
				}
			}

			return SUCCESS_CODE;
		} catch (java.io.FileNotFoundException e1) {
			System.err.println(StringDecoder.decode("") );
			return FILE_NOT_FOUND_CODE;
		} catch (IOException e1) {
			System.err.println(e1.getMessage());
			return MALFORMED_URL_CODE;
		}
	}

	public static final int INVALID_OPTION_CODE = 6;
	public static final int OPTION_CONFLICT_CODE = 7;

	/**
	 * Scans the arguments once. An option that takes a value consumes the next argument only if
	 * one exists, while flag options consume nothing. After the scan, a mode is required. Every
	 * mode except 7 logs in first and then dispatches, and modes with no matching branch return
	 * BAD_REQUEST_CODE.
	 */
	private int run(String[] argc){
		
		int mode = NO_MODE;
		
    	String server = null; 
    	String user = null; 
    	String pass = null;
    	
    	String folder = null;
    	String destination = "";
    	
    	boolean confirmRemoval = false;

    	List<String> dataToUpload = new ArrayList<String>();
    	String arg = null;
    	for (int c = 0; c < argc.length; c++){
    		
    		arg = argc[c];
    		String value = null;
    		// value is null for the last argument, so an option needing a value is not matched
    		// there and falls through to the later branches.
    		if (c < argc.length - 1)
    			value = argc[c + 1];
    		
    		// The mode option maps its value to a mode number. An unrecognised value prints that
    		// value and stops with USAGE_ERROR_CODE.
    		if (arg.equalsIgnoreCase(StringDecoder.decode("")) && value != null){
    			if (value.equalsIgnoreCase(StringDecoder.decode("")) || value.equals("")){
    				mode = DOWNLOAD_SINGLE_FILE_MODE;
    				c++;
    			}else if (value.equalsIgnoreCase(StringDecoder.decode("")) || value.equals("")){
    				mode = 8;
    				c++;
    			}else if (value.equalsIgnoreCase(StringDecoder.decode("")) || value.equals("")){
    				mode = 1;
    				c++;
    			}else if (value.equalsIgnoreCase(StringDecoder.decode("")) || value.equals("")){
    				mode = 9;
    				c++;
    			}else if (value.equalsIgnoreCase(StringDecoder.decode("")) || value.equals(StringDecoder.decode(""))){
    				mode = SERVER_LIST_MODE;
    				c++;
    			}else if (value.equalsIgnoreCase(StringDecoder.decode("")) || value.equals("")){
    				mode = 5;
    				c++;
    			}else if (value.equalsIgnoreCase(StringDecoder.decode("")) || value.equals("")){
    				mode = 4;
    				c++;
    			}else if (value.equalsIgnoreCase(StringDecoder.decode("")) || value.equals(StringDecoder.decode("")) ){
    				mode = 6;
    				c++;
    			}else if (value.equalsIgnoreCase(StringDecoder.decode("")) || value.equals(StringDecoder.decode("")) ){
    				mode = 7;
    				c++;
    			}else{
    				System.err.println("" + value + StringDecoder.decode(""));
    				return USAGE_ERROR_CODE;
    			}
    		}else if (arg.equalsIgnoreCase(StringDecoder.decode("")) && value != null){
    			c++;
    			server = value;
    		}else if (arg.equalsIgnoreCase(StringDecoder.decode("")) && value != null){
    			c++;
    			user = value;
    		}else if (arg.equalsIgnoreCase(StringDecoder.decode(""))){
    			trustAllCertificates();
    		}else if (arg.equalsIgnoreCase(StringDecoder.decode("")) && value != null){
    			c++;
    			pass = value;
    		}else if (arg.equalsIgnoreCase(StringDecoder.decode(""))){
    			confirmRemoval = true;
    		}else if (arg.equalsIgnoreCase(StringDecoder.decode("")) && value != null){
    			c++;
    			folder = value;
    		}else if (arg.equalsIgnoreCase(StringDecoder.decode("")) && value != null){
    			c++;
    			destination = value;
    		}else if (arg.equalsIgnoreCase(StringDecoder.decode("")) && value != null){
    			c++;
    			dataToUpload.add(value);
    			for (int inner = c; inner < argc.length - 1; inner++) {
    				if (! argc[c+1].startsWith("")){
    					dataToUpload.add(argc[++c]);
    				}else{
    					break;
    				}
				}
    		}
    	}
    	
    	if (mode == NO_MODE){
    		printUsage();
    		return USAGE_ERROR_CODE;
    	}
    	// mode 7 does not log in
    	if (mode != 7){
    		int result = login(server, user, pass, folder);
    		if (result == SUCCESS_CODE){
    			// Each mode that needs a path prints the usage text and returns BAD_REQUEST_CODE
    			// when no entry was collected.
    			if (mode == DOWNLOAD_SINGLE_FILE_MODE){
    				if (dataToUpload.size() == 0){
    					printUsage();
    					return  BAD_REQUEST_CODE;
    				}else
    					return downloadPath(destination, dataToUpload.get(0), confirmRemoval);
    			}
    			if (mode == 8){
    				if (dataToUpload.size() == 0){
    					printUsage();
    					return  BAD_REQUEST_CODE;
    				}else
    					return downloadTree(destination, dataToUpload.get(0), confirmRemoval);
    			}else if (mode == 6){
    				return listRemoteFiles(destination);
    			}else if (mode == 1){
    				return uploadAll(destination, dataToUpload);
    			}else if (mode == 9){
    				if (dataToUpload.size() == 0){
    					printUsage();
    					return  BAD_REQUEST_CODE;
    				}else
    					return uploadDirectory(destination, dataToUpload.get(0));
    			}
    		}else
    			return result;
    	}
    	return BAD_REQUEST_CODE;

	}
	
	/**
	 * Like login, but with no argument checks and no folder selection. On success it copies every
	 * server folder name into resultList when one is supplied.
	 */
	public int listServers(java.lang.String server, java.lang.String user, java.lang.String pass, List<String> resultList){

		try{
			connection = createConnection(server, user, pass);
		}catch(java.net.MalformedURLException m){
			return MALFORMED_URL_CODE;
		}
		
		if (connection == null)
			return BAD_REQUEST_CODE;
		
        int result = fetchServers(connection);
        if (result == SUCCESS_CODE && resultList != null){ 
            for (java.util.Iterator<com.velronia.wefmanager.client.FolderItem> _iterator = servers.iterator(); _iterator.hasNext(); ) {
            	com.velronia.wefmanager.client.FolderItem f = _iterator.next(); 
                resultList.add(f.getName());
            } 
        } 
        return result;
	}

	/**
	 * Clears the servers list first, so a failed call leaves it empty. It then posts the login
	 * parameters to the base URL and keeps the returned cookie. Result 3 fills servers and gives
	 * SUCCESS_CODE. Result 2 gives NOT_LOGGED_IN_CODE, -5 gives SERVER_REJECTED_CODE and any other
	 * result gives UNKNOWN_RESPONSE_CODE. An IOException is reported as MALFORMED_URL_CODE.
	 */
	private int fetchServers(LicenseChecker connection){

		servers.clear();
		HttpFetcher fetcher = new HttpFetcher(sessionCookie);

		java.util.Map<java.lang.String, java.lang.String> postParams = new FileUploader().buildParams(3, true, connection );
		try{ 
			java.lang.String text = fetcher.postFormText(connection.buildBaseUrl(true), postParams, ""); 
			this.sessionCookie = fetcher.getCookie();
			LoggingFW.log(10000, this, text);
			XmlResponse x = new XmlResponse(text);
			if (x.getResultCode() == 3){
				// The shared items go in through a raw cast. Later name lookups call getName on
				// each element as a FolderItem.
				servers.addAll((List)x.getSharedItems());
				return SUCCESS_CODE;
			}
			if (x.getResultCode() == 2){
				System.out.println(StringDecoder.decode(""));
				return NOT_LOGGED_IN_CODE;
			}
			if (x.getResultCode() != -5)
				return UNKNOWN_RESPONSE_CODE;
			System.out.println(StringDecoder.decode(""));
			return SERVER_REJECTED_CODE;
			}catch(java.io.IOException ioe){
				System.err.println(StringDecoder.decode("") + ioe.getMessage());
				return MALFORMED_URL_CODE;
			}
		}

		/**
		 * Walks a local folder recursively. For each subfolder it recurses with the child's name
		 * added to the remote path. For each file it sets up single-file progress and then
		 * uploads. The results of nested calls are ignored, so once the top folder is listed the
		 * method returns SUCCESS_CODE. A missing path, a non-directory or an unreadable listing
		 * gives FAILURE_CODE.
		 */
		private int uploadDirectory(String destinationFolder, String folderPath){
			File f = new File(folderPath);
			if (! f.exists()){
				System.err.println(StringDecoder.decode("") + folderPath + StringDecoder.decode("") );
				return FAILURE_CODE;
			}
			if (! f.isDirectory()){
				System.err.println(folderPath + StringDecoder.decode("") );
				return FAILURE_CODE;
			}
			File[] list = f.listFiles();
			if (list == null){
				System.err.println(StringDecoder.decode("") + folderPath + StringDecoder.decode("") );
				return FAILURE_CODE;
			}
			for (int c = 0; c < list.length; c++) {
				if (list[c].isDirectory()){
					uploadDirectory( destinationFolder + "" + list[c].getName(), list[c].getAbsolutePath());
				}else if (list[c].isFile()){
					transferProgress = new TransferProgress();
					transferProgress.setTotalSize(list[c].length());
					transferProgress.setFlags(1);
					transferProgress.reset(1, list[c].getName(), list[c].length());
					uploadFile(destinationFolder, list[c]);
				}
			}
			
			return SUCCESS_CODE;
		}
		
		
		/**
		 * Only these three modes have names. run writes the other mode numbers as literals.
		 */
		private static final int NO_MODE = 0;
		private static final int DOWNLOAD_SINGLE_FILE_MODE = 2;
		private static final int SERVER_LIST_MODE = 3;

		
		
		private void trustAllCertificates() {
		   // Create a trust manager that does not validate certificate chains
		   TrustManager[] trustAllCerts = new TrustManager[] {
		      new X509TrustManager() {
		       @Override
		       public X509Certificate[] getAcceptedIssuers() {
		         return null;
		       }
		       @Override
		       public void checkClientTrusted(X509Certificate[] certs, String authType) 
		               throws CertificateException { }
		       @Override
		       public void checkServerTrusted(X509Certificate[] certs, String authType) 
		                 throws CertificateException { }
		   }};
			try{
		   // Install the all-trusting trust manager
		   SSLContext sc = SSLContext.getInstance("SSL");
		   sc.init(null, trustAllCerts, new SecureRandom());
		   HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			}catch(Exception ex){
				System.out.println(ex.getMessage());
			}

		}
		
		/**
		 * Lists a remote folder with no filter and prints a header. Each entry gets a line with
		 * the modification time padded to 23 characters, a type marker, the size padded to 16, and
		 * the name. Folders show a fixed label in place of a size and add nothing to the byte
		 * total, but they are still counted. Two files of 1000 and 500 bytes plus one folder give
		 * a count of 3 and a total of 1500 bytes.
		 */
		private int listRemoteFiles(String fetchPath) {

			FileUploader fu = new FileUploader();
			
			try {
				PrintStream out = new PrintStream(System.out, true, "");
				String linePrefix = StringDecoder.decode("") + fetchPath + "\r\n\r\n";
				System.out.println(linePrefix);
				
				int fileCount = 0;
				long totalBytes = 0;

				List<RemoteFile> list = fu.listFolder(connection, sessionCookie, currentServer.getName() , fetchPath , "");
				for (RemoteFile remoteFile : list) {
					String thisFileSize = "";
					if (remoteFile.isFolder()){
						thisFileSize = StringDecoder.decode("");
					}else{
						thisFileSize = FileUtil.formatSize(remoteFile.getSize());
						totalBytes += remoteFile.getSize();
					}
					fileCount++;
					linePrefix = FileUtil.pad(remoteFile.getLastModified(), 23, ' ');
					linePrefix += remoteFile.isFolder() ? StringDecoder.decode("") : StringDecoder.decode("");
					linePrefix += FileUtil.pad(thisFileSize, 16, ' ');
					linePrefix += StringDecoder.decode("");
					linePrefix += remoteFile.getFileName();
					out.println(linePrefix);
				}
				System.out.println(StringDecoder.decode("") + fileCount + StringDecoder.decode("") + FileUtil.formatByteCount(totalBytes));
				
			}catch(IOException ioe){
				System.err.println(StringDecoder.decode("") + ioe.getMessage());
				return GENERAL_FAILURE_CODE;
			}catch (ErrorCodeException e) {
				System.err.println(StringDecoder.decode("") + e.getMessage());
				return GENERAL_FAILURE_CODE;
			}

			return SUCCESS_CODE;
		}}
