package com.velronia.commons.util.collection;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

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
import java.util.Iterator;

import unnamed.StringDecoder;

/**
 * <PRE>
 *
 * The PersistentMap extends java.util.Hashtable. It is created with a reference
 * to a File. A call to {@code saveToDisk()} will persist the current state of
 * the map to the file.
 *
 * </PRE>
 */
public class PersistentMap<K, V> extends Hashtable<K, V> {
   
   public static final byte VT_STRING = 0;
   public static final byte VT_INTEGER = 1;
   public static final byte VT_LONG = 2;
   
   protected File dataFile;
   protected int valueType;
   
   public File getDataFile() {
      return dataFile;
   }
   
   public void saveToDisk() throws IOException {
      
      BufferedWriter output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dataFile), StandardCharsets.UTF_8));
      Iterator iter;
      K key;
      String skey;
      String sval;
      StringBuffer buff;
      for ( iter = keySet().iterator(); iter.hasNext(); ) {
         
         skey = (key = (K) iter.next()).toString();
         sval = get(key).toString();
         
         if ( skey.length() <= 999 ) {
            buff = new StringBuffer();
            buff.append(TGlob.padStringR(skey.length() + "", 3, '0'))   // 3 digits reserved for the skey length
               .append(skey)              // skey string
               .append(sval)              // sval string
               .append("\r\n");           // Line separator
            
            output.write( buff.toString() );
         }
         
      }
      
      output.flush();
      output.close();
   }
   
   /**
    * <PRE>
    *
    * Constructor
    *
    * @param   dataFile     Data file, can be null
    *
    * </PRE>
    */
   
   public PersistentMap(File dataFile, int valueType) throws InvalidInputException {
      
      super();
      
      if ( dataFile == null )
      { return; }
      
      this.dataFile = dataFile;
      this.valueType = valueType;
      
      ensurePath();
      if (dataFile.exists()) {
         try {
            loadFromFile();
         } catch (IOException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + dataFile + StringDecoder.decode("") + e.getMessage());
         }
      }
      
   }
   
   
   private void loadFromFile() throws IOException {
      
      String skey = null;
      String sval = null;
      String line;
      BufferedReader input = new BufferedReader( new InputStreamReader( new FileInputStream(dataFile), StandardCharsets.UTF_8));
      int keyStart = 3; // start retrieving the key from this index
      int keyLength = 30;
      
      while ( (line = input.readLine()) != null ) {
         if ( line.trim().isEmpty() || (keyLength = TGlob.strToInt(line.substring(0, keyStart), -1)) == -1 || line.length() < keyLength )
         { continue; }
         
         try {
            skey = line.substring(keyStart, keyLength + keyStart);
            sval = line.substring(keyLength + keyStart);
            
            if (valueType == VT_INTEGER) {
               this.put((K) skey, (V) new Integer(sval));
            }
            else if (valueType == VT_LONG) {
               this.put((K) skey, (V) new Long(sval));
            }
            else {
               this.put((K) skey, (V) sval);
            }
         }
         catch ( Throwable e )
         { }
      }
      
      input.close();
   }
   
   /**
    * Creates the parent directory of the data file if it is missing.
    *
    * @throws InvalidInputException
    */
   private void ensurePath() throws InvalidInputException {
      // Verify that the path for the diskDirectory is in place
      
      File directory = dataFile.getParentFile();
      if ( directory == null || directory.exists() )
      { return; }
      
      if ( directory.mkdirs() )
      { return; }
      
      throw new InvalidInputException( StringDecoder.decode("") + directory.getAbsolutePath() );
   }
  
}
