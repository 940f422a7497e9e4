package com.velronia.commons.util.collection;

import com.velronia.commons.util.FileUtils;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.util.Enumeration;

public class HashedFileMap<K,V> {
    
    static final int MAX_SPLIT_LEVELS=4;

    static final int MODE_CLEAR=0;
    static final int MODE_DELETE_ALL=1;
    private static final int MODE_COUNT=2;    
    private static final int MODE_DELETE=1;
    private static final int MODE_NONE=0;
    
    private static final String keyDirName="Key";
    private static final String valueDirName="";

    private static final int HASH_MODULUS = 1000000001 ;
    private static final DecimalFormat indexFormat=new DecimalFormat(StringDecoder.decode("")); 
    
    static final int STEP_BACK=-1;
    
    private boolean initialized;
    protected File baseDir;
    protected File keyDir;
    protected File valueDir;
    
    protected String lastFileName;
    protected K lastKey;
    
    /**
     * Construct the object and identify the physical location where the entire map
     * will live. Inside this directory there is a directory called Key that holds a
     * hierarchy of directories and files that correspond to the hash code of the
     * object used as key for the map entries. The value of an entry is stored under
     * the same relative path in the value directory. The file name of an entry is
     * created by prepending a counter, starting at zero(0), to the last three digits
     * of the hash code. As we hit more then one key with the same hash code, the
     * counter becomes 1 then 2 then 3 and so on
     */
    public HashedFileMap(File baseDir) {
        this.baseDir=baseDir;
        initialized=false;
        ensureInitialized();
    }
    
    /**
     * Close the map by deleting the entire directory structure from disk.
     */
    public synchronized void close() {
        
        if (!initialized) return;

        // Delete all the files in the key and value directories
        processFiles(keyDir, MODE_DELETE_ALL);
        processFiles(valueDir, MODE_DELETE_ALL);
        baseDir.delete();
        initialized=false;
    }
    
    public boolean containsKey(K key) throws IOException {
        return get(key)==null?false:true;
    }
    
    
    public V get(K key) throws IOException {
        return fetch(key, false);
    }
    
    protected V fetch(K key, boolean moveOn) throws IOException {
        
        ensureInitialized();

        String fileName=null;
        if (!moveOn) {
            fileName=toFilePath(key);
            if (ensureLevelDirs(fileName, false)) { // Check if all sub directories exists for this file, if not, then entry doesn't exist
                return null; // No such key
            }
        }
        else {
            if (lastFileName==null) return null;
            fileName=nextFileName(lastFileName, 1);
            key=lastKey;
        }
        
        File f=null;
        while (true) {
            f=new File(keyDir, fileName);
            
            // Check if file is there
            if (!f.exists()) {
                lastFileName=null;
                lastKey=null;
                return null;
            }
            
            // It is there, but check if it is a possible duplicate
            if (key.equals(readValue(f))) {
                
                lastFileName=fileName;
                lastKey=key;
                return (V)readValue(new File(valueDir, fileName));
            }
            fileName=nextFileName(fileName, 1);
        }
    }
    
    /**
     * Establish the next file name from the one specified.
     * 
     * @param fileName      File name to base the next name off of
     * @param countValue    Difference between the two file names in value
     * @return the file name with its counter changed by countValue
     */
    protected String nextFileName(String fileName, int countValue) {
        int idx=fileName.lastIndexOf(File.separatorChar)+1;
        int last=fileName.length();
        int l=Integer.parseInt(fileName.substring(idx, last-3))+countValue;
        return new StringBuilder(String.valueOf(fileName.substring(0, idx))).append(l).append(fileName.substring(last-3)).toString();
    }
    
    public Enumeration<V> elements() {
        return new HashedFileMapEnumerator<V>(this, 1);
    }

    public Enumeration<K> keys() {
        return new HashedFileMapEnumerator<K>(this, 0);
    }
    
