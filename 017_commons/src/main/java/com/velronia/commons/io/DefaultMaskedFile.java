package com.velronia.commons.io;

import com.velronia.commons.contract.MaskedFile;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Base64;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

/**
 * This is the default implementation of MaskedFile. 
 */

public class DefaultMaskedFile implements MaskedFile {

    protected static Set<String> noCompressExt = new HashSet<>();

    /* Extension given to masked files */
    protected static String defaultMaskedExtension = ".srb";  

    /**
     * Returns ".srb"
     * @return default extension for masked files
     */
    public static String getDefaultMaskedExtension() {
        return defaultMaskedExtension;
    }
    
    protected long creationDate;
    
    static {
        
        String extensions = System.getProperty("useless.extensions.for.compress");
        
        if (extensions != null) {
            noCompressExt.addAll(TGlob.csvToList(extensions));
        } else {
            noCompressExt.add(".jpg"); // NO I18N
            noCompressExt.add(".jpeg"); // NO I18N
            noCompressExt.add(".png"); // NO I18N
            noCompressExt.add(".gif"); // NO I18N
            noCompressExt.add(".mp4"); // NO I18N
            noCompressExt.add(".zip"); // NO I18N
            noCompressExt.add(".mp3"); // NO I18N
            noCompressExt.add(".rar"); // NO I18N
            noCompressExt.add(".gz"); // NO I18N
            noCompressExt.add(".7z"); // NO I18N
        }
    }
    
    /**
     * Reads the masked file name, extracts the creation date and assigns it to
     * "creationDate" global variable.
     * 
     * @param maskedFileName name of the masked file (without full path)
     * @return <code>true</code> if the creation date could be extracted,
     *         <code>false</code> otherwise
     */
    protected boolean assignCreationDateFromFileName (String maskedFileName) {
        try {
            creationDate = TGlob.extractLong(maskedFileName);
            return true;
        } catch (VelroniaException e) {
            LoggingFW.log(40000, this,
                    "Unable to extract creation date from " + maskedFileName);
            creationDate = -1;
            return false;
        }
    }
    
    public DefaultMaskedFile() {
        creationDate = System.currentTimeMillis();
    }
    
    /**
     * This implementation creates a file name based on the time when the 
     * object was instantiated.
     * 
     * @param inputFile name and path of the input file
     */
    @Override
    public String createFileName(File inputFile) { 
        return creationDate + "-" + TGlob.getARandomString(5) + defaultMaskedExtension;
    }
    
    String createHeader(File original, Map<String, String> params, boolean compress){
        StringBuffer header = new StringBuffer();
        
        String absPath = new String(Base64.encode(original.getAbsolutePath().getBytes(StandardCharsets.UTF_8)));

        Iterator<String> keys;
        String val, name;
        
        if (params == null) {
            params = new HashMap<>();
        }
        
        params.put("X-Compressed", compress? "true" : "false");
        params.put("X-FullPath", absPath);
        params.put("X-OriginalLMD",  "" + original.lastModified());
        params.put("X-OriginalSize", "" + original.length());

        InternetHeaders ih = new InternetHeaders();
        
        keys = params.keySet().iterator();

        while(keys.hasNext()) {
            name = keys.next();
            val = params.get(name);
            ih.addHeader(name, val);
        }
        
        Enumeration<String> hLines = ih.getAllHeaderLines();
        while (hLines.hasMoreElements()) {
            header.append(hLines.nextElement()).append("\r\n");
        }
        header.append("\r\n");
        
        return header.toString();
    }
    
    /**
     * Returns the creation date/time of this file
     * 
     * @return creation date/time of this file
     */
    public long getCreationDate() {
        return creationDate;
    }
    
