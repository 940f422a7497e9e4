package com.velronia.commons.fileupload;

public interface FileItemFactory
{
   /**
    * Creates one FileItem per upload part from its field name, content type, form-field flag and
    * file name.
    */
   public FileItem createItem( String fieldName, String contentType, boolean isFormField, String fileName);
}
