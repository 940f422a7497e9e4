/*
 * Exposes the file manager to GWT RPC clients. Each service method pairs the client's arguments
 * with the current call's HttpServletRequest, taken from getThreadLocalRequest. It passes
 * everything to FileManager.getInstance() and returns that result, letting AFEException propagate
 * to the client. The servlet keeps no fields, so any state lives behind FileManager. Only the
 * serialization-policy override has logic of its own: it lets a call that reaches the servlet
 * through a URL other than the module base URL still find its policy.
 */
package com.velronia.ajaxfe.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.ActiveClientsHolder;
import com.velronia.ajaxfe.client.ConfigParamHolder;
import com.velronia.ajaxfe.client.FileHolder;
import com.velronia.ajaxfe.client.FileManService;
import com.velronia.ajaxfe.client.FileNoteHolder;
import com.velronia.ajaxfe.client.FileVersionHolder;
import com.velronia.ajaxfe.client.FolderHolder;
import com.velronia.ajaxfe.client.LockFileStatus;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.client.PasteOptions;
import com.velronia.ajaxfe.client.PublicLinkMeta;
import com.velronia.ajaxfe.client.SpecialFileHolder;
import com.velronia.ajaxfe.client.UploadingFileStatus;
import com.velronia.commons.util.logging.LoggingFW;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * GWT RPC servlet that forwards every call to the {@link FileManager} instance.
 */
@SuppressWarnings("serial")
public class FileManServiceImpl extends RemoteServiceServlet implements FileManService {

  /**
   * Unless a system property disables it, the policy is looked up relative to the
   * request URL when that URL does not start with the module base URL.
   */
  @Override
  protected SerializationPolicy doGetSerializationPolicy(HttpServletRequest request, String moduleBaseURL, String strongName) {
	  
	  // The servlet API gives the full request URL without any query string.
	  String url = request.getRequestURL().toString();
	  // System.getProperty returns the empty default when the property is not set.
	  String jvmParam = System.getProperty(StringDecoder.decode(""), "");
	  // Either condition falls back to the standard lookup with moduleBaseURL unchanged; only the
	  // request URL is lowercased, and moduleBaseURL is compared as given.
	  if(jvmParam.equals(StringDecoder.decode("")) || url.toLowerCase().startsWith(moduleBaseURL)) {
		  return super.doGetSerializationPolicy(request, moduleBaseURL, strongName);
	  }
	  
	  // We are not interested in the last path component. So get to that. 
	  int i = url.lastIndexOf('/');
	  if( i < url.length()) {
		  // keep everything up to and including the last slash
		  url = url.substring(0, i + 1) ;
	  }
	 
	  // The base lookup is asked with the trimmed directory URL in place of moduleBaseURL, so the
	  // policy is resolved against where the request actually arrived.
	  SerializationPolicy sp = super.doGetSerializationPolicy(request, url, strongName);
	  
	  // Logs the module base URL, the trimmed URL and the full request URL together, so a mismatch
	  // between them can be traced.
	  LoggingFW.log(10000, this,  StringDecoder.decode("")  + moduleBaseURL + StringDecoder.decode("")
			  + url  + StringDecoder.decode("") + request.getRequestURL().toString() );

	  return sp;
  }

  @Override
  public ActiveClientsHolder fetchActiveClients(String ownerToken) {
    // getThreadLocalRequest supplies the HttpServletRequest of the RPC call being served on this
    // thread, which the RPC method signatures never carry.
    return FileManager.getInstance().fetchActiveClients(getThreadLocalRequest(), ownerToken);
  }

  @Override
  public void abortUploads(String ownerToken, String fileTokens, String uploadToken) throws AFEException {
	  // The three client strings are forwarded in the order received, after the request.
	  FileManager.getInstance().abortUpload(getThreadLocalRequest(), ownerToken, fileTokens, uploadToken);
  }

  @Override
  public UploadingFileStatus getUploadingFileStatus(){
    return FileManager.getInstance().getUploadingFileStatus(getThreadLocalRequest());
  }