    /**
     * When file's extension is any of those listed in 'noCompressExt', 
     * this method returns false.
     * 
     * @param inputFileName The file name for which the usefulness of compression needs to be determined
     * 
     * @return true if compression is useful when the file is masked 
     */
    protected boolean isCompressionUseful(String inputFileName) {
        if (! isSmartCompressionEnabled()) {
            /* If Smart compressing is disabled, then compression is always
             * useful 
             */
            return true; 
         }
        
        String extension = TGlob.getFileExtension(inputFileName, true);
        if (extension != null && extension.length() >= 2) {
            if (noCompressExt.contains(extension)) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Returns true if smart compression is enabled. 
     * 
     * @return true by default
     */
    protected boolean isSmartCompressionEnabled() {
        return true;
    }
    
    @Override
    public long maskFile (File inputFile, Map<String, String> param, File outputFile, boolean compress) throws VelroniaException {
        if (inputFile == null) {
            throw new VelroniaException("Input file name cannot be null.", 104);
        }
        
        if (! inputFile.exists()) {
            throw new VelroniaException("File not found: " + inputFile.getAbsolutePath(), 104);
        }

        if (compress) {
            if (! isCompressionUseful(inputFile.getName())) {
                compress = false;
            }
        } 
        
        String headers = createHeader(inputFile, param, compress);

        /*
         * The header is written uncompressed, followed by the (optionally
         * compressed) file content
         */
        OutputStream outputStream = null;
        
        try {
            outputStream = new BufferedOutputStream (new FileOutputStream(outputFile));
            outputStream.write(headers.getBytes());
            if (compress) {
                outputStream = new GZIPOutputStream(outputStream);
            }
            TGlob.writeFileToOutputStream(inputFile, outputStream);
        }  catch (IOException e) {
            throw new VelroniaException("Unable to write to output file due to I/O error. " + e.getMessage(), 103);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                LoggingFW.log(40000, this, "Unable to close the output stream when masking file. " + e.getMessage() );
            }
        }
        
        return 0;
    }
    
    /**
     * Reads the mask header of the given masked file and assigns the creation
     * date extracted from its file name.
     * 
     * @param maskedFile The masked file
     * @return Parameter and values stored in the mask header
     * @exception VelroniaException Thrown if the file is not found or the header cannot be read
     */
    @Override
    public Map<String, String> readHeader(File maskedFile) throws VelroniaException {
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(maskedFile));
            Map<String, String>  answer = readHeader(is);
            /*
             * The creation date can only be extracted from the name of the
             * masked file.
             */
            assignCreationDateFromFileName(maskedFile.getName());  
            return answer;
        } catch (FileNotFoundException fe) {
            throw new VelroniaException("Masked file " + maskedFile.getAbsolutePath() + " not found.", 101);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LoggingFW.log(40000, this, "Unable to close input stream connected to " + maskedFile.getAbsolutePath());
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.velronia.commons.contract.MaskedFile#readHeader(java.io.InputStream)
     */
    @Override
    public Map<String, String> readHeader(InputStream maskedInputStream) throws VelroniaException {
        try {
            InternetHeaders ih = new InternetHeaders(maskedInputStream);
            Map<String, String> params = new HashMap<>();

            Enumeration<Header> headers = ih.getAllHeaders();
            while (headers.hasMoreElements()) {
                Header oneHeader = headers.nextElement();
                params.put(oneHeader.getName(), oneHeader.getValue());
            }

            return params;
        } catch (MessagingException e) {
            throw new VelroniaException("Unable to read masked headers", 105);
        }
    }

    /**
     * Set the creation date of this file
     * 
     * @param creationDate
     *            the date/time when this file was created
     */
    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }
    
    /**
     * Un-masks the original file (the argument of this method should be a masked file).
     * If compression was used to mask the file, un-masking file means uncompressing it.
     * Other parameters are read from masked body 
     * @param maskedFile Previously masked file
     * @return Parameter and values as stored in the masked file
     * @exception VelroniaException Thrown if the method fails to unmask the file
     */
    @Override
    public Map<String,String> unmask(File maskedFile) throws VelroniaException {
        
        if (maskedFile == null) {
            throw new VelroniaException("Masked file name cannot be null.", 104);
        }
        
        if (! maskedFile.exists()) {
            throw new VelroniaException("Masked file not found: " + maskedFile.getAbsolutePath(), 104);
        }
        
        if (! TGlob.getFileExtension(maskedFile.getName(), true).equals(defaultMaskedExtension)) {
            throw new VelroniaException("You can only unmask a masked file. " 
                    + maskedFile.getName() + " does not appear to be masked", 105);
        }
        
        InputStream input = null;
        try {
            /*
             * The creation date can only be extracted from the name of the
             * masked file.
             */
            assignCreationDateFromFileName(maskedFile.getName());  
            
            input = new BufferedInputStream(new FileInputStream(maskedFile));
            Map<String, String> params = readHeader(input);

            String originalPath = params.get("X-FullPath");
            String lmdStr = params.get("X-OriginalLMD");
            String sizeStr = params.get("X-OriginalSize");
            boolean compressed = params.get("X-Compressed") != null && params.get("X-Compressed").equalsIgnoreCase("true");
            
            if (originalPath == null || lmdStr == null || sizeStr == null) {
                throw new VelroniaException("Unable to read masked headers. Original path not found.", 105);
            }

            long expectedLength = TGlob.strToLong(sizeStr, -1);
            long lmd = TGlob.strToLong(lmdStr, -1);
            
            if (expectedLength == -1) {
                throw new VelroniaException("Unable to read masked headers. Expected length is invalid.", 105);
            }
            
            originalPath = new String(Base64.decode(originalPath.toCharArray()), StandardCharsets.UTF_8);
            File actualFile = new File(originalPath);
            
            if (actualFile.exists()) {
                throw new VelroniaException("Unmasked version of the file already exists. Cannot overwrite. " + originalPath, 100);
            }
            
            if (compressed) {
                input = new GZIPInputStream(input);
            }
                
            boolean ops = TGlob.inputStreamToFile(actualFile, input);

            if (!ops) {
                throw new VelroniaException("Unable to read masked file to create output file.", 103);
            }
            
            if (actualFile.exists() == false) {
                throw new VelroniaException("Unable to create original file", 103);
            }

            // Ensure correctness of the file length
            if (actualFile.length() != expectedLength) {
                LoggingFW.log(30000, this, "Unmasked version of " + actualFile.getAbsolutePath()
                        + " is not of expected " + "length. Expected length: " + expectedLength + ", actual length: "
                        + actualFile.length());
            }
            
            // Ensure correctness of the file last modified date
            if (lmd > 0) {
                actualFile.setLastModified(lmd);
            } else {
                LoggingFW.log(30000, this, "Unable to set the last modified date of "
                        + actualFile.getAbsolutePath() + ". Value in the header is invalid (" + lmdStr + ")");
            }
            
            return params;
        } catch (IOException e) {
            throw new VelroniaException("Unable to unmasked file", 103);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    LoggingFW.log(40000, this, "Unable to close input stream for "+ maskedFile.getAbsolutePath() +  ". Error: " + e.getMessage());
                }
            }
        }
    }
}
