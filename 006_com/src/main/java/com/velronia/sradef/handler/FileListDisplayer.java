/*
 * Lists the files in an upload folder named by a request parameter and shows them through a JSP.
 * FileUpload.getUploadPath maps the folder twice. The call with true gives the path used to find
 * the files, and the call with false gives the prefix used for each label.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.draft.FileInfo;
import com.velronia.sradef.installer.DownloadConstants;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class FileListDisplayer extends BaseRequestHandler implements DownloadConstants {
    @Override
    public boolean handle() {
        String folder;
        // A missing folder parameter and a nonexistent folder each show an error instead of the
        // list.
        if ((folder = request.getParameter(StringDecoder.decode(""))) == null) {
            displayError(StringDecoder.decode(""), StringDecoder.decode(""));
        } else {
            final String uploadPath = new FileUpload().getUploadPath(folder, true, request);
            final List files = new ArrayList(10);
            final File folderFile = new File(uploadPath);
            if (!folderFile.exists()) {
                displayError(StringDecoder.decode(""), StringDecoder.decode(""));
            } else {
                // Every entry returned by listFiles is included, with no filtering by type.
                final File[] allFiles = folderFile.listFiles();
                for (int ii=0; ii<allFiles.length; ii++) {
                    final File file = allFiles[ii];
                    final FileInfo fileInfo = new FileInfo(file.getAbsolutePath());
                    // The label is built from the second mapping of the folder plus the file name,
                    // while FileInfo holds the absolute path.
                    fileInfo.setLabel(new FileUpload().getUploadPath(folder, false, request) + file.getName()); 
                    files.add(fileInfo);
                }
                
                // Prepare for the display
                request.setAttribute(StringDecoder.decode(""), files);
                request.setAttribute(StringDecoder.decode(""), folder);
                request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
                dispatchToJsp(StringDecoder.decode("")); 
            }
        }
        
        return true;
    }
}
