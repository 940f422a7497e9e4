/*
 * Probes whether a file can be opened and reports the reason as a string: each check returns null
 * when the file is missing or the probe succeeds, and otherwise the message of whatever failed.
 * checkWritable opens the file for random access and closes it at once, while checkReadable reads
 * one byte from a regular file or lists a directory.
 */
package com.velronia.fileops;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import unnamed.StringDecoder;

public class FileChecker {
    
    public String checkWritable(final File file) {
        try {
            
            if (!file.exists()) {
                return null;
            }
                
            // The handle exists only to prove the open works; it is closed immediately and nothing
            // is read or written.
            final RandomAccessFile aFile = new RandomAccessFile(file, StringDecoder.decode(""));
            aFile.close();
            return null;
        
        }
        catch (final FileNotFoundException fnf) {
           return fnf.getMessage();
        }
        catch (final IOException io) {
            return io.getMessage();
        }
        catch (final SecurityException sce) {
            return sce.getMessage();
        }
        catch (final Throwable ex) {
            return ex.getMessage();
        }
    }
    
    public String checkReadable(File file) {
        
        if (!file.exists()) {
            return null;
        }
            
        if (file.isFile()) {
            
            FileInputStream  is            = null;
            try {
                is     = new FileInputStream(file);
                is.read();
                return null;                          
            }
            catch (final FileNotFoundException fnf) {
                return fnf.getMessage(); 
            }
            catch (final IOException io) {
                return io.getMessage();
            }
            finally {
                if (is            != null) try { is.close();             } catch (IOException ignore) {}
            }
        }
        else {
            // listFiles returns null when the directory cannot be read or an I/O error occurs,
            // which is the only directory failure reported here.
            File[] list = file.listFiles();
            if (list == null) {
                return StringDecoder.decode("") + file.getAbsolutePath();
            }
        }
        
        return null;
    }
    
}
