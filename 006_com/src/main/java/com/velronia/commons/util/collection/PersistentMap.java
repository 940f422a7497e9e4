/*
 * A Hashtable that can be loaded from and saved to a UTF-8 text file with one entry per line. Each
 * line holds the key length as three digits, then the key, then the value's text. The constructor
 * reads an existing file, and valueType chooses whether values come back as Integer, Long or
 * String. saveToDisk must be called explicitly, because updates only change memory.
 */
package com.velronia.commons.util.collection;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

public class PersistentMap<K,V> extends Hashtable<K,V> {

    public static final byte VT_STRING=0;
    public static final byte VT_INTEGER=1;
    public static final byte VT_LONG=2;
    
    protected File dataFile;
    protected int valueType;
    
    
    public File getDataFile() {
        return dataFile;
    }
    
    public PersistentMap(File f, int valueType) throws InvalidInputException {
        
        // With a null file the map stays purely in memory, with dataFile unset and nothing loaded.
        if (f==null) return;
        
        this.dataFile=f; 
        this.valueType=valueType;
        ensurePath();
        if (f.exists()) {
            try {
                loadFromFile();
            } 
            catch (IOException e) {
                // A read failure is only logged, so construction still succeeds with whatever
                // entries loaded before the error.
                LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(""))
                        .append(f).append(StringDecoder.decode("")).append(e.getMessage()).toString());
            }
        }
    }
    
    private void loadFromFile() throws IOException {
        BufferedReader bufferedInput=new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8));

        String s=null;
        while ((s=bufferedInput.readLine())!=null) {
            
            // Sanity Check: Regardless of the mechanics, skip empty lines
            if (s.trim().isEmpty()) continue;
            
            // Sanity Check: The first three digits correspond to the key size
            int keySize=-1;
            // A line whose first three characters are not a number gets -1 from the parse default
            // and is skipped.
            if ((keySize=FileUtils.parseInt(s.substring(0,3), -1))==-1) continue;
            
            // Sanity Check: If we can't even reach to the end of the key, one of the earlier characters must have been jacked up
            if (s.length()<keySize) continue;

            try {
                // For the line "003abc42", keySize is 3, so the key is "abc" and the value is
                // "42". With VT_INTEGER, the value becomes 42.
                String key=s.substring(3, keySize+3);
                String value=s.substring(keySize+3);
                // A value that fails to convert, or a line too short for its key, throws here and
                // is dropped silently by the catch below.
                if (valueType==VT_INTEGER) put((K)key, (V)new Integer(value));
                else if (valueType==VT_LONG) put((K)key, (V)new Long(value));
                else put((K)key, (V)value);
            } 
            catch (Throwable t) { }
        }
        bufferedInput.close();
    }
    
    // 
    // Persist all elements of the hashtable to disk, one line per entry:
    // the key length in three digits, the key, then the value
    public void saveToDisk() throws IOException {
        // The file is truncated and rewritten from the current table contents.
        BufferedWriter bufferedWriter=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dataFile), StandardCharsets.UTF_8));
        for (Object key:this.keySet()) {
            String k=key.toString();
            String value=get(key).toString();
            // Keys longer than 999 characters cannot fit a three-digit length prefix, so they are
            // left out of the file.
            if (k.length()<=999) {
                StringBuffer sb=new StringBuffer();
                sb.append(FileUtils.padLeft(new StringBuilder().append(k.length()).toString(), 3, '0')).append(k).append(value).append("\r\n"); //$NON-NLS-1$
                bufferedWriter.write(sb.toString());
            }
        }
        bufferedWriter.flush();
        bufferedWriter.close();
    }
    
    private void ensurePath() throws InvalidInputException {
        File f=dataFile.getParentFile();
        // There is nothing to create when the path has no parent or the parent already exists. A
        // failed mkdirs becomes an InvalidInputException.
        if (f==null || f.exists()) return;
        if (!f.mkdirs()) throw new InvalidInputException(new StringBuilder(StringDecoder.decode("")).append(f.getAbsolutePath()).toString());         //$NON-NLS-1$
    }

    
}
