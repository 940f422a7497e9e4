/*
 * Describes one part of a multipart upload, either a plain form field or a file. Its content can
 * be read as bytes, a string or a stream, written to a file, or deleted. isInMemory tells whether
 * the content is held in memory rather than on disk.
 */
package com.velronia.commons.fileupload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public interface FileItem extends Serializable {
    public InputStream getInputStream() throws IOException;
    public String getContentType();
    public String getName();
    public String getFieldName();
    public void setFieldName(String fieldName);
    public boolean isFormField();
    public void setFormField(boolean state);
    public OutputStream getOutputStream() throws IOException;
    public byte[] get();
    public String getString();
    public String getString( String charset) throws UnsupportedEncodingException;
    public void write(File file) throws Exception;
    public long getSize();
    public void delete();
    public boolean isInMemory();

}
