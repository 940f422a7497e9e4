package com.velronia.ajaxfu.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.ajaxfu.client.AjaxFileUploadService;
import com.velronia.ajaxfu.client.ConfigParamHolder;
import com.velronia.ajaxfu.client.UploadingFileStatus;
import com.velronia.commons.fileupload.FileUploadStatus;
import com.velronia.commons.fileupload.FileUploadStatusManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import java.security.SecureRandom;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class AjaxFileUploadServiceImpl extends RemoteServiceServlet implements
    AjaxFileUploadService {

  /**
   * Default prefix applied to the upload, success and failure URLs.
   */
  public static final String MOD_PROXY_DIR_NAME = "";

  public String greetServer(String input) {

    // get server info
    String serverInfo = this.getServletContext().getServerInfo();

    String headerValue = this.getThreadLocalRequest().getHeader(StringDecoder.decode(""));

    return StringDecoder.decode("") + input + StringDecoder.decode("") + serverInfo
        + StringDecoder.decode("") + headerValue;
  }

  @Override
  public void abortUploads(String sid, String key, String fileName) {
    HttpServletRequest request = this.getThreadLocalRequest();
    String sessionID = request.getSession().getId();
    FileUploadStatusManager.getInstance().abortFileTransfer(sessionID, fileName);
  }

  @Override
  public void setFileComment(List<String> fileNames, String comment) {
    HttpServletRequest request = this.getThreadLocalRequest();
    String sessionID = request.getSession().getId();
    FileUploadStatusManager.getInstance().setFileComment(sessionID, fileNames,
        comment);
  }

  public UploadingFileStatus getUploadingFileStatus() {
    return getUploadingFileStatus(this.getThreadLocalRequest());
  }

  /**
   * Returns the upload status of the request's session.
   */
  private UploadingFileStatus getUploadingFileStatus(HttpServletRequest request) {

    UploadingFileStatus status = new UploadingFileStatus();

    String sessionID = request.getSession().getId();
    FileUploadStatus listener = FileUploadStatusManager.getInstance()
        .getUploadStatusForOneSession(sessionID);

    if (listener != null) {

      double done = listener.getPercentComplete();

      status.setApproximateSize(FileUtil.formatSize(listener.getFilesize()));
      status.setFileName(listener.getFileName());
      status.setPercentDone(done);
      status.setPercentDoneString(FileUtil.formatPercent(done));
      status.setTransferredSoFar(FileUtil.formatSize(listener
          .getTransferredSoFar()));
      status.setTimeElapsed(listener.getElapsedTime());
      status.setTimeRemaining(listener.calculateRemainingTime());
      status.setSpeed(listener.calculateSpeed());

    }
    else {

      status.setApproximateSize(StringDecoder.decode(""));
      status.setFileName("");
      status.setPercentDone(0);
      status.setPercentDoneString(StringDecoder.decode(""));
      status.setTransferredSoFar("");
      status.setTimeElapsed("");
      status.setTimeRemaining("");
      status.setSpeed(StringDecoder.decode(""));

    }

    return status;

  }

  /**
   * URL that receives the file uploads.
   */
  private static String uploadUrl = "";

  /**
   * Success and failure URLs passed to the client.
   */
  private static String successUrl = "";
  private static String failureUrl = "";

  /**
   * Sets the upload URL.
   */
  public static void setUploadUrl(String url) {
    AjaxFileUploadServiceImpl.uploadUrl = url;
  }

  /**
   * Sets the success URL.
   */
  public static void setSuccessUrl(String url) {
    AjaxFileUploadServiceImpl.successUrl = url;
  }

  /**
   * Sets the failure URL.
   */
  public static void setFailureUrl(String url) {
    AjaxFileUploadServiceImpl.failureUrl = url;
  }

  /**
   * Returns the configuration parameters for the client.
   */
  public ConfigParamHolder getConfigParameters() {

    String prefix = AjaxFileUploadServiceImpl.MOD_PROXY_DIR_NAME;

    // When the request carries the header, the prefix comes from a system property
    String header = this.getThreadLocalRequest().getHeader(
        StringDecoder.decode(""));
    if (header != null && header.length() > 0) {
      prefix = System.getProperty("", StringDecoder.decode(""));
      if (prefix != null && prefix.equalsIgnoreCase(StringDecoder.decode(""))) {
        prefix = "";
      }
    }

    boolean isAllowDDFU = false;
    if (System
        .getProperty(StringDecoder.decode(""),
            StringDecoder.decode("")).equalsIgnoreCase(
            StringDecoder.decode(""))) {
      isAllowDDFU = true;
    }

    String fullUploadUrl = prefix + AjaxFileUploadServiceImpl.uploadUrl;
    ConfigParamHolder uploadUrlHolder = new ConfigParamHolder();
    uploadUrlHolder.setUploadUrl(fullUploadUrl);
    uploadUrlHolder.setFailureUrl(prefix + AjaxFileUploadServiceImpl.failureUrl);
    uploadUrlHolder.setSuccessUrl(prefix + AjaxFileUploadServiceImpl.successUrl);

    uploadUrlHolder.setAllowDragDropFileUpload(isAllowDDFU);
    uploadUrlHolder
        .setDndUploadLabelMessage(System
            .getProperty(
                StringDecoder
                    .decode(""),
                StringDecoder
                    .decode("")));

    uploadUrlHolder.setDndUploadWhenNotSupported(System.getProperty(
        StringDecoder.decode(""),
        StringDecoder.decode("")));

    uploadUrlHolder
        .setLabelForUserComments(System
            .getProperty(
                StringDecoder
                    .decode(""),
                StringDecoder
                    .decode("")));

    boolean isAllowComments = System
        .getProperty(StringDecoder.decode(""),
            StringDecoder.decode("")).equalsIgnoreCase(
            StringDecoder.decode(""));
    uploadUrlHolder.setAllowComments(isAllowComments);

    // Cross site request forgery protection
    uploadUrlHolder.setCsrfParamForUpload(StringDecoder.decode(""));
    // If the token has not been set so far, we create one.
    if (System.getProperty(StringDecoder.decode("")) == null) {
      System.setProperty(StringDecoder.decode(""),
          Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE));
    }

    String token = System.getProperty(StringDecoder.decode(""));
    StringBuffer sb = new StringBuffer();
    uploadUrlHolder.setCsrfToken(sb.insert(0, token).toString());

    return uploadUrlHolder;
  }

  /**
   * Loads the serialization policy. When the request URL does not start with
   * the module base URL, the policy is loaded relative to the request URL.
   * 
   * @param request
   *          the HTTP servlet request for the RPC call
   * @param moduleBaseURL
   *          the base URL for the module
   * @param strongName
   *          GWT strong name
   */
  @Override
  protected SerializationPolicy doGetSerializationPolicy(
      final HttpServletRequest request, String moduleBaseURL, String strongName) {

    String reqUrl = request.getRequestURL().toString();

    // Unless the system property holds the disabling value, use the request
    // URL when it does not begin with the module base URL
    if (!System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))
        && !reqUrl.toLowerCase().startsWith(moduleBaseURL)) {

      int idx = reqUrl.lastIndexOf('/');
      if (idx < reqUrl.length()) {
        reqUrl = reqUrl.substring(0, idx + 1);
      }
      SerializationPolicy serialPolicy = super.doGetSerializationPolicy(
          request, reqUrl, strongName);
      LoggingFW.log(10000,this, StringDecoder.decode("")
          + moduleBaseURL
          + StringDecoder.decode("") + reqUrl
          + StringDecoder.decode("")
          + request.getRequestURL().toString());
      return serialPolicy;
    }
    else {
      return super.doGetSerializationPolicy(request, moduleBaseURL, strongName);
    }
  }
}
