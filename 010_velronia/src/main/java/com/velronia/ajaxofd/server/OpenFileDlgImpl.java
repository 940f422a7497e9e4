package com.velronia.ajaxofd.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.ajaxofd.client.OpenFileDlgService;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * This is the server side entry point for handling user's directory and folder
 * request
 * 
 * 
 */
public class OpenFileDlgImpl extends RemoteServiceServlet implements OpenFileDlgService {

    /**
     * Returns the root paths on the system
     */
    @Override
    public String[] getRootNames() {
        return FolderManager.getInstance().getRootNames(getThreadLocalRequest());
    }

    @Override
    public String getFileSeparator() {
        return System.getProperty( StringDecoder.decode("") );
    }

    @Override
    public String[] getFolderNames(String path) {
        return FolderManager.getInstance().getFolderNames(getThreadLocalRequest(), path);
    }

    /**
     * When the configured system property differs from the expected value and
     * the request URL does not start with the module base URL, the
     * serialization policy is looked up relative to the folder of the request
     * URL instead of the module base URL.
     */
    @Override
    protected SerializationPolicy doGetSerializationPolicy(
            HttpServletRequest request, String moduleBaseURL, String strongName) {

        String fullURL = request.getRequestURL().toString();
        String settingValue = System.getProperty( StringDecoder.decode("") , "");
        if (settingValue.equals( StringDecoder.decode("") ) == false) {

            // if caller's request is different than OFD's base dir
            if (fullURL.toLowerCase().startsWith(moduleBaseURL) == false) {

                // remove the file name, keeping the trailing '/'
                int pos = fullURL.lastIndexOf('/');
                if (pos < fullURL.length()) {
                    fullURL = fullURL.substring(0, pos + 1);
                }
                return super.doGetSerializationPolicy(request, fullURL, strongName);
            }
        }
        return super.doGetSerializationPolicy(request, moduleBaseURL, strongName);
    }

    /**
     * @param path Path to the folder
     */
    @Override
    public String[] getFileNames(String path, String filter) {
        return FolderManager.getInstance().getFileNames(getThreadLocalRequest(), path, filter);
    }

}