  @Override
  public ConfigParamHolder getConfigParameters() {
	  // This is the only delegation that also forwards the thread's HttpServletResponse, giving
	  // FileManager access to the reply as well as the request.
	  return FileManager.getInstance().getConfigParameters(getThreadLocalRequest(), this.getThreadLocalResponse());
  }
  
  @Override
  public FolderHolder[] getFolders(String ownerToken, String targetPath) throws AFEException{
	  return FileManager.getInstance().getFolders(getThreadLocalRequest(), ownerToken, targetPath);
  }

  @Override
  public FileHolder[] getFiles(String ownerToken, String targetPath, String fileType) throws AFEException {
	  // The client's fileType argument travels as FileManager's fourth parameter.
	  return FileManager.getInstance().getFiles(getThreadLocalRequest(), ownerToken, targetPath, fileType);
  }

  @Override
  public String cutOrCopy(boolean isCopy, String ownerToken, String targetDirPath, String[] targetFileNames)  throws AFEException {
	  // The copy flag moves ahead of the request to match FileManager's parameter order.
	  return FileManager.getInstance().cutOrCopy(isCopy, this.getThreadLocalRequest(), ownerToken, targetDirPath, targetFileNames);
  }

  @Override
  public PasteOptions paste(String ownerToken, String userName, PasteOptions options) throws AFEException {
	  return FileManager.getInstance().paste(getThreadLocalRequest(), ownerToken, userName, options);
  }

  @Override
  public String synchronizeFiles(String[] targetPaths, String srcDirPath, String uploadToken, String[] clientPaths){
	  // This call has no ownerToken and no checked exception, and the client's target paths and
	  // client paths arrive as arrays.
	  return FileManager.getInstance().synchronizeFiles(getThreadLocalRequest(), targetPaths, srcDirPath, uploadToken, clientPaths); 
  }

  @Override
  public PublicLinkMeta generatePublicLinkWithMeta(String ownerToken, String targetPath, String[] fileNames, boolean relativeDownloadUrl, int expiryInHours,
		boolean multiTimeDownload, String passwordViaEmail, String challengeViaEmail, String senderEmail, String recipientEmail, String extraMessage, String additionalHtml,
		boolean useGoogleCharts) {
	  // Unlike generatePublicLink, this declares no AFEException, although both forward the same
	  // thirteen client values plus the request.
	  return FileManager.getInstance().generatePublicLinkWithMeta(this.getThreadLocalRequest(), ownerToken, targetPath, fileNames, relativeDownloadUrl, expiryInHours,
			  multiTimeDownload, passwordViaEmail, challengeViaEmail, senderEmail, recipientEmail, extraMessage, additionalHtml, useGoogleCharts);
  }
  
  @Override
  public String generatePublicLink(String ownerToken, String targetPath, String[] fileNames, boolean relativeDownloadUrl, int expiryInHours,
		boolean multiTimeDownload, String passwordViaEmail, String challengeViaEmail, String senderEmail, String recipientEmail, String extraMessage, String additionalHtml,
		boolean useGoogleCharts) throws AFEException{
	  return FileManager.getInstance().generatePublicLink(this.getThreadLocalRequest(), ownerToken, targetPath, fileNames, relativeDownloadUrl, expiryInHours,
			  multiTimeDownload, passwordViaEmail, challengeViaEmail, senderEmail, recipientEmail, extraMessage, additionalHtml, useGoogleCharts);
  }

  @Override
  public FileVersionHolder fetchFileVersions(String ownerToken, String targetPath, String fileNames) throws AFEException{
    // Here fileNames is a single String, not an array as in the zip and link calls.
    return FileManager.getInstance().fetchFileVersions(this.getThreadLocalRequest(), ownerToken, targetPath, fileNames);
  }

  @Override
  public String zipFiles(String ownerToken, String targetPath, String userName, String[] fileNames) throws AFEException {
    return FileManager.getInstance().zipFiles(getThreadLocalRequest(), ownerToken, targetPath, userName, fileNames);
  }

