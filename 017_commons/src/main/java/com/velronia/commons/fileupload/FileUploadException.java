/*
 * A checked exception for file upload failures, with an optional message.
 */
package com.velronia.commons.fileupload;

public class FileUploadException extends Exception {
    
    public FileUploadException() {
        super();
    }
    
    public FileUploadException(String msg) {
        super(msg);
    }

}
