/*
 * Serves a web file manager to mobile devices: handle reads an action parameter and routes to
 * browsing, file properties, download, zip, unzip, email, a token page, delete or upload, and
 * otherwise lists the user's mounting points. The file operations first call
 * createRequestFileHolder, which Base64-decodes the path parameter, splits off the mounting-point
 * prefix ending at '$', resolves the rest under that mount's folder and falls back to the mount
 * root when the result lies outside it. Each operation renders through request attributes and
 * dispatchToJsp, and openItem chooses between a folder listing and a file-info page. Files in
 * encrypted folders are served or mailed as decrypted temporary copies, which are deleted
 * afterwards, and most operations are also written to the Auditor.
 */
package com.velronia.wefmanager.handler.mobile;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.server.FileManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileaccess.FileAccessEvent;
import com.velronia.commons.fileaccess.FileAccessMonitor;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.Base64Codec;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.webdav.WebDavPermissions.WebResPerm;
import com.velronia.wefmanager.bean.FileFolderHolder4MobileDevices;
import com.velronia.wefmanager.handler.UploadFile;
import com.velronia.wefmanager.maintenance.SmtpAttachmentLinker;
import com.velronia.wefmanager.recycler.RecycleBinManager;
import com.velronia.wefmanager.server.WefFileManagerServer;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.MailSender;
import com.velronia.wefmanager.util.KeyProvider;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.StringDecoder;

/**
 * 
 * This class provides handler implementation to handle all requests coming from
 * mobile devices.
 * 
 */
public class MDHandler extends BaseRequestHandler {
	/**
	 * Builds the token by joining n1*n3, 20 random characters, n2 times the hash of those
	 * characters plus the timestamp, and the timestamp itself. The casts to long keep the products
	 * exact: n3 can reach Integer.MAX_VALUE, and 4931*n3 would overflow an int. For example, n3 =
	 * 2 gives the prefix 9862.
	 */
	private String createSessionToken() {
		final char chars[] = StringDecoder.decode("").toCharArray();
		final int n1 = 4931;
		final int n2 = 4999;
		final int n3 = FileUtils.randomInt(0, Integer.MAX_VALUE);
		final long n4 = (long) n1 * n3;

		// create a random string
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < 20; i++) {
			final int n5 = FileUtils.randomInt(0, chars.length - 1);
			buff.append(chars[n5]);
		}

		// read the timestamp, initializing it on first use
		if (System.getProperty(StringDecoder.decode("")) == null) {
			System.setProperty(StringDecoder.decode(""), "" + System.currentTimeMillis());
		}
		final String value = System.getProperty(StringDecoder.decode(""));

