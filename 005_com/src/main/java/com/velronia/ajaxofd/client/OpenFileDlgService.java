/*
 * Synchronous GWT RPC contract for browsing server folders and files, served at openfiledlg
 * relative to the module base URL.
 */
package com.velronia.ajaxofd.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

@RemoteServiceRelativePath("openfiledlg")
public interface OpenFileDlgService extends RemoteService {
    String[] getRootNames();

    String[] getFolderNames(String folderName);
    
    String[] getFileNames(String folderName, String filter);

    String getFileSeparator();
}
