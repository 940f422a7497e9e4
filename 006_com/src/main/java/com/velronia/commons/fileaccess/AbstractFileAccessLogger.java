/*
 * Turns each file-access record into one delimited text line and hands it to the logger a subclass
 * supplies. handleEvent gathers the record's derived names and paths and runs free-text fields
 * through escapeField so they cannot add extra columns. It also maps the operation with
 * operationCode and joins everything with ESCAPE_CHAR.
 */
package com.velronia.commons.fileaccess;

import com.velronia.commons.util.logging.VelroniaLogger;

public abstract class AbstractFileAccessLogger implements FileAccessListener {

   public static final String PB_DOWNLOAD_OP = "";
   public static final String UNKNOWN_OP = "UNKN";
   public static final String DELETE_OP = "DELE";
   public static final String RENAME_OP = "RNME";
   public static final String COPY_OP = "COPY";
   public static final String READ_OP = "READ";
   public static final String UNZIP_OP = "";
   public static final String ZIP_OP = "";
   public static final String PASTE_OP = "PSTE";
   /**
    * Read from a system property once, when the class loads, with the pipe as default; changing
    * the property later has no effect on the separator.
    */
   public static final char ESCAPE_CHAR = System.getProperty(unnamed.I.d(""), "|").charAt(0);
   public static final String NEW_FOLDER_OP = "";
   public static final char REPLACEMENT_CHAR = System.getProperty(unnamed.I.d(""), unnamed.I.d("")).charAt(0);
   public static final String PBUP_OP = "PBUP";
   public static final String WRITE_OP = "WRTE";

   @Override
   public abstract String getName();

   protected abstract VelroniaLogger getLogger();

   /**
    * Escapes a field, before being written in the log
    * 
    * @param field The string to escape
    * @return An escape string
    */
   protected String escapeField(String field) {
      // Null becomes "-", the same placeholder the record's getters use, so no column is empty. A
      // field containing the separator has every occurrence swapped for REPLACEMENT_CHAR, so "a|b"
      // stays one column.
      if (field == null) {
         return "-";
      } else if (field.indexOf(ESCAPE_CHAR) == -1) {
         return field;
      } else {
         return field.replace(ESCAPE_CHAR, REPLACEMENT_CHAR);
      }
   }

   public AbstractFileAccessLogger() {
   }

   @Override
   public void handleEvent(FileAccessRecord record) {
      String filePath = record.getFilePath();
      String fileName = record.getFileName();
      String sizeOrType = record.getSizeOrType();
      String folderPath = record.getFolderPath();
      String folderName = record.getFolderName();

      // Thirteen columns in fixed order: mode flag, current time in milliseconds, size or type,
      // home directory string, operation code, session id, the caller's folder path, user name,
      // derived folder path and name, file path and name, and device name. Anything that reads the
      // log relies on this order.
      String str = /*
                    * ModeType
                    */record.DEFAULT_FLAG + ESCAPE_CHAR // |
            /*
             * TimeStamp
             */
            + System.currentTimeMillis() + ESCAPE_CHAR // |
            /*
             * Type Folder/File (or size)
             */
            + sizeOrType + ESCAPE_CHAR
            + escapeField(record.userHome) + ESCAPE_CHAR /* |Operation */
            + operationCode(record.operation) + ESCAPE_CHAR// |
            /*
             * SessionId
             */
            + escapeField(record.sessionId) + ESCAPE_CHAR// |
            + escapeField(record.folderPath) + ESCAPE_CHAR
            + escapeField(record.userName) + ESCAPE_CHAR // |
            + escapeField(folderPath) + ESCAPE_CHAR
            + escapeField(folderName) + ESCAPE_CHAR
            + escapeField(filePath) + ESCAPE_CHAR
            + escapeField(fileName) + ESCAPE_CHAR
            + escapeField(record.deviceName);

      getLogger().log(str);
   } /* handleEvent() */

   public static String operationCode(FileAccessEvent event) {

      // Compares by identity against each known event; null or any unlisted value falls through to
      // UNKN.
      if (event == FileAccessEvent.faCopy)
         return COPY_OP;
      else if (event == FileAccessEvent.faDelete)
         return DELETE_OP;
      else if (event == FileAccessEvent.faPaste)
         return PASTE_OP;
      else if (event == FileAccessEvent.faRead)
         return READ_OP;
      else if (event == FileAccessEvent.faRename)
         return RENAME_OP;
      else if (event == FileAccessEvent.faWrite)
         return WRITE_OP;
      else if (event == FileAccessEvent.faNewFolder)
         return NEW_FOLDER_OP;
      else if (event == FileAccessEvent.faUnzip)
         return UNZIP_OP;
      else if (event == FileAccessEvent.faZip)
         return ZIP_OP;
      else if (event == FileAccessEvent.faPbUpload)
         return PBUP_OP;
      else if (event == FileAccessEvent.faPbDownload)
         return PB_DOWNLOAD_OP;
      else
         return UNKNOWN_OP;

   } /* operationCode() */

} /* AbstractFileAccessLogger */
