package com.velronia.sradef.backup;

import com.velronia.util.FileUtils;
import com.velronia.util.Tokenizer;

public class BackupEntry implements Comparable<BackupEntry> {
    private String name;
    private long timestamp;

    public BackupEntry(String data) {
        this.name = parseName(data);
        long t = parseTimestamp(data);
        this.timestamp = t;;
    }

    @Override
    public int compareTo(BackupEntry o) {
        if (this.timestamp > o.timestamp) {
            return -1;
        } else {
            return 1;
        }
    }
    
    /**
     * Return the epoch time associated with this file
     */
    public long getTimestamp() {
        return this.timestamp;
    }
    
    /**
    * @param compositeName complete file name
    * @return the first two segments of the composite name, joined again
    */
    public static String parseName(String compositeName) {
        Tokenizer tokens = new Tokenizer(compositeName, unnamed.StringDecoder.decode(""));
        return tokens.getToken(0)+ unnamed.StringDecoder.decode("") + tokens.getToken(1);
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public String getElapsedTime() {
        return FileUtils.formatDuration(System.currentTimeMillis() - this.timestamp) + unnamed.StringDecoder.decode("");
    }

    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * @param compositeName complete file name
     * @return the epoch time held in the third segment of the composite name
     */
    public static long parseTimestamp(String compositeName) {
        Tokenizer tokens = new Tokenizer(compositeName, unnamed.StringDecoder.decode(""));
        return new Long(tokens.getToken(2)).longValue();
    }

    public BackupEntry() {
    }

}
