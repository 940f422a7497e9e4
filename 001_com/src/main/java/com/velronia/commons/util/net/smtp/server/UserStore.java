/*
 * Holds one shared list of ServerConfig records, read from a file when getInstance first runs.
 * Callers can replace or add records by user name and write them all back with save. The file
 * reference is static: setFile must run before the first getInstance to change the initial load,
 * and after that it only affects later load and save calls.
 */
package com.velronia.commons.util.net.smtp.server;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class UserStore {
    /**
     * Kept in insertion order, so getFirst returns the oldest record still present.
     */
    private List<ServerConfig> records = new ArrayList<ServerConfig>();
    private static File file = new File(StringDecoder.decode(""));
    private static UserStore instance = null;
    
    public static UserStore getInstance() {
    	if( instance == null ) {
    		instance = new UserStore();
    	}
    	
    	return instance;
    }
    /**
     * Scans in order, compares names without regard to case, and returns the first match or null.
     */
    public ServerConfig findByName(String username ) {
    	 for( int i = 0; i < records.size(); i++ ) {
    		 if( records.get( i ).getUsername().equalsIgnoreCase(username)) {
    			 return records.get(i);
    		 }
    	 }
    	 return null;
    }
    public static void setFile(File newFile) {
      file = newFile;
    }

    private UserStore() {
    	load();
    }

    /**
     * With clearAll, the list is emptied so this record becomes the only one. Otherwise a record
     * with the same name (case ignored) is removed first, so the new one ends up at the end.
     */
    public void addRecord(ServerConfig record, boolean clearAll) {
      if (clearAll) {
        this.records.clear();
      } else {
        ServerConfig existing = findByName(record.getUsername());
        if (existing != null) {
          this.records.remove(existing);
        }
      }
      this.records.add(record);
    }

    /**
     * Writes a decoded header line and then one toString line per record, each ending in CRLF;
     * FileUtil.writeString does the write.
     */
    public void save() {
      StringBuffer data = new StringBuffer();
      data.append(StringDecoder.decode("")).append("\r\n");
      for (int i = 0; i < this.records.size(); i++) {
        String line = ((ServerConfig)this.records.get(i)).toString();
        data.append(line).append("\r\n");
      }
      FileUtil.writeString(getFile(), data.toString());
    }

    /**
     * A missing file leaves the current records untouched. Otherwise the list is cleared and
     * rebuilt, keeping only records that report valid and skipping lines whose trimmed text starts
     * with a decoded prefix. An IOException is logged, and whatever was read before it stays.
     */
    public void load()  {
      File file = getFile();
      if (!file.exists()) {
        return;
      }
      try
      {
        FileReader fr = new FileReader(file);
        LineNumberReader reader = new LineNumberReader(fr);
        this.records.clear();

        String line = null;
        while ((line = reader.readLine()) != null) {
          if (line.trim().startsWith(StringDecoder.decode(""))) {
            continue;
          }
          ServerConfig record = new ServerConfig(line);
          if (record.getValid()) {
            LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(record.toString()).toString());
            this.records.add(record);
          }
        }
        reader.close();
        fr.close();
       
      } catch (IOException e) {
        LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
      }
    }

    public ServerConfig getFirst() {
      if (this.records.size() > 0) {
        return (ServerConfig)this.records.get(0);
      }
      return null;
    }

    public static File getFile() {
      return file;
    }

    public void clear() {
      this.records.clear();
    }
}
