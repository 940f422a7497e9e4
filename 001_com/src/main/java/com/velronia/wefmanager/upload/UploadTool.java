/*
 * Runs a sample session against the server: it logs in with a URL and credentials, selects a local
 * file, uploads it, then deletes a remote file, printing a message after each step that succeeds.
 */
package com.velronia.wefmanager.upload;

import com.velronia.commons.util.ByteConverter;

import java.util.ArrayList;

/** This class is not part of the product. It is just an example to show 
 * how to use the RemoteSession class.
 */
public class UploadTool { 

    public static void main(String[] args) {
        
        String url = unnamed.I.C("");
        String username = unnamed.I.C("");
        String password = unnamed.I.C("");
        String filename = unnamed.I.C("");
        ArrayList errors = new ArrayList();
        
        
	         
        byte[] b = ByteConverter.intToBytes(456);
        System.out.println(b.toString());

        RemoteSession remoteSession = new RemoteSession();
        
        // Any nonzero login result prints a message and ends the program, so the later steps run
        // only after a login that returns 0.
        if (remoteSession.login(url, username, password, errors) != 0) {
            System.out.println(unnamed.I.C(""));
            return;
        }
        
        
        if (!filename.contains(filename)) {
            System.out.println(unnamed.I.C(""));
            return;
        }
        remoteSession.selectFile(filename);

        // A return of 0 is treated as success here, as for deleteFile below; any other value
        // prints nothing.
        if (remoteSession.uploadFile(unnamed.I.C(""), unnamed.I.C(""), false) == 0) {
            System.out.println(unnamed.I.C(""));
        }

        if (remoteSession.deleteFile("", unnamed.I.C("")) == 0) {
            System.out.println(unnamed.I.C(""));
        }

    }
}
