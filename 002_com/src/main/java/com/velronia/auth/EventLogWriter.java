package com.velronia.auth;

import com.velronia.crypto.ProcessingRuntimeException;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import unnamed.StringDecoder;

/**
 * Abstract base class for writing pipe-delimited event records to a log file.
 * Subclasses supply the file to write to through {@link #getLogFile()}.
 */
public abstract class EventLogWriter {
  protected static final int CODE_8 = 8;
  protected File logFile ;
  protected static String writeLock = "";

  /** 
   * Abstract method to get the log file to write to. 
   * @return log file to write to.
   */
  public abstract File getLogFile();

  protected static final char DELIMITER = '|';
  protected static final String EMPTY = "";
  protected static final int CODE_6 = 6;
  protected static final int CODE_7 = 7;
  protected static final int CODE_5 = 5;
  protected static final int CODE_4 = 4;
  protected static final int CODE_3 = 3;
  protected static final int CODE_2 = 2;
  protected static final int CODE_1 = 1;
  protected static final int CODE_0 = 0;
  protected Writer writer = null;

  /** 
   * Returns the writer for the current log file, (re)opening it in append mode when no writer is open
   * or the name of the log file has changed.
   * @return the writer
   */
  protected synchronized Writer openWriter() {
    File currentFile = getLogFile();
    if (writer == null || logFile == null || !logFile.getName().equals(currentFile.getName())){
      try {
        if (writer != null){
          writer.close();
        }
        logFile = currentFile;
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, true), EMPTY));
      }
      catch (UnsupportedEncodingException e) {
        LoggingFW.log(40000, this, e.getMessage(), e);
      }
      catch (FileNotFoundException e) {
        LoggingFW.log(40000, this,  StringDecoder.decode("")+ logFile + StringDecoder.decode("")+ e.getMessage());
      }
      catch (IOException e) {
        LoggingFW.log(40000, this,  StringDecoder.decode("")+ logFile  + StringDecoder.decode("")+ e.getMessage());
      }      
    }
    return writer;
  }


  public EventLogWriter(){
  }


  /**
   * Maps the given value to its normalized form. Null, empty and unrecognized values get a default.
   * @param value String to process.
   * @return Processed string
   */
  public static String normalizeValue(String value){
    if (value == null || value.isEmpty() || value.equalsIgnoreCase(StringDecoder.decode(""))){
      value = StringDecoder.decode("");
    }
    else if (value.equalsIgnoreCase(StringDecoder.decode(""))){
      value = StringDecoder.decode("");
    }    
    else if (value.equalsIgnoreCase("")){
      value = StringDecoder.decode("");
    }
    else if (value.equalsIgnoreCase(StringDecoder.decode(""))){
      value = StringDecoder.decode("");
    }
    else if (value.equalsIgnoreCase("")){
      value = StringDecoder.decode("");
    }
    else {
      value = StringDecoder.decode("");
    }
    return value;
  }


  /**
   * Given the value for an event, returns its hash code such that the values can be compared but not revealed. 
   * @param value value to hash
   * @return hash code of the trimmed value, or an empty string for null
   */
  public String hashTrimmed(String value){
    if (value == null){
      return EMPTY;
    }    
    else {
      return value.trim().hashCode() + EMPTY;
    }
  }


  /**
   * Decodes a value that was encoded by {@link #escapePipes(String)}.
   * @param value String to un-encode
   * @return un-encoded string
   */
  public String unescapePipes(String value){
    if (value == null){
      return EMPTY;
    }
    else if (value.indexOf("") >=0){
      return FileUtils.replace(value, "", StringDecoder.decode(""));
    }
    else {
      return value;
    }
  }


  /**
   * Writes the specified event to the events log. Allowed events with a message and login events with
   * additional details are logged as well.
   */
  public void writeEntry(long eventId, LogSource logSource, EventType eventType, String appId, String userId, String activity, String eventMessage, String additionalDetails) {
    
    if (appId == null|| userId == null || activity == null){
      throw new ProcessingRuntimeException(StringDecoder.decode(""));
    }  

    // appId and activity must not contain the pipe character, which is our delimiter
    if (appId.indexOf(DELIMITER) >=0 || activity.indexOf(DELIMITER) >=0){
      throw new ProcessingRuntimeException(StringDecoder.decode(""));
    }
    
    // Log allowed events
    if (eventType == EventType.ALLOWED){
      if (eventMessage != null && eventMessage.length() >0 ){
        LoggingFW.log(30000, 
            this, 
            StringDecoder.decode("") + appId + StringDecoder.decode("") + activity + StringDecoder.decode("") + eventMessage + StringDecoder.decode("") + additionalDetails);
      }
    }
    
    // Log login events
    else if (eventType == EventType.LOGIN){
      if (additionalDetails != null && additionalDetails.length() > 0 ){    
        LoggingFW.log(30000, 
            this, 
            StringDecoder.decode("") + appId + StringDecoder.decode("") + activity + StringDecoder.decode("") + eventMessage + StringDecoder.decode("") + additionalDetails);
      }
    }
        
    Writer writer;
    if ((writer=openWriter()) != null) {
      StringBuffer sb = new StringBuffer();
      try {
        sb.append(System.currentTimeMillis()).append(DELIMITER);                            // Append current time in ms
        sb.append(eventId).append(DELIMITER);                           // Append the Event ID
        sb.append(logSource.getSource()).append(DELIMITER);          // Append the source of the log
  
        if (eventType == EventType.ALLOWED){
          sb.append(StringDecoder.decode("")).append(DELIMITER);     // Type of event - Allowed
        }
        else if (eventType == EventType.DENIED){
          sb.append(StringDecoder.decode("")).append(DELIMITER);     // Type of event - Denied
        }
        else if (eventType == EventType.LOGIN){
          sb.append("").append(DELIMITER);     // Type of event - Logins
        }
        else if (eventType == EventType.READ){
          sb.append("").append(DELIMITER);     // Type of event - Reads
        }
        else {
          sb.append("").append(DELIMITER);     // Type of event - other
        }
        
        sb.append(appId).append(DELIMITER);                                // Append the Application ID
        
        sb.append(escapePipes(userId)).append(DELIMITER);                  // User ID
        
        // Append the activity
        sb.append(activity).append(DELIMITER);
        
        sb.append(escapePipes(eventMessage)).append(DELIMITER);
        
        sb.append(escapePipes(additionalDetails)).append(DELIMITER);                  // More Details
        sb.append(FileUtils.LINE_END);
        
        // Synchronized to guarantee that only one thread can write to the file at one time. 
        synchronized(writeLock){            
          writer.write(sb.toString());
        }
        writer.flush();                
      } catch (IOException e) {
        LoggingFW.log(30000, this, StringDecoder.decode("")+ e.getMessage());
      }
    }
  }


  /**
   * Special encoding for the string in order to avoid conflict with the pipe character used as a delimiter in the events file.
   * @param value String to encode
   * @return Encoded string
   */
  protected String escapePipes(String value){
    if (value == null){
      return EMPTY;
    }
    else if (value.indexOf(DELIMITER) >=0){
      return FileUtils.replace(value, StringDecoder.decode(""), EMPTY);
    }
    else {
      return value;
    }
  }
}