  @Override
  public String unzipFiles(String ownerToken, String targetPath, String userName) throws AFEException {
    return FileManager.getInstance().unzipFiles(getThreadLocalRequest(), ownerToken, targetPath, userName);
  }

  @Override
  public LockFileStatus lockOrRelease(boolean lock, String ownerToken, String targetPath, String userName) throws AFEException {
	  return FileManager.getInstance().lockOrRelease(getThreadLocalRequest(), lock, ownerToken, targetPath, userName);
  }

  @Override
  public SpecialFileHolder searchFiles(String ownerToken, String targetPath, String textToFind, String caseSensitive,
          long from, long to) throws AFEException {
    // The six client values go through in their own order: targetPath, textToFind, caseSensitive,
    // then the from and to longs.
    return FileManager.getInstance().searchFiles(getThreadLocalRequest(), ownerToken, targetPath, textToFind, caseSensitive, from, to);
  }

/**
 * Renames a file.
 */
  @Override
  public String rename(String ownerToken, String oldFileName, String newFileName, String userName) throws AFEException {
      return FileManager.getInstance().rename(getThreadLocalRequest(), ownerToken, oldFileName, newFileName, userName);
  }

    /**
     * Set/add/change/modify file note associated with a file. 
     * @param inputNote the text of the note to be assigned to this file. 
     */
    @Override
    public String setFileNote(String ownerToken, String targetPath, String userName, String inputNote) throws AFEException {
    	return FileManager.getInstance().setFileNote(getThreadLocalRequest(), ownerToken, targetPath, userName, inputNote);
    }    
        
    /**
     * Fetches the note associated with a file. 
     */
    @Override
    public FileNoteHolder fetchFileNote(String ownerToken, String targetPath, String userName, boolean forceRefresh) throws AFEException {
      // forceRefresh is handed on untouched, leaving any caching decision to FileManager.
      return FileManager.getInstance().fetchFileNote(getThreadLocalRequest(), ownerToken, targetPath, userName, forceRefresh);
    } 
    
    @Override
    public String downloadPreReqQuestion(String ownerToken, String targetPath, String[] fileNames)  throws AFEException {
        return FileManager.getInstance().downloadPreReqQuestion(getThreadLocalRequest(), ownerToken, targetPath, fileNames);
    }  
    
    @Override
    public String downloadPreReqAnswer(String token, int answer)  throws AFEException {
        // The answer carries only the token and the int from the client, with no ownerToken or
        // path.
        return FileManager.getInstance().downloadPreReqAnswer(getThreadLocalRequest(), token, answer);
    }  
    
    @Override
    public String verifyPath(String ownerToken, String targetPath) throws AFEException {
    	return FileManager.getInstance().verifyPath(getThreadLocalRequest(), ownerToken, targetPath);
    }
    
    @Override
    public Boolean verifyEncryptionPassword(String ownerToken, String targetPath, String key, String passPhrase) throws AFEException {
        // The result is returned as the Boolean that the RPC interface declares.
        return FileManager.getInstance().verifyEncryptionPassword(getThreadLocalRequest(), ownerToken, targetPath, key, passPhrase);
    }
    
    @Override
    public MountingPoint[] getMountingPoints() throws AFEException  {   
        return FileManager.getInstance().getMountingPoints(getThreadLocalRequest());
    }
       
    @Override
    public String newFolder(String path, String newFolderName, String password) throws AFEException  {    	
        // The three client strings are forwarded unchanged and in order after the request.
        return FileManager.getInstance().newFolder(getThreadLocalRequest(), path, newFolderName, password);
    }
    
    @Override
    public String deleteFile(String path, String pathOriginal, String[] fileNames)  throws AFEException {
        // The fileNames array lets one call remove several entries.
        return FileManager.getInstance().deleteFile(getThreadLocalRequest(), path, pathOriginal, fileNames);
    }
}