    /**
     * Associate the key with the value. If this key is already in the map
     * associated with a value, the new value will replace the old value. 
     * Therefore, put works like an update
     */
    public V put(K key, V value) throws IOException {
        return putEntry(key, value, true);
    }    
    
    
    /**
     * Store the entry on disk. If replaceExisting is set and the key is already
     * present, its value is overwritten and the old value is returned.
     * 
     * @throws IOException
     */
    protected V putEntry(K key, V value, boolean replaceExisting) throws IOException {
        
        ensureInitialized();
        
        // Deny this request right here
        if (value==null) throw new NullPointerException();
        
        String fileName=toFilePath(key);
        ensureLevelDirs(fileName, true);

        V oldValue=null;
        File f=null;
        while (true) {
            f=new File(keyDir, fileName);
            
            // Check if file is there
            if (!f.exists()) break;
            
            // It is there, but check if it is a possible duplicate
            if (replaceExisting && key.equals(readValue(f))) {
                
                File valueFile=new File(valueDir, fileName);
                oldValue=(V)readValue(valueFile);
                writeValue(valueFile, value);
                lastFileName=fileName;
                lastKey=key;
                return (V)oldValue;
            }
            fileName=nextFileName(fileName, 1);
        }

        // Write the key/Value to disk
        writeValue(f, key);
        writeValue(new File(valueDir, fileName), value);
        lastFileName=fileName;
        lastKey=key;
        
        return oldValue;
    }
    
    
    public boolean isEmpty() {
        
        if (!initialized) return true;
        
        // If there is at least one element, you're not empty
        return keys().hasMoreElements()?false:true;
    }
    
    public synchronized void clear() {
        
        if (!initialized) return;
        
        // Delete all the files in the key and value directories
        processFiles(keyDir, MODE_CLEAR);
        processFiles(valueDir, MODE_CLEAR);
    }
    
    public int size() {
        if (!initialized) return 0;
        return processFiles(keyDir, MODE_COUNT);
    }    
    
    public V remove(K key) throws IOException {
        return removeEntry(key, true);
    }
    
    protected V removeEntry(K key, boolean shift) throws IOException {
        
        ensureInitialized();
        
        String fileName=toFilePath(key);
        if (ensureLevelDirs(fileName, false)) { // Check if all sub directories exists for this file, if not, then entry doesn't exist
            return null; // No such key
        }

        Object oldValue=null;
        File f=null;
l1:     while (true) {
            f=new File(keyDir, fileName);
            
            // Check if file is there
            if (!f.exists()) break;
            
            // It is there, but check if it is a possible duplicate
            if (key.equals(readValue(f))) {
                
                File valueFile=new File(valueDir, fileName);
                oldValue=readValue(valueFile);
                
                // Delete both files
                f.delete();
                valueFile.delete();
                
                // Fill the gap
                String nnFileName=fileName;
                while (true) {
                    nnFileName=nextFileName(nnFileName, 1);                    
                    f=new File(keyDir, nnFileName);
                    if (!f.exists()) {
                        if (shift) return (V)oldValue;
                        // Check the entry that moved into the freed slot
                        continue l1;
                    }
                    else {
                        f.renameTo(new File(keyDir, nextFileName(nnFileName, -1)));
                        new File(valueDir, nnFileName).renameTo(new File(valueDir, nextFileName(nnFileName, -1)));
                    }
                }
            }
            fileName=nextFileName(fileName, 1);
        }

        return null;
    }
    
    // ==================================================================
    //                      SPECIAL INTERNAL METHODS
    // ==================================================================
    
    /**
     * Persist an object to disk.
     */
    protected void writeValue(File f, Object obj) throws IOException {
        ObjectOutputStream oos=new ObjectOutputStream(new FileOutputStream(f));
        oos.writeObject(obj);
        oos.close();
    }
    
