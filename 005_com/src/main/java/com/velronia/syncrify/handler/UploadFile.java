/*
 * Receives file uploads into a directory named by a session attribute. The transfer itself is done
 * by the inherited uploadFiles. handle() optionally sets the buffer size from a system property,
 * times the upload, puts the resulting file-info list on the request, and logs and audits each
 * stored file. createUploadFile is the hook that picks the target when a file of that name already
 * exists in the directory: it either uses a renamed file or deletes the existing one, depending on
 * a config flag.
 */
package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.handler.FileUpload;
import com.velronia.sradef.settings.ImageFileInfo;

import java.io.File;
import java.util.List;

import unnamed.StringDecoder;

public class UploadFile extends FileUpload {

  static final String emptyText = "";

  @Override
  public boolean handle() {
    String uploadDir = (String) request.getSession().getAttribute("");
    // With no upload directory in the session it only logs and returns true. false is returned
    // only when uploadFiles throws.
    if (uploadDir == null || uploadDir.trim().length() == 0) {
      LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
      return true;
    }
    
    boolean ignoreBufferSize = false;
    if (request.getParameter(StringDecoder.xorDecode("")) != null && request.getParameter(StringDecoder.xorDecode("")).equals("")) {
      ignoreBufferSize = true;
    }
    if (ignoreBufferSize) {
      // The size comes from a system property, with a fallback default when the property is unset,
      // and is parsed as an int.
      CommonUtil.setBufferSize(Integer.parseInt(System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""))));
    }
    
    long startTime = System.currentTimeMillis();
    LoggingFW.log(10000, this, StringDecoder.xorDecode("") + uploadDir);
    Auditor.getInstance().log(request, 20, StringDecoder.xorDecode("") + uploadDir);

    List listOfFileInfo;
    try {
      listOfFileInfo = uploadFiles(request, emptyText, emptyText, uploadDir);
    } catch (VelroniaException e) {
      LoggingFW.log(40000, this, (StringDecoder.xorDecode("") + e.getMessage()));
      return false;
    }

    request.setAttribute("", listOfFileInfo);
    // endTime is the elapsed milliseconds for the whole batch, so every file's log line reports
    // the same total. For example, three files uploaded in 1200 ms each log 1200 ms.
    long endTime = System.currentTimeMillis() - startTime;
    
    if (listOfFileInfo != null && listOfFileInfo.size() > 0) {

      LoggingFW.log(10000, this, listOfFileInfo.size() + StringDecoder.xorDecode(""));
      for (int i=0 ; i<listOfFileInfo.size() ; i++) {
        // Each list entry is cast to ImageFileInfo to read its name for the audit and its format
        // for the log.
        Auditor.getInstance().log(request, 12, 
            StringDecoder.xorDecode("") + ((ImageFileInfo) listOfFileInfo.get(i)).getFileName());
        LoggingFW.log(10000, this, StringDecoder.xorDecode("") + ((ImageFileInfo) listOfFileInfo.get(i)).getFormat() 
            + StringDecoder.xorDecode("") + CommonUtil.formatDuration(endTime));
      }
    } else {
      LoggingFW.log(10000, this, StringDecoder.xorDecode(""));
    }
    return true;
  }

  @Override
  protected File createUploadFile(String uploadDir, String fileName, String uid, StringBuffer errorMessage) {
    // existingFile is resolved against uploadDir for the existence check, while the returned File
    // holds only the name, which may be the renamed one.
    File newFile = new File(fileName);
    
    // Check if the file exists in the upload directory
    File existingFile = new File(uploadDir, fileName);
    if (existingFile.exists()) {

      // If setup instructs to create a new file, then create
      if (AppConfig.getInstance().getBooleanValue("")) {
        return new File(getRenamedFileSuffix(fileName));
      }

      else {
        // With the flag off, the existing file is deleted so that the upload can take its name.
        existingFile.delete();
      }
    }
    return newFile;
  }
}
