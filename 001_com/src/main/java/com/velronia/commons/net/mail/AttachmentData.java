/*
 * Holds one attachment as plain mutable fields (file name, content type, encoding and raw bytes),
 * set and read only through getters and setters, with no checks on any value.
 */
package com.velronia.commons.net.mail;

public class AttachmentData
{
    private String encoding;
    private String fileName;
    private String contentType;
    public String getFileName()
    {
        return fileName;
    }

    private byte[] data;

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through getData.
     */
    public void setData(byte[] content)
    {
        this.data = content;
    }

    public byte[] getData()
    {
        return data;
    }

    public String getContentType()
    {
        return contentType;
    }
}
