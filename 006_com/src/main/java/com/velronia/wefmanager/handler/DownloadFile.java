/*
 * Handles a file download request by finding the requested file, checking the caller's folder
 * rights and that the path stays inside its folder, then streaming it, decrypting it or cleaning
 * its HTML first where needed. Afterwards it sends mail notifications and dispatches hooks.
 * handle() is the entry point: it reads the path from a request parameter or the
 * REQUESTED_FILE_PATH_FOR_DOWNLOAD attribute and splits it at '$' into a mount point and a
 * relative path. sendDownloadNotifications fills a mail template from request and session
 * attributes, sending HTML when the primary template loads and plain text otherwise.
 * notifyUsersForBatchDownload sets request attributes before entering the same notification path,
 * so state flows through the inherited request, response and worker fields and through request and
 * session attributes.
 */
package com.velronia.wefmanager.handler;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileaccess.FileAccessEvent;
import com.velronia.commons.fileaccess.FileAccessMonitor;
import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.ContentTypeFileNameMap;
import com.velronia.commons.util.DirectoryCleaner;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.HtmlDocument2;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.FileDownload;
import com.velronia.wefmanager.bean.NotificationBean;
import com.velronia.wefmanager.hook.HookDispatcher;
import com.velronia.wefmanager.server.WefFileManagerServer;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserFolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.DiagnosticsReport;
import com.velronia.wefmanager.util.KeyProvider;
import com.velronia.wefmanager.util.MailNotifier;
import com.velronia.wefmanager.util.MailSender;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

/**
 * Download handler built on FileDownload; it overrides the 401 and 404 pages, isAllowed and
 * handle, and relies on the inherited request, response, worker, serveFile and addMimeTypes.
 */
public class DownloadFile extends FileDownload {

	/**
	 * Request attribute that handle() reads when the path parameter is missing, so other code can
	 * forward a path without putting it in the query string.
	 */
	public static final String REQUESTED_FILE_PATH_FOR_DOWNLOAD = "RequestFilePathForCustomDownload";
	private static final String LOG_TAG = "DownloadFileHandler";

	/**
	 * Returns the primary mail template from the config folder, fetching it from the patches root
	 * URL and saving it locally the first time; returns null if the fetch or the read fails, which
	 * sendDownloadNotifications treats as a reason to switch to the plain-text template.
	 */
	private String loadConfigContent(){						
		File configFile = new File(StaticConfig.getInstance().getConfigFolder() + 
				StringDecoder.decode("")); 						
		// The template is fetched only when no local copy exists, so a saved or edited copy is
		// reused on later calls.
		if (!configFile.exists()){			
			try {
				String remoteContent  = FileUtils.fetchText(StaticConfig.getInstance().getPatchesRootUrl() + 
						StringDecoder.decode(""));
				FileUtils.writeText(configFile, remoteContent);					
			} catch (VelroniaException e) {			
				LoggingFW.log(30000, this, 
						StringDecoder.decode(""));
				return null;
			}																
		}				
		try {
			String configContent = FileUtils.readText(configFile);
			return configContent;							
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}		
		return null;
	}	
	
	/**
	 * Loads the template, falling back to an older copy or to a default text.
	 * @return The template.
	 */
	private String loadConfigContentOrDefault(){						

		File configFile = new File(StaticConfig.getInstance().getConfigFolder() + 
				StringDecoder.decode("")); 
		
		// The older copy is looked up before the fetch so that it can be moved into place if the
		// download fails.
		File old = DiagnosticsReport.getInstance().findFile(configFile, StringDecoder.decode(""));

		if (!configFile.exists()){			
			try {
				String remoteContent  = FileUtils.fetchText(StaticConfig.getInstance().getPatchesRootUrl() + 
						StringDecoder.decode(""));
				FileUtils.writeText(configFile, remoteContent);					
			} catch (VelroniaException e) {
				boolean notFound = true;
				// renameTo moves the older copy to the expected name; if there is no older copy or
				// the rename returns false, the default text is returned instead.
				if (old != null && old.renameTo(configFile)){
					LoggingFW.log(30000, this, 
							StringDecoder.decode(""));
					notFound = false;
				}
				if (notFound){
					LoggingFW.log(40000, this, StringDecoder.decode(""));
					return StringDecoder.decode("");
				}
			} 																
		}		
		
		try {
			String configContent = FileUtils.readText(configFile);
			return configContent;							
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);		
		}
		
