/*
 * A command-line client that logs in to a server, picks one named folder ("site") from the list
 * the login returns, and then uploads or downloads files. main hands the arguments to runCommand,
 * which turns them into an action code plus paths and flags, calls connect (createConnection, then
 * login), and dispatches to one upload, download or listing method. Those methods share the
 * session id, credentials, selected site, batch progress and last printed percent held in fields,
 * so connect must succeed before any transfer, because they dereference selectedSite and
 * connection. HttpClient and FileUploader report progress back through the two listener callbacks,
 * which print a running percentage. Results are plain int status codes that become the process
 * exit status.
 */
package com.velronia.wefmanager.t;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.HttpClient;
import com.velronia.commons.net.ProgressListener;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FilterFactory;
import com.velronia.commons.util.HashUtil;
import com.velronia.commons.util.PrefixFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.VersionManager;
import com.velronia.wefmanager.client.FileEntry;
import com.velronia.wefmanager.client.FolderAccess;
import com.velronia.wefmanager.client.LoginCredentials;
import com.velronia.wefmanager.client.ServerResponse;
import com.velronia.wefmanager.client.TransferProgress;
import com.velronia.wefmanager.util.VersionInitializer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class UploadClient implements ProgressListener, UploadAbortable {

	/**
	 * Action codes that runCommand picks from the value after the action option; it dispatches
	 * only on 1, 2, 6, 8 and 9, so codes 3, 4 and 5 end with 2 after connecting, and 7 skips
	 * connect and also ends with 2.
	 */
	public static final int ACTION_NONE = 0;
	public static final int ACTION_UPLOAD_EACH = 1;
	public static final int ACTION_DOWNLOAD_WILDCARD = 2;
	public static final int ACTION_OPTION_3 = 3;
	public static final int ACTION_OPTION_4 = 4;
	public static final int ACTION_OPTION_5 = 5;
	public static final int ACTION_LIST_SITES = 6;
	public static final int ACTION_OPTION_7 = 7;
	public static final int ACTION_DOWNLOAD_RECURSIVE = 8;
	public static final int ACTION_UPLOAD_DIRECTORY = 9;

	/**
	 * ACTION_OPTION_3_LIST serves both as the request type login passes to buildRequestParams and
	 * as the result code that marks a successful login.
	 */
	private static final int ACTION_DEFAULT = 0;
	private static final int ACTION_UPLOAD_LIST = 1;
	private static final int ACTION_DOWNLOAD_LIST = 2;
	private static final int ACTION_OPTION_3_LIST = 3;
	private static final int ACTION_OPTION_4_LIST = 4;
	private static final int ACTION_OPTION_5_LIST = 5;
	private static final int ACTION_LIST_SITES_LIST = 6;
	private static final int ACTION_OPTION_7_LIST = 7;
	private static final int ACTION_DOWNLOAD_RECURSIVE_LIST = 8;
	private static final int ACTION_UPLOAD_DIRECTORY_LIST = 9;

	/**
	 * Used by verifyUpload both as the request type and as the result code that means the server
	 * answered with file details.
	 */
	private static final int REQUEST_UPLOAD_FILE = 24;
	/**
	 * Same double role for the integrity request in downloadFile: passed to getRequestUrl and
	 * expected back as the result code.
	 */
	private static final int REQUEST_DOWNLOAD_INFO = 14;
	/**
	 * Starts empty; login replaces it with hc.getFileName() after its post, and every later
	 * HttpClient and FileUploader is built with or given this value.
	 */
	private String sessionId = "";
	/**
	 * Set by connect or loadSites; stays null when createConnection rejects an argument.
	 */
	private LoginCredentials connection;
	/**
	 * Cleared and refilled by each login; connect or selectSite then picks selectedSite from it by
	 * exact name.
	 */
	private List<FolderAccess> sites = new ArrayList<FolderAccess>();
	private FolderAccess selectedSite = null;
	/**
	 * Byte progress for the current upload batch; bytesCopiedSoFar adds to it and reads the
	 * percent back, and uploadPath and uploadDirectory replace it so earlier batches do not count.
	 */
	private TransferProgress transferStats = new TransferProgress();

	/**
	 * Last percentage printed; reset to 0 before each transfer, and set to 1000 after 100 so no
	 * later percent can exceed it.
	 */
	private long lastPercent = 0;

	/**
	 * The status code from runCommand becomes the process exit status through System.exit.
	 */
	public static void main(String[] args) {
		VersionInitializer.initVersion();
		UploadClient uc = new UploadClient();

		System.setProperty("", unnamed.I.d(""));

		int result = uc.runCommand(args);

		System.exit(result);

	}

	/**
	 * Saves the remote file into downloadFolder under the last name part of filePath, e.g.
	 * "/docs/report.pdf" into "out" gives "out/report.pdf". Returns 8 when the local folder cannot
	 * be created, 5 when the download fails or FileNotFoundException occurs, 3 on any other
	 * IOException, and 0 otherwise. The integrity step only prints or logs; it never changes the
	 * returned code.
	 */
	public int downloadFile(String filePath, String downloadFolder,
			boolean verifyIntegrity) {

		HttpClient hc = new HttpClient(sessionId);
		try {

			File srcFile = new File(filePath);
			File destFile = new File(downloadFolder, srcFile.getName());
			// The parent is downloadFolder itself; mkdirs creates any missing levels, and false
			// means at least one could not be made.
			if (!destFile.getParentFile().exists()) {
				if (!destFile.getParentFile().mkdirs()) {
					System.out.println(unnamed.I.d("")
							+ destFile.getParentFile());
					return 8;
				}
			}
			// Need to be able to handle only file path and file part here
			// This code is not suitable unless file name is in the path
			String downloadUrl = connection.getDownloadUrl(selectedSite.getName(), filePath);

			System.out.println(unnamed.I.d("")+ filePath + unnamed.I.d("")+ destFile);

			// Reset so downloadStatusUpdate prints this file's progress from its first percent.
			lastPercent = 0;

			// This object is passed as the progress listener, so downloadStatusUpdate runs during
			// the transfer.
			if (!hc.downloadFollowRedirects(destFile, downloadUrl, this, false))
			{
				System.err.println(unnamed.I.d("")+ filePath);
				return 5;
			}

			if (verifyIntegrity) {
				// A new client for the info request, still carrying the session id from login.
				hc = new HttpClient(sessionId);

				// Need to be able to handle only file path and file part here
				// This code is not suitable unless file name is in the path
				String folderPath = filePath.substring(0, filePath.length()
						- srcFile.getName().length());

				String downloadUrl2 = connection.getRequestUrl(REQUEST_DOWNLOAD_INFO,
						selectedSite.getName(), folderPath, srcFile.getName());

				String response2 = hc.fetchTextWithTimeout(downloadUrl2, 30000);

				LoggingFW.log(10000, this, response2);

				ServerResponse sr2 = new ServerResponse(response2);
				// A valid reply with code 14 prints a confirmation, a valid reply with any other
				// code prints nothing, and an invalid reply is logged at level 40000 along with
				// the raw response.
				if (sr2.isValid()) {
					if (sr2.getResultCode() == REQUEST_DOWNLOAD_INFO) {
						System.out.println(srcFile.getName() + unnamed.I.d(""));
						LoggingFW.log(10000, this,unnamed.I.d(""));
					}
				} else {
					LoggingFW.log(40000, this,unnamed.I.d("")+ filePath + unnamed.I.d("")+ response2);
				}

			}

		} catch (FileNotFoundException e) {
			// Caught before IOException because it is a subclass; it maps to 5, the same code as a
			// failed download.
			System.err.println(unnamed.I.d(""));
			return 5;
		} catch (IOException e1) {
			System.err.println(e1.getMessage());
			return 3;
		}

		return 0;
	}

	/**
	 * Returns null after printing a message and the usage when any argument is null or blank,
	 * which connect turns into 2. zone only takes part in this check. A malformed serverUrl throws
	 * from new URL and reaches connect as 3.
	 */
	private LoginCredentials createConnection(String serverUrl, String login,
			String encPass, String zone) throws MalformedURLException {

		if (serverUrl == null || serverUrl.trim().length() == 0) {
			System.err.println(unnamed.I.d(""));
			printUsage();
			return null;
		}

		if (login == null || login.trim().length() == 0) {
			System.err.println(unnamed.I.d(""));
			printUsage();
			return null;
		}
		if (encPass == null || encPass.trim().length() == 0) {
			System.err.println(unnamed.I.d(""));
			printUsage();
			return null;
		}
		if (zone == null || zone.trim().length() == 0) {
			System.err.println(unnamed.I.d(""));
			printUsage();
			return null;
		}

		LoginCredentials connection = new LoginCredentials();
		connection.setServerUrl(new URL(serverUrl));

		connection.setLogin(login);
		connection.setPassword(encPass);

		return connection;
	}

	/**
	 * With a '*' in the last name part, every local match in the parent folder is uploaded as one
	 * batch, individual results are ignored, and the method returns 0. It returns 1 when the
	 * pattern has no parent folder, as in a bare "*.csv". Without a '*' it uploads one file and
	 * returns uploadFile's code.
	 */
	public int uploadPath(String destFolderPath, String sourceFilePath,
			boolean verifyIntegrity) {

		File sourceFile = new File(sourceFilePath);
		String fileName = sourceFile.getName();

		// A fresh tracker per call, so percentages cover only the files of this call.
		transferStats = new TransferProgress();

		// we need to check for wildcard earlier for upload
		// we will do similar work as in uploadEach but
		// 1) we would calculate the total size of all the files
		// 2) send the users as it uploads each file

		if (fileName.indexOf('*') >= 0) {
			String path = sourceFile.getParent();
			if (path == null) {
				path = "";
			}

			PrefixFilter fnf = new FilterFactory().createFilter(fileName);
			File folder = sourceFile.getParentFile();

			if (folder != null) {
				File files[] = folder.listFiles(fnf);
				// Summed before any upload so the percent spans the whole batch: files of 100, 300
				// and 600 bytes give 1000, and the first file alone ends at 10%.
				long totalSize = 0;
				for (File f : files) {
					totalSize += f.length();
				}

				for (int i = 0; i < files.length; i++) {
					// first update the transfer progress and set the totalSize
					// to be total of all files
					transferStats.setTotalSize(totalSize);
					transferStats.setKind(files.length);
					transferStats.begin(i + 1, files[i].getName(),
							files[i].length());

					uploadFile(destFolderPath, files[i], verifyIntegrity);
				}
			} else {
				System.err.println(unnamed.I.d(""));
				return 1;
			}

		} else {

			// first update the transfer progress and set the totalSize to be
			// total of all files
			transferStats.setTotalSize(sourceFile.length());
			transferStats.setKind(1);
			transferStats.begin(1, sourceFile.getName(), sourceFile.length());

			return uploadFile(destFolderPath, sourceFile, verifyIntegrity);
		}

		return 0;
	}

	/**
	 * Lists a remote path, recreates each remote folder under downloadFolder and recurses into it,
	 * and downloads each file found. A listing failure at this level prints the message and
	 * returns 8; results of recursive calls and of downloadFile are ignored, so otherwise it
	 * returns 0.
	 */
	private int downloadRecursive(String filePath, String downloadFolder,
			boolean verifyIntegrity) {

		File sourceFile = new File(filePath);

		String fileName = sourceFile.getName();

		FileUploader fu = new FileUploader();

		try {

			String path = filePath;
			String filePat = "";

			// A '*' in the last part splits filePath: the name becomes the filter and the parent
			// becomes the listed path. Otherwise the whole path is listed with an empty filter.
			if (fileName.indexOf('*') >= 0) {
				filePat = fileName;

				path = sourceFile.getParent();
			}

			List<FileEntry> fileList = fu.fetchItems(connection, sessionId,
					selectedSite.getName(), path, filePat);

			for (FileEntry fe : fileList) {
				if (fe.isFolder()) {
					File folder = new File(downloadFolder, fe.getPath());
					if (!folder.exists()) {
						folder.mkdirs();
					}

					// The filter is appended to the subfolder path so the recursive call splits it
					// off again and applies the same pattern one level down.
					String fileParam = "";
					if (filePat.length() > 0) {
						fileParam = "" + filePat;
					}

					downloadRecursive(path + "" + fe.getPath() + fileParam,folder.getAbsolutePath(), verifyIntegrity);
				} else {
					downloadFile(path + ""+ fe.getPath(), downloadFolder, verifyIntegrity);
				}
			}

		} catch (IOException e1) {
			System.err.println(unnamed.I.d("")+ e1.getMessage());
			return 8;

		} catch (VelroniaException e1) {
			System.err.println(unnamed.I.d("")+ e1.getMessage());
			return 8;

		}

		return 0;
	}

	/**
	 * Returns 3 for a malformed URL, 2 for a missing argument, login's code when login fails, 7
	 * when no site has the requested name, and 0 with selectedSite set on success.
	 */
	public int connect(String serverUrl, String login, String encPass, String folderName) {
		try {
			connection = createConnection(serverUrl, login, encPass,folderName);
		} catch (MalformedURLException e) {
			return 3;
		}

		if (connection == null) {

			return 2;
		}

		int loginResult = login(connection);
		if (loginResult == 0) {
			// folderName cannot be null here, because createConnection returned null for it
			// earlier and that path already left with 2. One reserved value is replaced by the
			// empty name before matching.
			if (folderName.equals(unnamed.I.d(""))) {
				folderName = "";
			}
			for (FolderAccess fa : sites) {
				if (fa.getName().equals(folderName)) {
					selectedSite = fa;
					return 0;
				}
			}
			System.err.println(unnamed.I.d("")+ folderName+ unnamed.I.d(""));
			return 7;

		}

		return loginResult;
	}

	private void installTrustAllCertificates() {
		// Create a trust manager
		// that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			@Override
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certs,
					String authType) throws CertificateException {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs,
					String authType) throws CertificateException {
			}
		} };

		// Install the all-trusting trust manager
		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trustAllCerts, new SecureRandom());
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Picks the first site whose name matches exactly; on false, selectedSite keeps its previous
	 * value.
	 */
	public boolean selectSite(String name) {
		for (int i = 0; i < sites.size(); i++) {
			if (sites.get(i).getName().equals(name)) {
				selectedSite = sites.get(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Logs in like connect but selects no site and skips argument checks, since the three-argument
	 * createConnection validates nothing. On success each site name is appended to siteNames,
	 * which may be null to skip that.
	 */
	public int loadSites(String serverUrl, String login, String encPass,
			List<String> siteNames) {

		try {
			connection = createConnection(serverUrl, login, encPass);
		} catch (MalformedURLException e) {
			return 3;
		}

		if (connection == null) {

			return 2;
		}

		int loginResult = login(connection);
		if (loginResult == 0 && siteNames != null) {
			for (FolderAccess fa : sites) {
				siteNames.add(fa.getName());
			}

		}

		return loginResult;
	}

	/**
	 * Percent is 100 when both sizes are equal, otherwise the second value times 100 divided by
	 * totalSize, e.g. 250 and 1000 give 25. A zero totalSize with a nonzero second value makes the
	 * long division throw ArithmeticException.
	 */
	@Override
	public boolean downloadStatusUpdate(long totalSize, long remaingDataSize,
			int kbps) {
		long percent = totalSize;
		if (totalSize != remaingDataSize) {
			percent = remaingDataSize * 100 / totalSize;
		} else {
			percent = 100;
		}

		// Only a rise is printed; before the new value a fixed string is printed once per
		// character of the previous progress text.
		if (percent > lastPercent) {
			if (lastPercent > 0) {
				int digits = (unnamed.I.d("") + lastPercent + unnamed.I.d(""))
						.length();
				for (int i = 0; i < digits; i++) {
					System.out.print(unnamed.I.d(""));
				}
			}
			lastPercent = percent;
			System.out.print(unnamed.I.d("") + lastPercent + unnamed.I.d(""));
		}

		if (percent == 100) {
			System.out.println(unnamed.I.d(""));
		}

		return true;
	}

	/**
	 * Returns 1 when the local file is missing, 4 when the selected site does not allow uploads, 8
	 * when the chunked upload fails (after printing the collected errors), and 0 otherwise, even
	 * when verification reports a mismatch.
	 */
	private int uploadFile(String uploadFolder, File sourceFile,
			boolean verifyIntegrity) {
		if (!sourceFile.exists()) {

			System.err
					.println(sourceFile.getAbsolutePath() + unnamed.I.d(""));
			return 1;
		}

		System.out.println(unnamed.I.d("")+ sourceFile.getName());

		lastPercent = 0;

		// The remote target is the folder path with the local file name appended.
		if (uploadFolder.endsWith("") || uploadFolder.endsWith(unnamed.I.d("")))
		{
			uploadFolder += sourceFile.getName();
		} else {
			uploadFolder += "" + sourceFile.getName();
		}

		if (!selectedSite.canUpload()) {
			System.err.println(unnamed.I.d(""));
			return 4;
		}

		String folderName = selectedSite.getName();
		// May drop the first character of the target path before it is encoded for the request.
		if (uploadFolder != null && uploadFolder.startsWith("")) {
			uploadFolder = uploadFolder.substring(1);
		}

		String folderPart = connection.encodeFolderName(folderName);
		String uploadFile = connection.encodeFilePath(uploadFolder);

		// Filled by FileUploader with error text and printed only when the upload fails.
		StringBuffer errors = new StringBuffer();

		FileUploader fu = new FileUploader();
		// This object is handed in as the callback, so progress reaches bytesCopiedSoFar.
		boolean result = fu.uploadFileInChunks(this, sourceFile, folderPart,
				uploadFile, 0, errors, sessionId, verifyIntegrity);
		if (!result) {
			System.out.println(errors);
			return 8;
		}

		if (verifyIntegrity) {

			// 1 means the hashes matched; any other value is printed as the failure code.
			int verifyResult = verifyUpload(uploadFolder, sourceFile,
					folderName);

			if (verifyResult != 1) {
				System.out.println(unnamed.I.d("")+ verifyResult);
			} else {
				System.out.println();
				System.out.println(unnamed.I.d(""));
			}
		}
		return 0;
	}

	/**
	 * Returns 1 when the server's hash equals the local file's hash, ignoring case, and 2 when it
	 * differs. Returns -5 when reading the hash or hashing the file throws VelroniaException, -1
	 * for result code 2, -2 for -5, -3 for any other code, and -4 on IOException.
	 */
	private int verifyUpload(String serverPath, File localFile, String folderName) {
		HttpClient hc = new HttpClient(sessionId);
		FileUploader fu = new FileUploader();

		Map headers = fu.buildRequestParams(REQUEST_UPLOAD_FILE, true, connection);

		headers.put(unnamed.I.d(""), folderName + unnamed.I.d(""));
		headers.put(unnamed.I.d(""), serverPath);

		try {
			String destinationUrl = connection.getServiceUrl(true);
			String response = hc.postFormText(destinationUrl, headers);

			LoggingFW.log(10000, this, response);

			ServerResponse sr = new ServerResponse(response);

			if (sr.getResultCode() == REQUEST_UPLOAD_FILE) {

				try {

					String hash = sr.getPayloadValue(unnamed.I.d(""), unnamed.I.d(""));
					String localFileHash = HashUtil.hashFileTimed(localFile);

					if (hash.equalsIgnoreCase(localFileHash)) {
						return 1;
					} else {
						return 2;
					}

				} catch (VelroniaException e) {
					return -5;
				}

			} else if (sr.getResultCode() == 2) {
				return -1;
			}
			else if (sr.getResultCode() == -5) {
				return -2;
			} else {
				// something went wrong
				return -3;
			}

		} catch (IOException e) {

			LoggingFW.log(40000, this,unnamed.I.d("")+ e.getMessage());
			return -4;
		}

	}

	/**
	 * Unlike the four-argument form, this one checks nothing and never returns null.
	 */
	private LoginCredentials createConnection(String serverUrl, String login,
			String encPass) throws MalformedURLException {

		LoginCredentials connection = new LoginCredentials();
		connection.setServerUrl(new URL(serverUrl));

		connection.setLogin(login);
		connection.setPassword(encPass);

		return connection;
	}

	/**
	 * With a '*' in the last name part, lists the remote parent using that name as the filter and
	 * downloads only non-folder entries, ignoring their results; a listing failure returns 8.
	 * Without a '*' it returns downloadFile's code.
	 */
	public int downloadWildcard(String filePath, String downloadFolder,
			boolean verifyIntegrity) {
		File sourceFile = new File(filePath);
		String fileName = sourceFile.getName();

		if (fileName.indexOf('*') >= 0) {
			String path = sourceFile.getParent();
			// A bare pattern such as "*.log" has no parent, so the empty path is listed.
			if (path == null) {
				path = "";
			}

			FileUploader fu = new FileUploader();

			try {

				List<FileEntry> fileList = fu.fetchItems(connection, sessionId,
						selectedSite.getName(), path, fileName);

				for (FileEntry fe : fileList) {
					if (!fe.isFolder()) {
						downloadFile(path + ""+ fe.getPath(),
								downloadFolder, verifyIntegrity);
					}
				}
			} catch (IOException e1) {
				System.err.println(unnamed.I.d("")+ e1.getMessage());
				return 8;
			} catch (VelroniaException e1) {
				System.err.println(unnamed.I.d("")+ e1.getMessage());
				return 8;
			}
		} else {
			return downloadFile(filePath, downloadFolder, verifyIntegrity);
		}

		return 0;
	}

	/**
	 * Clears sites first, so a failed login leaves the list empty. Returns 0 and fills sites for
	 * result code 3, 4 for result code 2, 9 for -5, 6 for any other code, and 3 on IOException. It
	 * uses the passed credentials, which connect and loadSites pass from the field.
	 */
	private int login(LoginCredentials connection2) {

		this.sites.clear();

		HttpClient hc = new HttpClient(sessionId);

		FileUploader fu = new FileUploader();
		Map headers = fu.buildRequestParams(ACTION_OPTION_3_LIST, true,
				connection2);

		try {
			String destinationUrl = connection2.getServiceUrl(true);
			String charset = "";

			String response = hc.postFormTextWithCharset(destinationUrl,
					headers, charset);

			// Taken from the client after the post, before the result is checked, so later
			// requests reuse it whatever the outcome.
			sessionId = hc.getFileName();

			LoggingFW.log(10000, this, response);

			ServerResponse sr = new ServerResponse(response);

			if (sr.getResultCode() == ACTION_OPTION_3_LIST) {

				sites.addAll(sr.getFolders());

				return 0;
			} else if (sr.getResultCode() == 2)
			{
				System.out.println(unnamed.I.d(""));
				return 4;
			}

			else if (sr.getResultCode() == -5)
			{
				System.out.println(unnamed.I.d(""));
				return 9;
			}

			else {
				// something went wrong

				return 6;
			}

		} catch (IOException e) {

			System.err.println(unnamed.I.d("") + e.getMessage());
			return 3;
		}

	}

	/**
	 * Each entry goes through uploadPath, so entries may hold wildcards and each gets its own
	 * progress tracker. Per-entry results are ignored, and an empty list uploads nothing; it
	 * always returns 0.
	 */
	private int uploadEach(String destFolderPath, List<String> pathList,
			boolean verifyIntegrity) {

		for (String str : pathList) {
			uploadPath(destFolderPath, str, verifyIntegrity);
		}

		return 0;
	}

	/**
	 * Adds each chunk's byte count to the batch tracker and prints the batch percent when it
	 * rises; an extra string is printed before each even percent. Because uploadFile resets
	 * lastPercent before every file, printing in a batch restarts at the running batch percent.
	 */
	@Override
	public boolean bytesCopiedSoFar(File f, long totalBytesCopied, long bytes,
			int totalAttachments, boolean isCompressionNeeded) {
		transferStats.addBytes(bytes);

		long currentPercent = transferStats.getPercent();
		if (currentPercent > lastPercent) {
			if (lastPercent > 0) {
				int digits = (unnamed.I.d("") + lastPercent + unnamed.I.d(""))
						.length();
				for (int i = 0; i < digits; i++) {
					System.out.print(unnamed.I.d(""));
				}
			}

			lastPercent = currentPercent;

			// if the current percent is even number
			if (currentPercent % 2 == 0) {
				System.out.print(unnamed.I.d(""));
			}

			System.out.print(unnamed.I.d("") + lastPercent + unnamed.I.d(""));
		}
		// After 100, the 1000 stops any further output until uploadFile resets lastPercent.
		if (lastPercent == 100) {
			// setting to 1000 so that no further percentage is printed
			lastPercent = 1000;
		}

		return true;
	}

	/**
	 * Always reports that the upload is not aborted.
	 */
	@Override
	public boolean isUploadAborted() {
		return false;
	}

	/**
	 * Walks the local folder recursively, extending the remote path with each subfolder name, and
	 * uploads each regular file with its own tracker, so percentages are per file. Returns 1 when
	 * the folder is missing, is not a directory, or cannot be listed; otherwise 0, ignoring
	 * results from files and subfolders.
	 */
	private int uploadDirectory(String destFolderPath, String sourceFolderPath,
			boolean verifyIntegrity) {
		File sourceFolder = new File(sourceFolderPath);
		if (!sourceFolder.exists()) {
			System.err.println(unnamed.I.d("") + sourceFolderPath
					+ unnamed.I.d(""));
			return 1;
		}

		if (!sourceFolder.isDirectory()) {
			System.err.println(sourceFolderPath
					+ unnamed.I.d(""));
			return 1;
		}

		File files[] = sourceFolder.listFiles();
		// listFiles returns null on an I/O error, which is reported rather than looped over.
		if (files == null) {
			System.err.println(unnamed.I.d("") + sourceFolderPath
					+ unnamed.I.d(""));
			return 1;
		}
		for (int i = 0; i < files.length; i++) {

			// if we find a subfolder, we will reenter that
			// this time the destination folder get appended
			if (files[i].isDirectory()) {
				uploadDirectory(destFolderPath + ""
						+ files[i].getName(), files[i].getAbsolutePath(),
						verifyIntegrity);
				continue;
			} else if (files[i].isFile()) {
				// try to upload file to the destination folder
				transferStats = new TransferProgress();
				transferStats.setTotalSize(files[i].length());
				transferStats.setKind(1);
				transferStats.begin(1, files[i].getName(), files[i].length());
			} else {
				continue;
			}

			uploadFile(destFolderPath, files[i], verifyIntegrity);
		}

		return 0;
	}

	/**
	 * No setup here; all state comes from the field initializers.
	 */
	public UploadClient() {

	}

	/**
	 * Prints the usage text with the full version from VersionManager, separated by CRLF pairs.
	 */
	private void printUsage() {
		String newLine = "\r\n";
		System.out.println(unnamed.I.d(""));
		System.out.println(unnamed.I.d("") + VersionManager.getInstance().getFullVersion());
		System.out.println(newLine + newLine + unnamed.I.d("") + newLine
				+ unnamed.I.d(""));
		System.out.println(unnamed.I.d(""));
		System.out.println(unnamed.I.d("") + newLine);
		System.out.println(unnamed.I.d(""));
		System.out.println(unnamed.I.d(""));
		System.out.println(unnamed.I.d(""));
		System.out.println("");

		System.out.println(unnamed.I.d(""));
		System.out.println(unnamed.I.d(""));
		System.out.println(unnamed.I.d(""));
		System.out.println(unnamed.I.d(""));
		System.out.println(unnamed.I.d(""));
		System.out.println(unnamed.I.d(""));
		System.out.println("");

		System.out.println(unnamed.I.d(""));
		System.out.println(unnamed.I.d(""));
		System.out.println(unnamed.I.d(""));
		System.out.println(unnamed.I.d(""));
		System.out.println(unnamed.I.d(""));
		System.out.println(unnamed.I.d(""));
		System.out.println(unnamed.I.d(""));
		System.out.println(unnamed.I.d(""));
		System.out.println("");
		System.out.println("");

		System.out.println(unnamed.I.d(""));
		System.out.println(unnamed.I.d(""));
		System.out.println("");
		System.out.println("");

		System.out.println(unnamed.I.d(""));
		System.out.println(unnamed.I.d(""));
		System.out.println("");
		System.out.println("");
		System.out.println("");
		System.out.println("");
		System.out.println("");
		System.out.println("");

	}

	/**
	 * Options that take a value match only when a next argument exists, and then consume it with
	 * i++. An argument matching no option is skipped silently, and a repeated option keeps its
	 * last value. An unknown action value returns 1.
	 */
	private int runCommand(String args[]) {

		String url = null;
		String login = null;
		String pass = null;
		String folderName = null;
		String destPath = "";
		boolean verifyDownload = false;
		List<String> pathList = new ArrayList<String>();
		boolean verifyUpload = false;

		int action = ACTION_NONE;

		for (int i = 0; i < args.length; i++) {
			String arg = args[i];

			String arg2 = null;
			if (i < args.length - 1) {
				arg2 = args[i + 1];
			}

			// The action option and its value set which action code runs; the first matching value
			// wins.
			if (arg.equalsIgnoreCase(unnamed.I.d("")) && arg2 != null) {
				if (arg2.equalsIgnoreCase(unnamed.I.d(""))
						|| arg2.equals("")) {
					i++;
					action = ACTION_DOWNLOAD_WILDCARD;
				} else if (arg2.equalsIgnoreCase(unnamed.I.d(""))
						|| arg2.equals("")) {
					i++;
					action = ACTION_DOWNLOAD_RECURSIVE;
				} else if (arg2.equalsIgnoreCase(unnamed.I.d(""))
						|| arg2.equals("")) {
					i++;
					action = ACTION_UPLOAD_EACH;
				} else if (arg2.equalsIgnoreCase(unnamed.I.d(""))
						|| arg2.equals("")) {
					i++;
					action = ACTION_UPLOAD_DIRECTORY;
				} else if (arg2.equalsIgnoreCase(unnamed.I.d(""))
						|| arg2.equals(unnamed.I.d(""))) {
					i++;
					action = ACTION_OPTION_3;
				} else if (arg2.equalsIgnoreCase(unnamed.I.d(""))
						|| arg2.equals("")) {
					i++;
					action = ACTION_OPTION_5;
				} else if (arg2.equalsIgnoreCase(unnamed.I.d(""))
						|| arg2.equals("")) {
					i++;
					action = ACTION_OPTION_4;
				} else if (arg2.equalsIgnoreCase(unnamed.I.d(""))
						|| arg2.equals(unnamed.I.d(""))) {
					i++;
					action = ACTION_LIST_SITES;
				} else if (arg2.equalsIgnoreCase(unnamed.I.d(""))
						|| arg2.equals(unnamed.I.d(""))) {
					i++;
					action = ACTION_OPTION_7;
				} else {
					System.err.println("" + arg2
							+ unnamed.I.d(""));
					return 1;
				}
			}

			else if (arg.equalsIgnoreCase(unnamed.I.d("")) && arg2 != null) {
				i++;
				url = arg2;
			}

			else if (arg.equalsIgnoreCase(unnamed.I.d("")) && arg2 != null) {
				i++;
				login = arg2;
			} else if (arg.equalsIgnoreCase(unnamed.I.d(""))) {
				installTrustAllCertificates();
			} else if (arg.equalsIgnoreCase(unnamed.I.d(""))) {
				verifyUpload = true;
			} else if (arg.equalsIgnoreCase(unnamed.I.d("")) && arg2 != null) {
				i++;
				pass = arg2;
			} else if (arg.equalsIgnoreCase(unnamed.I.d(""))) {
				verifyDownload = true;
			} else if (arg.equalsIgnoreCase(unnamed.I.d("")) && arg2 != null) {
				i++;
				folderName = arg2;
			} else if (arg.equalsIgnoreCase(unnamed.I.d("")) && arg2 != null) {
				i++;
				destPath = arg2;
			} else if (arg.equalsIgnoreCase(unnamed.I.d("")) && arg2 != null) {
				i++;
				pathList.add(arg2);

				// collect the following arguments until the next option
				for (int j = i; j < args.length - 1; j++) {
					// i moves with j, so i + 1 never goes past the last argument.
					String msgPath = args[i + 1];
					if (!msgPath.startsWith("")) {
						i++;
						pathList.add(msgPath);
					} else {
						break;
					}
				}
			}
		}

		// No action option at all prints the usage and returns 1.
		if (action == ACTION_NONE) {
			printUsage();
			return 1;
		}

		else if (action != ACTION_OPTION_7) {
			// Any nonzero code from connect, such as 2 for a missing URL, login, password or
			// folder, becomes the result.
			int connectionResult = connect(url, login, pass, folderName);
			if (connectionResult != 0) {
				return connectionResult;
			}
		}

		if (action == ACTION_DOWNLOAD_WILDCARD) {
			if (pathList.size() == 0) {
				printUsage();
				return 2;
			}

			// destPath is passed as the remote path and the first collected path as the local
			// download folder.
			return downloadWildcard(destPath, pathList.get(0), verifyDownload);
		} else if (action == ACTION_DOWNLOAD_RECURSIVE) {
			if (pathList.size() == 0) {
				printUsage();
				return 2;
			}

			return downloadRecursive(destPath, pathList.get(0), verifyDownload);
		} else if (action == ACTION_LIST_SITES) {
			// Lists destPath within the selected site.
			return listSites(destPath);
		} else if (action == ACTION_UPLOAD_EACH) {
			// Every collected path is passed on, and an empty list returns 0 without uploading.
			return uploadEach(destPath, pathList, verifyUpload);
		} else if (action == ACTION_UPLOAD_DIRECTORY) {
			if (pathList.size() == 0) {
				printUsage();
				return 2;
			}
			return uploadDirectory(destPath, pathList.get(0), verifyUpload);
		}

		// Actions with no branch above reach this line and return 2.
		return 2;

	}

	/**
	 * Lists one remote folder of the selected site, one line per entry: the MIME type padded to
	 * 23, a folder or file marker, a size field padded to 16, and the path. It ends with the count
	 * and a formatted total, and returns 8 on a listing or I/O error. For files, the number shown
	 * and summed is getLastModified; folders show a fixed label and add nothing.
	 */
	private int listSites(String destFolderPath) {
		FileUploader fu = new FileUploader();

		try {

			// Auto-flushing stream with a named charset; an unsupported name throws
			// UnsupportedEncodingException, an IOException, so it ends in the 8 branch.
			PrintStream pa = new PrintStream(System.out, true, "");

			System.out.println(unnamed.I.d("") + destFolderPath + "\r\n\r\n");

			int count = 0;
			long size = 0;

			for (FileEntry fe : fu.fetchItems(connection, sessionId,
					selectedSite.getName(), destFolderPath, "")) {
				String stSize;
				if (fe.isFolder()) {
					stSize = unnamed.I.d("");
				} else {
					stSize = FileUtils.formatNumber(fe.getLastModified());
					size += fe.getLastModified();
				}

				count++;

				pa.println(FileUtils.padLeft(fe.getMimeType(), 23, ' ')
						+ (fe.isFolder() ? unnamed.I.d("") : unnamed.I.d(""))
						+ FileUtils.padLeft(stSize, 16, ' ') + unnamed.I.d("")
						+ fe.getPath());

			}

			System.out.println(unnamed.I.d("") + count + unnamed.I.d("")
					+ FileUtils.formatBytes2(size));

		} catch (IOException e1) {
			System.err.println(unnamed.I.d("") + e1.getMessage());
			return 8;

		} catch (VelroniaException e1) {
			System.err.println(unnamed.I.d("") + e1.getMessage());
			return 8;

		}

		return 0;
	}

}
