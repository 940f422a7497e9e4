/*
 * Declares the GWT RPC contract for a file manager's server operations. These cover listing
 * folders, files and mounting points; creating, renaming, deleting, zipping and unzipping;
 * cut/copy/paste with per-file options; notes, versions, locks, public links, search,
 * synchronization, uploads and configuration. Most calls carry a clientId and a referer string
 * ahead of their own arguments, and most declare AFEException so the server can report a failure
 * to the caller. Client code reaches these methods through FileManServiceAsync, whose method list
 * mirrors this one with a trailing callback, so a change here must be repeated there.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/**
 * GWT resolves the endpoint as "fileman" relative to the module's base URL, so the server side has
 * to be mapped at that path.
 */
@RemoteServiceRelativePath("fileman")
public interface FileManService extends RemoteService {

	public void abortUploads(String clientId, String referer, String folderId) throws AFEException;
	public ActiveClientsHolder fetchActiveClients(String action);
	public FileNoteHolder fetchFileNote(String clientId, String referer, String name, boolean startEditor) throws AFEException;
	public FileVersionHolder fetchFileVersions(String clientId, String referer, String name) throws AFEException;
	public String cutOrCopy(boolean type, String clientId, String referer, String tobeMoved[]) throws AFEException;
	public String deleteFile(String clientId, String referer, String toBeDeleted[]) throws AFEException;
	public String downloadPreReqAnswer(String token, int answer) throws AFEException;
	public String downloadPreReqQuestion(String clientId, String referer, String name[]) throws AFEException;
	public String generatePublicLink(String clientId, String referer, String file[], boolean expires, int daysOrHours, boolean byDays, String nickName, String firstName, String lastName, String email, String kw, String pwd, boolean requirePwd) throws AFEException;
	public String getQuotaValue(String clientId) throws AFEException;
	public String newFolder(String clientId, String referer, String name) throws AFEException;
	public String rename(String clientId, String referer, String oldName, String newFileName) throws AFEException;
	public String setFileNote(String clientId, String referer, String name, String note) throws AFEException;
	public String unzipFiles(String clientId, String referer, String file) throws AFEException;
	public String verifyPath(String clientId, String referer) throws AFEException;
	public String zipFiles(String clientId, String referer, String name, String file[]) throws AFEException;
	/**
	 * Unlike most methods here, this one takes no clientId or referer and declares no
	 * AFEException.
	 */
	public ConfigParamHolder getConfigParameters();
	public FileHolder[] getFiles(String clientId, String referer, String criteria) throws AFEException;
	public FolderHolder[] getFolders(String clientId, String referer) throws AFEException;
	public LockFileStatus lockOrRelease(boolean shouldLock, String clientId, String referer, String fileName) throws AFEException;
	public MountingPoint[] getMountingPoints() throws AFEException;
	public Boolean verifyEncryptionPassword(String clientId, String referer, String fileName, String password) throws AFEException;
	/**
	 * Takes the same parameters as generatePublicLink, but returns a PublicLinkMeta object instead
	 * of a String and declares no AFEException.
	 */
	public PublicLinkMeta generatePublicLinkWithMeta(String clientId, String referer, String file[], boolean expires, int daysOrHours, boolean byDays, String nickName, String firstName, String lastName, String email, String kw, String pwd, boolean requirePwd);
	public PasteOptions paste(String clientId, String referer, PasteOptions po) throws AFEException;
	public SpecialFileHolder searchFiles(String clientId, String referer, String pattern, String keywords, long dateFrom, long dateTo) throws AFEException;
	/**
	 * The two arrays sit around clientId and referer here, whereas the other methods put those two
	 * first.
	 */
	public String synchronizeFiles(String versionedFileNames[], String clientId, String referer, String remoteFolderPathId[]);
	public UploadingFileStatus getUploadingFileStatus();
}