		// This method never returns null, so the caller always gets some template text even when
		// the read fails.
		return StringDecoder.decode("");
	}

	/**
	 * Users are not allowed to even download files that are in folder where
	 * they are not allowed.
	 */
	protected boolean isAllowed() {		
		
		// When earlier code has set this request attribute, the folder rights check is skipped
		// entirely.
		if (request.getAttribute(StringDecoder.decode(""))!=null){
			return true;
		}
			
		String mountingPoint = (String)request.getSession().getAttribute("CurrentMountingPoint");		
		String login = worker.getLoggedUser();
		
		UserHolder uh;
		
		uh = UserManager.getInstance().fetchUserByLogin(login);
		// An unknown login is denied.
		if (uh == null){
			return false;
		}
			
		List<UserFolder> v = uh.getFolderMappings();
		for (int i=0; i < v.size(); i++){
			// Each mapping whose shared folder name is a prefix of the current mounting point is
			// checked; any such mapping without read rights denies access. For example, a mapping
			// "Sales" with read off denies the mounting point "Sales$x".
			if (mountingPoint.startsWith(v.get(i).getSharedFolderNamePk())){
				if (v.get(i).isAllowRead() == false){
					return false;
				}
			}
		}
		// Mounting points that no mapping covers are allowed.
		return true;
	}

	@Override
	protected void send404() {
		worker.sendErrorPage(StringDecoder.decode(""), request, response);
	}
	
	/**
	 * Turns the login held in NotifyToPublicLinkCreator into that user's email. If no user
	 * matches, the raw attribute value is kept, and a default is used when the attribute is
	 * absent. handle() uses the result as the acting identity when nobody is logged in.
	 */
	private String getPublicLinkCreatorEmail(){
		// Use public link creator email if it is available
		String email = (String)request.getAttribute("NotifyToPublicLinkCreator");
		if (email!=null){
			UserHolder uh = UserManager.getInstance().fetchUserByLogin(email);
			if (uh!=null){
				email = uh.getEmail();
			}
		}
		if (email == null){
			email = StringDecoder.decode("");
		}		
		return email;
	}
	
	/**
	 * Only influences the client-info header prefix that handle() builds.
	 */
	private boolean isPublicLinkSelected(){
		if (request.getSession().getAttribute("SelectedPublicLinkId") != null){
			return true;
		}
		return false;
	}
	
	/**
	 * Mails download recipients using the loaded template. The batch path passes a null file and
	 * sets the file-related request attributes itself beforehand.
	 */
	private void sendDownloadNotifications(FolderHolder fI, String mountingPoint, File downloadedFile, boolean success, long timeTaken){

		// A session attribute suppresses notifications for this session; the skip is logged and
		// nothing is sent.
		if (request.getSession().getAttribute(StringDecoder.decode(""))!=null ){			
			LoggingFW.log(20000, this, StringDecoder.decode("") + downloadedFile.getAbsolutePath());
			return;
		}
		
		// Collect recipients that are notified on download
		StringBuffer sb = new StringBuffer();
		// Recipients are the folder's notification entries that have the download flag set, joined
		// with a separator after the first one.
		for (int i=0; i < fI.getNotifications().size(); i++){
			if (((NotificationBean) fI.getNotifications().get(i)).isDownload()){
				if (sb.length() == 0){
					sb.append(((NotificationBean) fI.getNotifications().get(i)).getEmail());
				}else{
					sb.append("").append(((NotificationBean) fI.getNotifications().get(i)).getEmail());
				}			
			}
		}
		
		// Add public link creator if not already in the list
		String plcEmail = (String)request.getAttribute("NotifyToPublicLinkCreator");
		if (plcEmail !=null){
			UserHolder uh = UserManager.getInstance().fetchUserByLogin(plcEmail);
			if (uh!=null){
				plcEmail = uh.getEmail();
			}
			if (sb.toString().toLowerCase().indexOf(plcEmail.toLowerCase()) == -1){
				if (sb.length()==0){
					sb.append(plcEmail);
				}else{
					sb.append("").append(plcEmail);				
				}
			}
		}
		
		// With no recipients, no template is loaded and no mail is sent.
		if (sb.length() == 0){
			return;
		}
		
		boolean tryHTML = true;		
		String template = this.loadConfigContent(); 
		
		// HTML mail is used only when the primary template loads and is non-empty. For example, a
		// failed fetch gives null, so the default template is used and the mail goes out as plain
		// text.
		if (template == null){
			template = loadConfigContentOrDefault();
			tryHTML = false;
		}else if (template.isEmpty()){
			template = loadConfigContentOrDefault();
			tryHTML = false;
		}
		
		// Derive end user's name and email address
		String name = "";
		String email = "";
		
		if ( request.getAttribute("PublicLinkEndUserName") == null){
			name = StringDecoder.decode("");
		}else{
			name = (String)request.getAttribute("PublicLinkEndUserName");
		}
		
		if ( request.getAttribute("PublicLinkEndUserEmail") == null){
			email = StringDecoder.decode("");
		}else{
			email = (String)request.getAttribute("PublicLinkEndUserEmail");
		}
		
		String company = "";
		
		String lEmail = "";
		// When a session attribute holds an address different from the end-user email, the two are
		// merged. An empty or default end-user email is replaced outright; otherwise both are
		// combined, with different wrapping for HTML and text mail.
		if ((lEmail = (String)request.getSession().getAttribute("")) != null && !lEmail.equalsIgnoreCase(email)){								
			if (email.isEmpty() || email.equalsIgnoreCase(StringDecoder.decode(""))){
				email = lEmail;
			}else if (tryHTML){
				email =  lEmail + StringDecoder.decode("") + email + StringDecoder.decode("");
			}else{
				email =  lEmail + StringDecoder.decode("") + email;
			}
		}
		
		// Capture company and user full name
		String fullName;
		// Session full name and company override the request-derived name and the empty company.
		if ((fullName = (String)request.getSession().getAttribute("eu4PL_FullName")) != null){
			name = fullName;
		}
		String sessionCompany;
		if ((sessionCompany = (String)request.getSession().getAttribute("eu4PL_Company")) != null){
			company = sessionCompany;
		}

		String fromEmail = AppConfig.getInstance().getStringValue(StringDecoder.decode(""), StringDecoder.decode(""));				
		
		// Populate global tags
		Hashtable<String, String> tags = new Hashtable<String, String>();
		UserHolder uh;
		String login = worker.getLoggedUser();
		uh = UserManager.getInstance().fetchUserByLogin(login);
		
		if (uh!=null && !uh.getLogin().equalsIgnoreCase(worker.getLoggedUser())){
			tags.put("UserName", uh.getFullName()); 
		}else{
			tags.put("UserName", StringDecoder.decode("")); 
		}
		
		String clientIp;
		// The client address comes from the forwarded header only when the
		// UseForwardedIPForLogging property (default "false") matches the expected value and the
		// header is non-empty; otherwise it is read from the request.
		if (System.getProperty("UseForwardedIPForLogging", "false").equals(StringDecoder.decode(""))){
			String forwardedHeader = request.getHeader(StringDecoder.decode(""));
			if (forwardedHeader != null && forwardedHeader.length() != 0){
				clientIp = FileUtils.extractForwardedAddress(forwardedHeader, true);
			}else{
				clientIp = ClientIpResolver.getClientAddress(request);
			}
		}else{
			clientIp = ClientIpResolver.getClientAddress(request);
		}

		boolean isQuickShare = false;
		// Special mounting-point keys are replaced with display names, and quick-share downloads
		// are flagged so the path tag shows only the file name.
		if (mountingPoint.equals("SYNAMAN_USER_HOME")){
			mountingPoint = StringDecoder.decode(""); 
		}else if (mountingPoint.equals("QUICK_SHARE_MP")){
			mountingPoint = StringDecoder.decode("");
			isQuickShare = true;
		}
				
		// File tags come from one of three sources: a public-link folder download (folder name
		// plus the file's size), attributes preset by the caller such as the batch path, or the
		// downloaded file itself.
		if (request.getAttribute("DownloadedFolderNameForPublicLinks") != null){
			tags.put("FileName", StringDecoder.decode(""));
			tags.put(StringDecoder.decode(""), (String)request.getAttribute("DownloadedFolderNameForPublicLinks"));
			tags.put(StringDecoder.decode(""), 
											FileUtils.formatSize(downloadedFile.length()));
		}else if (request.getAttribute(StringDecoder.decode("")) != null){
			tags.put("FileName", (String)request.getAttribute(StringDecoder.decode("")));
			tags.put(StringDecoder.decode(""), (String)request.getAttribute(StringDecoder.decode("")));
			tags.put(StringDecoder.decode(""), (String)request.getAttribute(StringDecoder.decode("")));				
		}else{
			tags.put("FileName", downloadedFile.getName());
			if (isQuickShare){
				tags.put(StringDecoder.decode(""), downloadedFile.getName());// Do not disclose the mounting point name
			}else{
				tags.put(StringDecoder.decode(""), fI.getRelativePath(downloadedFile));
			}			
			tags.put(StringDecoder.decode(""), 
											FileUtils.formatSize(downloadedFile.length()));
		}			
		
		tags.put(StringDecoder.decode(""), name);
		tags.put(StringDecoder.decode(""), email);		
		tags.put(StringDecoder.decode(""), company);		
		tags.put(StringDecoder.decode(""), mountingPoint);
		
		tags.put(StringDecoder.decode(""), FileUtils.formatDuration(timeTaken));		
		tags.put(StringDecoder.decode(""), clientIp);

		// The Status tag reflects whether serveFile reported success.
		tags.put("Status", success ? StringDecoder.decode("") : StringDecoder.decode(""));
		tags.put(StringDecoder.decode(""), this.getConnectingUrl());		
		
		// The last argument selects HTML or text handling during substitution, matching the mail
		// type chosen above.
		String msg = FileUtils.populateTemplate( template, tags, tryHTML ? StringDecoder.decode("") : StringDecoder.decode(""));
		
		int status;
		if (tryHTML){
			MailSender  mailSender = new MailSender();
			status = mailSender.sendHtmlNotification(sb.toString(), 
					fromEmail, 
					msg);				
		}else{
			MailSender  mailSender = new MailSender();
			status = mailSender.sendTextNotification(sb.toString(), 
					fromEmail, 
					msg);					
		}
		
		// Only status 3 from MailSender is logged as an error; other statuses are not checked.
		if (status == 3){
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}
	}
	
	
	/**
	 * Returns the public link end user's email address, or a default
	 * value when it is not available.
	 */
	private String getSessionUserName(){
		String u;
		
		// An empty attribute is treated the same as a missing one.
		if ((u = (String)request.getAttribute("PublicLinkEndUserEmail")) == null || u.isEmpty()){
			u = StringDecoder.decode("");
		}
		return u;
	}
	
	/**
	 * Returns true when dstFile holds usable content: status 1 means it was decrypted, and status
	 * -3 leads to a plain copy attempt followed by true. Status -4, any other status, or a folder
	 * that is not encrypted for this user returns false, which makes handle() stop. For public
	 * links, encryption is looked up under the link creator's name through
	 * getSessionUserNameOrLogin.
	 */
	public boolean decryptFileIfNecessary(String mountPoint, File srcFile, File dstFile){
		
		if ( UserManager.getInstance().isFolderEncrypted(mountPoint, this.getSessionUserNameOrLogin()) ){
			int status = new FileCipher().decryptFile(srcFile, dstFile, KeyProvider.getInstance().getKey());
			if (status == 1){
				LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + srcFile);
				return true;
			}else if (status == -4){
				LoggingFW.log(40000, this, 
						StringDecoder.decode(""));							
			}else if (status == -3){
				try {
					FileUtils.copyFile(srcFile, dstFile);
				} catch (IOException e) {
					LoggingFW.log(40000, this, 
							StringDecoder.decode("") + e.getMessage());							
				}
				LoggingFW.log(10000, LOG_TAG, srcFile + StringDecoder.decode(""));				
				return true;
			}else{	
				LoggingFW.log(40000, this, StringDecoder.decode("") + srcFile + StringDecoder.decode("") + status);							
			}
		}
		return false;
	}
	
	
	public void notifyUsersForBatchDownload(String mountingPoint, String relaPath, String fileNames, boolean success, boolean t, long timeTaken){
		// The relative path and file names are stored as request attributes before notifying,
		// because the batch path passes no single file to sendDownloadNotifications.
		request.setAttribute(StringDecoder.decode(""), relaPath);
		request.setAttribute(StringDecoder.decode(""), fileNames);
		FolderHolder fI = findFolderHolder(mountingPoint);				

		sendDownloadNotifications(fI, mountingPoint, null, success, timeTaken);

		File rootFolder;
		// A blank relative path resolves the names directly under the folder root.
		if (relaPath!=null && relaPath.trim().length() != 0){
			rootFolder = new File (fI.getPath(), relaPath);
		}else{
			rootFolder = new File (fI.getPath());
		}
		// fileNames is split into relative paths, and each one is resolved under rootFolder for
		// the hook dispatch.
		List<String> paths = FileUtils.splitPaths(fileNames);
		List<File> files = new ArrayList<File>();
		for (int i=0; i < paths.size(); i++){
			String path = paths.get(i);	
			files.add(new File (rootFolder, path));								
		}		

		HookDispatcher.getInstance().dispatch(request, files, 1, worker.getLoggedUser() == null ? 
								StringDecoder.decode("") : worker.getLoggedUser(), 
									1, this, null);		
	}		
	
	/**
	 * Copies src into a temp file with the same name after passing its HTML through
	 * HtmlDocument2.removeUnsafeTags. If reading fails, the error is logged and the temp file is
	 * still returned, possibly empty.
	 */
	private File createPreviewFile (File src){
		File f = TempFileManager.getInstance().createTempFile("Preview", true , src.getName());
		try {
			String content = FileUtils.readText(src);
			HtmlDocument2 doc = new HtmlDocument2(content);
			doc.removeUnsafeTags();
			FileUtils.writeText(f, doc.getHtml() );					
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + src);
		}
		return f;
	}
	
	/**
	 * For public links return earlier retrieved value.
	 * From session retrieve the user's name
	 */
	private String getSessionUserNameOrLogin(){		
		
		// The stored public-link user name is returned only when the session holds it and the
		// originalOperator request attribute matches a fixed value, ignoring case; otherwise the
		// logged-in user is returned.
		if (request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE") != null && 
		(request.getAttribute("originalOperator") != null) && 
		(request.getAttribute("originalOperator").toString().equalsIgnoreCase(StringDecoder.decode("")))){
			return request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE").toString(); 
		}
		
		return worker.getLoggedUser();		
	}
	
	
	/**
	 * Swaps in a processed preview copy only when the process.html.files.b4.preview property
	 * matches, the request is a preview, and the content type ends with text/html. addMimeTypes
	 * registers the handler's extra mappings before the lookup.
	 */
	private File resolveServedFile (File candidate, boolean isPreview){
		if (!System.getProperty("process.html.files.b4.preview", "false").equals(StringDecoder.decode(""))){
			return candidate;
		}
		if (!isPreview){
			return candidate;
		}
		ContentTypeFileNameMap ct = new ContentTypeFileNameMap();
		this.addMimeTypes(ct);							
		if (ct.getContentTypeFor(candidate.getName()).endsWith("text/html")){
			return createPreviewFile(candidate); // Create an HTML preview file.
		}
		return candidate;
	}
	
	/**
	 * Both paths are made absolute and normalized before a name-by-name prefix test. For example,
	 * base /data/share and candidate /data/share/../etc/x normalize to /data/etc/x, which gives
	 * false; /data/shareX is also not inside /data/share.
	 */
	private static boolean isInsideFolder (File base, File candidate){
		Path basePath = base.toPath().toAbsolutePath().normalize();
		Path candidatePath = candidate.toPath().toAbsolutePath().normalize();
		return candidatePath.startsWith(basePath);
	}
	
	/**
	 * Public-link sessions resolve the folder for the stored user name, and other sessions resolve
	 * it from the request; the result can be null, which handle() checks.
	 */
	private FolderHolder findFolderHolder (String mountingPoint){
		FolderHolder fI;
		Object o = request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE");
		if (o == null){
			fI = UserManager.getInstance().fetchFolderByPk(mountingPoint, request);
		}else{
			String userName = (String)o;
			fI = UserManager.getInstance().fetchFolderByPk(mountingPoint, userName);
		}
		return fI;
	}
	
	@Override
	protected void send401() {
		worker.sendErrorPage(StringDecoder.decode(""), request, response);
	}
	
	@Override
	public boolean handle(){
		boolean status;
		// The path is Base64-decoded as UTF-8 when a flag parameter matches, and HTML-unescaped
		// otherwise, for example "Docs$a&amp;b.txt" becomes "Docs$a&b.txt". UTF-8 is always
		// supported, so the empty catch cannot be reached.
		String mountingPoint = request.getParameter(StringDecoder.decode(""));	
		if (mountingPoint == null){
			mountingPoint = (String)request.getAttribute(REQUESTED_FILE_PATH_FOR_DOWNLOAD);
		}
		if (mountingPoint==null){
			send404();
			LoggingFW.log(40000, this, 
					StringDecoder.decode("") + getAllRequestAttributes() + 
					StringDecoder.decode("") +	getAllSessionAttributes());
			// True means the request was handled, since an error page has already been sent.
			status = true;
			return status;
		}else if (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""))){
			try {
				mountingPoint = new String(Base64Codec.decode(mountingPoint.toCharArray()), "UTF-8");
			} catch (UnsupportedEncodingException e) {
									
			}
		}else{
			mountingPoint = StringEscapeUtils.unescapeHtml(mountingPoint);
		}
		
		
		// Read rights are checked before the path is examined; a denial raises a type 4 event mail
		// and a 401.
		if (!isAllowed()){
			MailNotifier.getInstance().notifyEvent(request, 4, 
					StringDecoder.decode("") + mountingPoint, worker.getLoggedUser());
			send401();
			status = true;					
			return status;
		}else if ((mountingPoint.indexOf(StringDecoder.decode("")) >= 0) ||
				(mountingPoint.indexOf(StringDecoder.decode("")) >= 0)	
		){
			// Paths containing either of the two rejected substrings get a 404 and a type 2 event;
			// a missing login is reported under a default name.
			send404();
			MailNotifier.getInstance().notifyEvent(request, 2, 
					StringDecoder.decode("") + mountingPoint, 
						worker.getLoggedUser() == null ? 
								StringDecoder.decode("") : worker.getLoggedUser());
			status = true;					
			return status;					
		}
		
		boolean servingTempFile = false;
		String requestPath = request.getParameter("path");		
		if (requestPath != null && requestPath.equals(StringDecoder.decode(""))){
			servingTempFile = true;					
		}
		
		File srcFile=null;
		
		// Serve up temp file and return		
		
		if (servingTempFile){
			// The temp file name is the session id followed by the requested name, so a session
			// reaches only files prefixed with its own id, and isInsideFolder keeps the result
			// under the temp directory.
			srcFile = new File(WefFileManagerServer.tempDirPath, request.getSession().getId() + "" + mountingPoint);
			File tempBase = new File(WefFileManagerServer.tempDirPath, "");
			if (isInsideFolder(tempBase, srcFile) && srcFile.exists()){
				long s = System.currentTimeMillis();
				boolean success = serveFile(srcFile, true, mountingPoint);
				Object o;
				// Temp-file downloads send notifications only for public-link shared folders.
				if ((o = request.getAttribute("SharedFolderNameForPublicLinks")) != null){
					FolderHolder fI = findFolderHolder((String)o);					
					sendDownloadNotifications(fI, (String)o, srcFile, success, System.currentTimeMillis() - s);
				}					
			}else{
				Auditor.getInstance().log(request, 14, StringDecoder.decode("") + mountingPoint);
				send404();
			}
			status = true;					
			return status;					
		}

		String currMountingPoint = (String)request.getSession().getAttribute("CurrentMountingPoint");
		
		// The requested path must start with the session's current mounting point: with current
		// "Docs", a request for "Sales$x" gets a 401.
		if (servingTempFile==false && mountingPoint.startsWith(currMountingPoint) == false){
			// This means user is trying to view a file whose path does not start from what he is currently allowed
			MailNotifier.getInstance().notifyEvent(request, 2, 
					StringDecoder.decode("") + mountingPoint, worker.getLoggedUser());
			send401();
			status = true;					
			return status;					
		}	
		LoggingFW.log(10000, this, StringDecoder.decode("") + mountingPoint);
		// '$' separates the mount point from the relative path: "Docs$reports/q1.pdf" gives
		// mountPoint "Docs" and filePath "reports/q1.pdf".
		int pos = mountingPoint.indexOf('$');
		
		if (servingTempFile==false && pos < 0){
			Auditor.getInstance().log(request, 14, StringDecoder.decode("") + mountingPoint);
			send404();
			status = true;					
			return status;					
		}
		String mountPoint = mountingPoint.substring(0, pos);
		FolderHolder fI = findFolderHolder(mountPoint);
		if (fI==null){
			Auditor.getInstance().log(request, 14, StringDecoder.decode("") + mountingPoint);
			send404();
			status = true;					
			return status;					
		}		
		String filePath = mountingPoint.substring(pos+1);
		
		srcFile = new File (fI.getPath(), filePath);
		// The relative path is resolved under the folder and rechecked so that ".." segments
		// cannot leave the folder.
		if (!isInsideFolder(new File(fI.getPath()), srcFile)){
			Auditor.getInstance().log(request, 14, StringDecoder.decode("") + mountingPoint);
			send404();
			status = true;					
			return status;					
		}
				
		// Decrypt the file if it was encrypted.
		File dstFile = srcFile;
		File encryptedSourceFileTemp_2_BeCleaned=null;
		// For encrypted folders, the clear copy goes into a new temp directory under the same
		// name, so the served file name does not change. If decryption fails, false is returned
		// without sending an error page.
		if (fI.isEncrypted()){
			encryptedSourceFileTemp_2_BeCleaned = TempFileManager.getInstance().createTempDirectory();
			dstFile = new File (encryptedSourceFileTemp_2_BeCleaned, srcFile.getName());
			if (!decryptFileIfNecessary(currMountingPoint, srcFile, dstFile)){
				LoggingFW.log(40000, this, StringDecoder.decode("") + srcFile);					
				return false;
			}
		}
		
		boolean previewMode = false;
		String showDialogStr = null;
		// Preview mode turns off the attachment flag passed to serveFile and suppresses download
		// notifications.
		if ((showDialogStr = request.getParameter(StringDecoder.decode("")))!=null &&
				showDialogStr.equals(StringDecoder.decode(""))){
			previewMode = true;
		}

		// Existence is checked on dstFile, the decrypted copy when there is one; a missing path or
		// a directory gets a 404.
		if (!dstFile.exists() || !dstFile.isFile()){
			Auditor.getInstance().log(request, 14, StringDecoder.decode("") + mountingPoint);
			send404();
			status = true;					
		}else{
			Auditor.getInstance().log(request, 11, srcFile.getPath());
			long startTime = System.currentTimeMillis();
			
			// Check to see if resume is being asked
			long resumeAt = 0;
			// The resume offset is used only when the parameter is numeric; otherwise serving
			// starts at byte 0.
			if (request.getParameter(StringDecoder.decode("")) != null){
				if (FileUtils.isNumeric(request.getParameter(StringDecoder.decode("")))){
					resumeAt = Long.parseLong((String)request.getParameter(StringDecoder.decode("")));
				}
			}

			// Update counter
			Long v;
			boolean usageUpdated = false;
			// The usage counter grows only if the session already holds one: 1000 plus a 250-byte
			// file gives 1250. Updating it also skips the hook dispatch below.
			if ((v = (Long)request.getSession().getAttribute(StringDecoder.decode(""))) == null){
				
			}else{	
				v = new Long(v.longValue() + srcFile.length());
				request.getSession().setAttribute(StringDecoder.decode(""), v);
				usageUpdated = true;
			}			
			
			String header = request.getHeader(StringDecoder.decode(""));				
			String headerPrefix;
			if (isPublicLinkSelected()){
				headerPrefix = "";
			}else if (header != null && header.equalsIgnoreCase(StringDecoder.decode(""))){
				headerPrefix = "";
			}else{
				headerPrefix = "";
			}
			String clientInfo = headerPrefix + header;
			
			// Read events are reported under the logged-in user, or under the public-link
			// creator's email when nobody is logged in.
			FileAccessMonitor.getInstance().notifyListeners(
					null, srcFile, FileAccessEvent.faRead, 
					this.worker.getLoggedUser() == null ? 
								getPublicLinkCreatorEmail() : worker.getLoggedUser(),										
					ClientIpResolver.getClientAddress(request),
					clientInfo,
					getSessionUserName(),
					mountPoint, 2);
													
				
			File potentialPreviewFile = resolveServedFile (dstFile, previewMode);
				
			boolean success = serveFile(potentialPreviewFile, 
						!previewMode,										
						null,
						resumeAt);
				
			// The measured time covers only the serving step, not the decryption.
			long timeTaken = System.currentTimeMillis() - startTime;
				
			if (!previewMode){
				sendDownloadNotifications (fI, mountPoint,  srcFile, success, timeTaken);
			}
			// Hooks run only after a successful transfer in sessions without a usage counter.
			if (usageUpdated == false && success){
				HookDispatcher.getInstance().dispatchSingleFile(request, srcFile, 1, worker.getLoggedUser() == null ? 
										getPublicLinkCreatorEmail() : worker.getLoggedUser(), 1, this, null);
			}
			
			// Clean up the temporary clear-text copy
			if (encryptedSourceFileTemp_2_BeCleaned!=null){
				// The decrypted clear-text copy is removed once it has been served.
				DirectoryCleaner.cleanDirectory(encryptedSourceFileTemp_2_BeCleaned);
			}			
			status = true;					
		}
		
		return status;
	}
}
