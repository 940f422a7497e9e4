/*
 * Client-side counterpart of OpenFileDlgService used by the dialog; each call returns at once and
 * delivers its result or failure to the callback.
 */
package com.velronia.ajaxofd.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface OpenFileDlgServiceAsync {
    void getRootNames(AsyncCallback<String[]> async);

    void getFolderNames(String folderName,
                        AsyncCallback<String[]> asyncCallback);
    
    
   void getFileNames(String folderName, String filter,
                       AsyncCallback<String[]> asyncCallback);

    void getFileSeparator(AsyncCallback<String> async);

}