		// add time stamp and compute a number from the buffer's hash
		buff.append(StringDecoder.decode("")).append(value);
		// hashCode may be negative, so n5 can be negative, but a 4999 multiple of an int always
		// fits in a long.
		final long n5 = (long) n2 * buff.toString().hashCode();
		final String result = n4 + "" + buff.toString() + "" + n5 + "" + value;
		return result;
	}

	/**
	 * Reverses the Base64 encoding applied by decodeString. If the charset is not supported it
	 * returns the input unchanged, and a null input throws NullPointerException from toCharArray.
	 */
	private String decodeText(String inString) {
		try {
			return new String(Base64Codec.decode(inString.toCharArray()), "");
		} catch (UnsupportedEncodingException e) {
			return inString;
		}
	}

	private void showTokenPage() {
		// The token attribute is set only when this configuration flag is false; the page is
		// dispatched either way.
		if (!AppConfig.getInstance().getBooleanValue("")) {
			request.setAttribute(StringDecoder.decode(""), createSessionToken());
		}
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Always returns true. A missing or unrecognised action falls through to the mounting-point
	 * list.
	 */
	@Override
	public boolean handle() {
		final UserHolder loggedInUser = getCurrentUser();
		String action = request.getParameter(StringDecoder.decode(""));
		// These defaults are set before routing, so any page dispatched by the chosen operation
		// can read them.
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), "");
		if (action != null && action.equals(StringDecoder.decode(""))) {
			showRequestedItem(loggedInUser);
		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			showFileProperties();
		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			downloadFile();
		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			zipFile(loggedInUser);
		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			unzipFile(loggedInUser);
		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			emailFile();
		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			showTokenPage();
		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			deleteFile(loggedInUser);
		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			uploadFiles(loggedInUser);
		} else {
			listMountingPoints(loggedInUser);
		}
		return true;
	}

	/**
	 * Scans the folder twice over one sorted array, so folders come before files and each group
	 * keeps the sorted order. Folders are added only when includeSubFolders allows it for this
	 * mount, but files are always listed.
	 */
	private void listFolder(File folderHandle, String mountPoint, String parent) {
		File[] fileList = folderHandle.listFiles();

		// Sort file list
		if (fileList != null) {
			// File.compareTo orders by pathname in the platform's way, so this is a pathname sort
			// and not a natural sort.
			Arrays.sort(fileList);
		}

		// create list of FileFolderHolder4MobileDevices
		final List<FileFolderHolder4MobileDevices> list = new ArrayList<FileFolderHolder4MobileDevices>();

		// add folders first
		if (new WefFileManagerServer().includeSubFolders(request, mountPoint)) {
			addFileEntries(parent, fileList, list, false); // folders
		}

		// Then add files
		addFileEntries(parent, fileList, list, true); // files only

		// forward to the JSP
		setParentPathAttribute(createRequestFileHolder());
		request.setAttribute(StringDecoder.decode(""), list);
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Mails the requested file. A file over the attachment limit is sent as link text and nothing
	 * is attached; a smaller file is attached, using a decrypted copy if its folder is encrypted.
	 * A missing recipient list or message, or no current user, sends the form back with the file
	 * name.
	 */
	private void emailFile() {
		final RequestFileHolder holder = createRequestFileHolder();
		final String subject = request.getParameter(StringDecoder.decode(""));
		final String recipients = request.getParameter("");
		final String message = request.getParameter("");

		// Do sanity check before we do anything
		// At least one recipient is required ...
		if (recipients == null || recipients.trim().length() == 0 || message == null || message.trim().length() == 0) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
			request.setAttribute(StringDecoder.decode(""), holder.file.getName());
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}

		final UserHolder uh = getCurrentUser();
		if (uh == null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
			request.setAttribute(StringDecoder.decode(""), holder.file.getName());
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}

		// Determine if the file should be sent as attachment
		// or as a link
		final String clientIpAddr = ClientIpResolver.getClientAddress(request);
		final List<File> fileList = new ArrayList<File>(5);
		String zipFileAbs = null;
		File tempDecrypted = null;
		String text = "";
		fileList.add(holder.file);
		// The test is strict, so a file exactly at the limit is attached. For example, with a
		// limit of 10 MB a 12 MB file takes the link branch.
		if (holder.file.length() > SmtpAttachmentLinker.getInstance().getMaxAttachmentSize()) {
			// send as a link
			text = SmtpAttachmentLinker.getInstance().createLinkWithNotes(fileList, clientIpAddr, holder.mountPoint,
					uh.getLogin());

			// create a temporary file
			try {
				final File temp = File.createTempFile(StringDecoder.decode(""), StringDecoder.decode(""));
				zipFileAbs = temp.getAbsolutePath();
			} catch (IOException e) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
				showError(StringDecoder.decode(""));
				return;
			}
			// The attachment list is emptied so only the link text reaches the recipients.
			fileList.clear();
			text = new StringBuilder(StringDecoder.decode("")).append(text).toString();
		} else {
			final File decrypted = resolveEncryptedFile(holder);
			// Remove the original file add the decrypted version
			if (!decrypted.equals(holder.file)) {
				fileList.clear();
				fileList.add(decrypted);
				// Only a copy under the temp manager's base directory is marked for deletion, so
				// the user's own file is never removed here.
				if (decrypted.getAbsolutePath().startsWith(TempFileManager.getInstance().getBaseDirectory())) {
					tempDecrypted = decrypted;
				}
			}
		}

		// error stays null only if sendMail returns without a VelroniaException, and it picks the
		// message shown below.
		String error = null;
		try {
			final String message2 = new StringBuilder(StringDecoder.decode("")).append(message).toString() + text
					+ StringDecoder.decode("");

			// write to auditing log
			Auditor.getInstance().log(request, 22, holder.file.getAbsolutePath());

			new MailSender().sendMail(uh.getEmail(), uh.getFullName(), recipients, "", "", subject, message2,
					fileList, true, true, true);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			error = e.getMessage();
		} finally {
			// Delete the temporary file...
			if (tempDecrypted != null) {
				tempDecrypted.delete();
			}
		}

		// The temporary file from the link branch is deleted after the send, whatever its outcome.
		if (zipFileAbs != null) {
			new File(zipFileAbs).delete();
		}

		// if email sent successfully ...
		if (error == null) {
			showMessage(StringDecoder.decode(""));
		} else {
			showMessage(StringDecoder.decode(""));
		}
	}

	/**
	 * Builds the top-level list of mounting points. If fetching them fails, the error is logged
	 * and an empty list is rendered. Only points the user may read are included.
	 */
	private void listMountingPoints(UserHolder userHolder) {
		// fetch mount points from FileManager module
		MountingPoint[] points = null;
		try {
			points = FileManager.getInstance().getMountingPoints(request);
		} catch (AFEException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(userHolder.getLogin())
					.toString());
		}

		// populate a list with mount point names and paths
		List<FileFolderHolder4MobileDevices> list = new ArrayList<FileFolderHolder4MobileDevices>();
		if (points != null) {
			for (int i = 0; i < points.length; i++) {
				// only include points that can be accessed...
				if (points[i].isReadAllowed()) {
					// The path is Base64-encoded, so that createRequestFileHolder can decode it
					// when the entry is later requested.
					final String path = decodeString(points[i].getPath());
					final FileFolderHolder4MobileDevices properties = new FileFolderHolder4MobileDevices();
					properties.setFile(false);
					properties.setName(points[i].getFriendlyName());
					properties.setPath(path);
					list.add(properties);
				}
			}
		}

		// forward to the JSP
		request.setAttribute(StringDecoder.decode(""), list);
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Example: if the parameter decodes to "Docs$/a/b.txt", mountPoint becomes "Docs$",
	 * relativePath becomes "/a/b.txt" and file becomes that path under the mount's folder. If
	 * there is no '$', or it is the first character, the whole string is taken as the mount point
	 * and relativePath is empty.
	 */
	private RequestFileHolder createRequestFileHolder() {
		final RequestFileHolder h = new RequestFileHolder();
		final String sFile = request.getParameter(StringDecoder.decode(""));
		final String folderName = decodeText(sFile);

		final WefFileManagerServer server = new WefFileManagerServer();

		// determine mounting point
		h.mountPoint = trimAtDollar(folderName, true);

		// remove mounting point
		h.relativePath = folderName.substring(h.mountPoint.length());
		final File mountPointFolder = server.getAbsolutePathFromMountingPoint(request, h.mountPoint);
		// When mountPointFolder is null, File(File, String) acts like the one-argument
		// constructor, so only the relative path is used.
		h.file = new File(mountPointFolder, h.relativePath.toString());
		h.path = folderName;
		// A path that resolves outside the mount, for example through "..", is reset to the mount
		// root instead of being used.
		if (!isInsideFolder(mountPointFolder != null ? mountPointFolder : new File(""), h.file)) {
			h.relativePath = "";
			h.file = new File(mountPointFolder, "");
			h.path = h.mountPoint;
		}
		return h;
	}

	/**
	 * Compares canonical paths, which resolve "..", "." and symbolic links. The trailing separator
	 * keeps a sibling such as /data/mount2 from matching a base of /data/mount. If
	 * canonicalisation fails the result is false, which makes the caller fall back to the mount
	 * root.
	 */
	private boolean isInsideFolder(File base, File target) {
		try {
			final String basePath = base.getCanonicalPath();
			final String targetPath = target.getCanonicalPath();
			final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * With bFiles true it takes regular files; with false it takes every entry that is not a
	 * regular file. Each entry's path is its name appended to parent and then Base64-encoded.
	 */
	private void addFileEntries(String parent, final File[] fileList, final List<FileFolderHolder4MobileDevices> list,
			boolean bFiles) {
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].isFile() == bFiles) {
				final FileFolderHolder4MobileDevices properties = new FileFolderHolder4MobileDevices();
				final String path = decodeString(new StringBuilder(parent).append("").append(fileList[i].getName())
						.toString());
				properties.setFile(bFiles);
				properties.setName(fileList[i].getName());
				properties.setPath(path);
				list.add(properties);
			}
		}
	}

	/**
	 * Stores the target folder and the mount point in the session, then hands the same request,
	 * response, authorization level and worker to UploadFile. Its result is not checked, so the
	 * audit entry and the refreshed view follow either way.
	 */
	private void uploadFiles(UserHolder userHolder) {
		final RequestFileHolder holder = createRequestFileHolder();
		request.getSession().setAttribute("", holder.file.getAbsolutePath());
		request.getSession().setAttribute("", holder.mountPoint);

		// let the regular upload handler do the work
		final UploadFile uploader = new UploadFile();
		uploader.setRequest(request);
		uploader.setResponse(response);
		uploader.setAuthorizationLevel(getAuthorizationLevel());
		uploader.setWorker(worker);
		uploader.handle();

		// write to auditing log
		Auditor.getInstance().log(request, 12, holder.file.getAbsolutePath());
		// The item shown is rebuilt from the request parameter, so the view returns to the folder
		// the upload targeted.
		showRequestedItem(userHolder);
	}

	/**
	 * Returns a decrypted temporary copy of the file when its folder is
	 * encrypted, otherwise the file itself.
	 */
	private File resolveEncryptedFile(RequestFileHolder holder) {
		// The copy is placed in a new temp folder and decrypted in place. A result of 1 returns
		// the copy. Any other result, or an IOException, is logged, -4 with its own message, and
		// the original file is returned, so the caller gets the undecrypted file.
		if (UserManager.getInstance().isFolderEncrypted(holder.mountPoint, worker.getUserName())) {
			if (holder.file.isFile()) {
				final File tempFolder = TempFileManager.getInstance().createTempFolder();
				final File decrypted = new File(tempFolder, holder.file.getName());
				try {
					FileUtils.copyFile(holder.file, decrypted);
					final int result = new FileCipher().decrypt(decrypted, KeyProvider.getInstance().getEncryptionKey());
					if (result == 1) {
						LoggingFW.log(10000, this, StringDecoder.decode(""));
						return decrypted;
					}
					if (result == -4) {
						LoggingFW.log(30000, this, StringDecoder.decode(""));
					} else {
						LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(result)
								.append(StringDecoder.decode("")).append(holder.file).toString());
					}
				} catch (IOException e) {
					LoggingFW.log(30000, this, StringDecoder.decode(""));
				}
			} else {
				// A folder in an encrypted mount cannot be decrypted as a whole, so it is logged
				// and returned unchanged.
				LoggingFW.log(30000, this, StringDecoder.decode(""));
			}
		}
		return holder.file;
	}

	private void showRequestedItem(UserHolder userHolder) {
		openItem(userHolder, createRequestFileHolder());
	}

	/**
	 * Checks delete permission on the mount and then moves the item to the recycle bin. The audit
	 * entry and listener notification follow the move, and the view returns to the parent, or to
	 * the mounting points when the item was the mount root.
	 */
	private void deleteFile(UserHolder userHolder) {
		final RequestFileHolder holder = createRequestFileHolder();
		// begin security check...
		if (!userHolder.isAllowed(holder.mountPoint, WebResPerm.allowDelete)) {
			showError(StringDecoder.decode(""));
			return;
		}
		// end security check.

		RecycleBinManager.getInstance().moveToRecycleBin(userHolder.getLogin(), holder.mountPoint, holder.file, true);

		// Write to auditing log
		Auditor.getInstance().log(request, 4, new StringBuilder(StringDecoder.decode("")).append(holder.file
				.getName()).toString());

		// Notify the listeners
		FileAccessMonitor.getInstance().notifyListeners(null, holder.file, FileAccessEvent.faDelete,
				worker.getUserName(), ClientIpResolver.getClientAddress(request), "", null, holder.mountPoint, 0);

		// Open the parent, or the list of mounting points if there is none
		RequestFileHolder parent = holder.getParentHolder();
		if (parent == null) {
			listMountingPoints(userHolder);
			return;
		}
		openItem(userHolder, parent);
	}

	/**
	 * Needs zip/unzip permission. The archive is passed to the server as its relative parent
	 * folder plus its name, and the server's returned message decides between an error page and
	 * reopening the parent.
	 */
	private void unzipFile(final UserHolder userHolder) {
		RequestFileHolder uh = createRequestFileHolder();
		// begin security check...
		if (!userHolder.isAllowed(uh.mountPoint, WebResPerm.allowZipUnzip)) {
			showError(StringDecoder.decode(""));
			return;
		}
		// end security check.

		final WefFileManagerServer server = new WefFileManagerServer();
		try {
			final String errorMessage = server.unzipFiles(request, uh.mountPoint, uh.getRelativeParentPath(),
					uh.file.getName());
			if (errorMessage.startsWith("")) {
				showError(errorMessage);
			} else {
				// Get the holder for the parent and open it
				RequestFileHolder parent = uh.getParentHolder();

				// If there is no parent, then we were inside the mounting
				// point, so return the list of mounting points
				if (parent == null) {
					listMountingPoints(userHolder);
				} else {
					// The page is dispatched first; the audit entry and the notification are still
					// written afterwards.
					openItem(userHolder, parent);
				}

				// Write to auditing log
				Auditor.getInstance().log(request, 10, new StringBuilder(StringDecoder.decode("")).append(uh.file
						.getName()).toString());

				// Notify the listeners
				FileAccessMonitor.getInstance().notifyListeners(null, uh.file, FileAccessEvent.faUnzip,
						worker.getUserName(), ClientIpResolver.getClientAddress(request), "", null, uh.mountPoint, 0);
			}
		} catch (AFEException e) {
			// Server failures are logged and then shown to the user with a prefix.
			LoggingFW.log(40000, this, e.getMessage());
			showError(new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
	}

	/**
	 * Encodes the given string for use as a path in the pages.
	 */
	private String decodeString(String inString) {
		try {
			return new String(Base64Codec.encode(inString.getBytes("")));
		} catch (UnsupportedEncodingException e) {
			return inString;
		}
	}

	/**
	 * Serves the decrypted copy when there is one, but audits and notifies with the original
	 * file's path. Only a copy under the temp base directory is removed, together with the folder
	 * that resolveEncryptedFile created for it.
	 */
	private void downloadFile() {
		final RequestFileHolder holder = createRequestFileHolder();
		final File decrypted = resolveEncryptedFile(holder);

		// serve file...
		serveFile(decrypted, true);
		// write to auditing log
		Auditor.getInstance().log(request, 11, holder.file.getAbsolutePath());
		// Notify the listeners
		FileAccessMonitor.getInstance().notifyListeners(null, holder.file, FileAccessEvent.faRead, worker.getUserName(),
				ClientIpResolver.getClientAddress(request), "", null, holder.mountPoint, 0);

		// Remove the temporary decrypted file...
		if (!decrypted.equals(holder.file) && decrypted.getAbsolutePath().startsWith(TempFileManager.getInstance().getBaseDirectory())) {
			// The folder created for the copy is removed first; the following delete covers the
			// case where the copy is still there.
			FileUtils.deleteFolder(decrypted.getParentFile());
			decrypted.delete();
		}
	}

	private void showError(String errorMessage) {
		request.setAttribute(StringDecoder.decode(""), errorMessage);
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * A folder is listed, and extra attributes are added only when the level-2 access check
	 * passes. A file gets the info page. Anything else, such as a path that no longer exists, is
	 * logged and the mounting points are shown instead.
	 */
	private void openItem(UserHolder userHolder, RequestFileHolder uh) {
		if (uh.file.isDirectory()) {
			// extra attributes are only set when the access check on the mounting point passes
			if (new WefFileManagerServer().checkForAccess(request, uh.mountPoint, 2)) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(
						request.getParameter(StringDecoder.decode(""))).toString());
			}

			listFolder(uh.file, uh.mountPoint, uh.path);
			// The folder audit entry is written after the listing has been dispatched.
			Auditor.getInstance().log(request, 3, uh.file.getAbsolutePath());
		} else if (uh.file.isFile()) {
			showFileInfo(uh.file, uh.mountPoint, request.getParameter(StringDecoder.decode("")));
		} else {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(uh.path).toString());
			listMountingPoints(userHolder);
		}
	}

	/**
	 * Returns "" for null and returns the name unchanged when it has the given ending. Otherwise
	 * it returns the parent path, Base64-encoded when useEncoding is true.
	 */
	private String getParentFolderPath(String folderName, boolean useEncoding) {
		if (folderName == null) {
			return "";
		}
		if (folderName.endsWith(StringDecoder.decode(""))) {
			return folderName;
		}
		String path = new File(folderName).getParentFile().getPath();
		if (useEncoding) {
			return decodeString(path);
		}
		return path;

	}

	/**
	 * Returns the authenticated user. Assumption is that the user has been
	 * authenticated.
	 */
	private UserHolder getCurrentUser() {
		final String userName = worker.getUserName();
		return UserManager.getInstance().fetchUserByLogin(userName);
	}

	private void showMessage(String message) {
		request.setAttribute(StringDecoder.decode(""), message);
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Needs zip/unzip permission. It creates an archive named after the item plus a fixed suffix,
	 * in the item's parent folder, holding that one item. A null message from zipFiles means
	 * success.
	 */
	private void zipFile(final UserHolder userHolder) {
		RequestFileHolder uh = createRequestFileHolder();
		// begin security check...
		if (!userHolder.isAllowed(uh.mountPoint, WebResPerm.allowZipUnzip)) {
			showError(StringDecoder.decode(""));
			return;
		}
		// end security check.

		final WefFileManagerServer server = new WefFileManagerServer();
		try {
			final String childFolderList[] = new String[1];
			childFolderList[0] = uh.file.getName();
			// For a folder named "photos", the archive name is "photos" followed by the suffix.
			final String zipFileName = new StringBuilder(uh.file.getName()).append(StringDecoder.decode("")).toString();
			final String errorMessage = server.zipFiles(request, uh.mountPoint, uh.getRelativeParentPath(), zipFileName,
					childFolderList);
			if (errorMessage == null) {
				// Get the holder for the parent and open it
				RequestFileHolder parent = uh.getParentHolder();

				// If there is no parent, then we were inside the mounting
				// point, so return the list of mounting points
				if (parent == null) {
					listMountingPoints(userHolder);
				} else {
					openItem(userHolder, parent);
				}

				// Write to auditing log
				Auditor.getInstance().log(request, 9, new StringBuilder(StringDecoder.decode("")).append(zipFileName)
						.toString());

				// Notify the listeners
				FileAccessMonitor.getInstance().notifyListeners(null, uh.file, FileAccessEvent.faZip, worker.getUserName(),
						ClientIpResolver.getClientAddress(request), "", null, uh.mountPoint, 0);
			} else {
				showError(new StringBuilder(StringDecoder.decode("")).append(errorMessage).toString());
			}
		} catch (AFEException e) {
			LoggingFW.log(40000, this, e.getMessage());
			showError(new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
	}

	/**
	 * Fills the properties page. The two call strings and a flag depend on whether the file fits
	 * the attachment limit, using the same limit emailFile uses.
	 */
	private void showFileProperties() {
		final RequestFileHolder holder = createRequestFileHolder();

		// Set the parent path
		setParentPathAttribute(holder);

		// Now other vital stuff
		request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		request.setAttribute(StringDecoder.decode(""), holder.file.getName());
		request.setAttribute("", request.getSession().getAttribute(StringDecoder.decode("")));
		String call1;
		String call2;
		// The test is <= here, matching emailFile, where only files strictly over the limit are
		// sent as links.
		if (holder.file.length() <= SmtpAttachmentLinker.getInstance().getMaxAttachmentSize()) {
			call1 = new StringBuilder(StringDecoder.decode("")).append(holder.file.getName()).toString();
			call2 = new StringBuilder(holder.file.getName()).append(StringDecoder.decode("")).toString();
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			call1 = new StringBuilder(StringDecoder.decode("")).append(holder.file.getName()).toString();
			call2 = new StringBuilder(StringDecoder.decode(""))
					.append(holder.file.getName()).toString();
			request.setAttribute(StringDecoder.decode(""), "");
		}
		request.setAttribute(StringDecoder.decode(""), call1);
		request.setAttribute("", call2);

		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Fills the file-info page with the size in two formats, the modification time, a preview flag
	 * chosen by extension and the access check result. StringBuilder.append(boolean) turns that
	 * result into "true" or "false".
	 */
	private void showFileInfo(File file, String mountPointName, String clientFilePath) {
		request.setAttribute(StringDecoder.decode(""), clientFilePath);
		request.setAttribute(StringDecoder.decode(""), file);
		request.setAttribute("", file.getName());
		request.setAttribute(StringDecoder.decode(""), new StringBuilder(String.valueOf(FileUtils.formatSize(file.length())))
				.append(StringDecoder.decode("")).append(FileUtils.formatNumber(file.length()))
				.append(StringDecoder.decode("")).toString());
		request.setAttribute(StringDecoder.decode(""), FileUtils.formatDateTime(file.lastModified()));

		// The preview attribute depends on the file extension
		if (file.getName().toLowerCase().endsWith(StringDecoder.decode("")))
			request.setAttribute(StringDecoder.decode(""), "");
		else
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

		final WefFileManagerServer server = new WefFileManagerServer();
		request.setAttribute(StringDecoder.decode(""), new StringBuilder().append(
				server.checkForAccess(request, mountPointName, 2)).toString());

		// Set the parent path
		setParentPathAttribute(createRequestFileHolder());

		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Cuts at the first '$' only when it is after position 0. inclusive keeps the '$': "Docs$/x"
	 * gives "Docs$" when inclusive and "Docs" when not. A null input gives "", and no '$' returns
	 * the input unchanged.
	 */
	private String trimAtDollar(String parentFolder, boolean inclusive) {
		if (parentFolder == null) {
			return "";
		}
		int i;
		if ((i = parentFolder.indexOf('$')) > 0) {
			return parentFolder.substring(0, i + (inclusive ? 1 : 0));
		}
		return parentFolder;
	}

	/**
	 * At the mount root (empty relative path) a fixed value is used. Otherwise a prefix is joined
	 * to the encoded parent of the full path.
	 */
	private void setParentPathAttribute(RequestFileHolder holder) {
		String parentPath = holder.relativePath.trim().length() == 0 ? StringDecoder.decode("") : 
			new StringBuilder(StringDecoder.decode("")).append(getParentFolderPath(holder.path, true)).toString();
				
		request.setAttribute(StringDecoder.decode(""), parentPath);
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
	}

	/**
	 * This private inner class holds properties of a file or a folder.
	 */
	private class RequestFileHolder {
		/**
		 * Path below the mount, empty at the mount root.
		 */
		private String relativePath;
		/**
		 * Mount name including the trailing '$', as cut by trimAtDollar.
		 */
		private String mountPoint;
		/**
		 * Resolved file, always inside the mount folder once createRequestFileHolder returns.
		 */
		private File file;
		/**
		 * Full decoded request path, mount prefix included.
		 */
		private String path;

		/**
		 * This method returns the parent of the path
		 * 
		 * @return
		 */
		private String getParentPath() {
			// Parent of the full path, for example "Docs$/a/b.txt" gives "Docs$/a". A path with no
			// parent gives "".
			if (path == null) {
				return "";
			}
			File f = new File(path);
			if (f.getParentFile() != null) {
				return f.getParentFile().getPath();
			}
			return "";
		}

		/**
		 * This method returns the parent of this holder or null.
		 * 
		 * @return
		 */
		private RequestFileHolder getParentHolder() {
			// Returns null at the mount root. For relativePath "/a/b.txt" the new holder gets
			// relativePath "/a", the parent directory as its file and the parent of the full path
			// as its path. A relative path with no parent, such as "b.txt", becomes "".
			RequestFileHolder h = new RequestFileHolder();

			// If the relative path was empty, then we were asked to return
			// the parent of the mounting point which is itself
			if ("".equals(relativePath)) {
				return null;
			}
			h.mountPoint = mountPoint;

			// Start with relative path
			File f = new File(relativePath);
			if (f.getParent() == null) {
				h.relativePath = "";
			} else {
				h.relativePath = f.getParent();
			}
			h.file = file.getParentFile();
			h.path = getParentPath();
			return h;
		}

		/**
		 * This method returns the parent of the relative path in string format
		 * 
		 * @return
		 */
		private String getRelativeParentPath() {
			// Parent of the relative path, for example "/a/b.txt" gives "/a" and "b.txt" gives "".
			// zip and unzip use it to find the containing folder.
			if (relativePath == null) {
				return "";
			}
			File f = new File(relativePath);
			if (f.getParentFile() != null) {
				return f.getParentFile().getPath();
			}
			return "";
		}
	};
}