    protected Object readValue(File f) throws IOException {
        ObjectInputStream injObject=new ObjectInputStream(new FileInputStream(f));
        try { return injObject.readObject(); } 
        catch (ClassNotFoundException cnf) { throw new IOException(StringDecoder.decode("")); } 
        finally { injObject.close(); }
    }
    
    /**
     * The file name that will be used to persist the key/Value of the map. This is created from the hash code of the key. Notice that the method returns an incomplete file name. Specifically, the complete file name will be zzz/yy/xx/0nnn relative to the key or value directory. The zero(0) is a counter because we may hit keys with the same hash code and we need something different so that we can differentiate between them
     */
    protected String toFilePath(K key) {
        int base=(key.hashCode() & 0x7fffffff) % HASH_MODULUS;
        String hex=indexFormat.format(base);
        StringBuffer sb=new StringBuffer(13);
        sb.append(hex.substring(7)).append(File.separator);
        sb.append(hex.substring(5, 7)).append(File.separator);
        sb.append(hex.substring(3, 5)).append(File.separator);
        sb.append(0).append(hex.substring(0, 3));
        return sb.toString();
    }
    
    // =====================================================================
    //                      INTERNAL METHODS
    // =====================================================================
    /**
     * Count or delete the files below a directory.
     * 
     * @param startFrom     Directory to start from 
     * @param mode          MODE_COUNT to count the files, otherwise the files are deleted; MODE_DELETE_ALL also deletes the directories
     */
    private int processFiles(File startFrom, int mode) {

        File[] files=startFrom.listFiles();
        int count=0;
        for (int i=0,length=files.length; i<length; i++) {
            File f=files[i];
            if (f.isDirectory()) count+=processFiles(f, mode);
            else {
                if (mode==MODE_COUNT) count++;
                else f.delete();
            }
        }
        if (mode==MODE_DELETE_ALL) startFrom.delete();
        return count;
    }

    /**
     * Create the directories that are missing, if requested. 
     * 
     * @param filePath Fully qualified path to the file in the directory
     * @param create   If the directories is not there, create it
     * @return True if a directory was missing and not created, false otherwise
     */
    private boolean ensureLevelDirs(String filePath, boolean create) {
        File f;
        for (int i=2; i<(MAX_SPLIT_LEVELS*2+1);) {
            String subDir=filePath.substring(0, i);
            f=new File(keyDir, subDir);
            if (!f.exists()) {
                if (!create) return true;
                f.mkdir();
                f=new File(valueDir, subDir);
                f.mkdir();
            }
            i+=3;
        }
        return false;
    }
    
    private static boolean ensureDir(File f) {
        if (!f.exists()) {
            f.mkdir();
            return false;
        }
        return true;
    }
    
    protected void ensureInitialized() {
        if (initialized) return;
        
        ensureDir(baseDir);
        keyDir=new File(baseDir, keyDirName);
        ensureDir(keyDir);

        valueDir=new File(baseDir, valueDirName);
        ensureDir(valueDir);        
        initialized=true;
    }

    /**
     * Simple self-test: stores every file of a directory in a map and reads them back.
     */
    public static void main(java.lang.String[] args) {
        
        HashedFileMap<String,File> s=new HashedFileMap<String,File>(new File(StringDecoder.decode("")));
        
        File d=new File(StringDecoder.decode(""));
        File[] files=d.listFiles();
        try {

            for (int i=0,length=files.length; i<length; i++) {
                s.put(files[i].getAbsolutePath(), files[i]);
            }
            
            boolean success=true;
            for (int i=0,length=files.length; i<length; i++) {
                File f=(File)s.get(files[i].getAbsolutePath());
                if (!f.equals(files[i])) {
                    System.out.println(StringDecoder.decode(""));
                    success=false;
                }
            }
            if (success) System.out.println(StringDecoder.decode(""));
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }

        FileUtils.processPaths(StringDecoder.decode(""), "");
        s.close();
    }

}
