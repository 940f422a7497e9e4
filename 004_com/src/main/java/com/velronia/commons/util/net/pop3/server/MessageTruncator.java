package com.velronia.commons.util.net.pop3.server;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TempFileManager2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.StandardCharsets;

import unnamed.StringDecoder;

/**
 * This class extracts the headers and the top lines of the message body
 * from the message whose path is given, ignores the rest of the email 
 * body and saves into a temp file on disk
 */
public class MessageTruncator {
    
    private static final String CRLF = "\r\n";
    
    public File truncate(File f, int lines) throws IOException {
        if (lines < 0) return f;
        
        // TODO. What about UTF-8 format? What about NON-UTF-8 format.
        // The message can be encoded with another CharSet
        boolean headerFound = false;
        int lineCount = 0;
        StringBuffer sb = new StringBuffer();
        InputStreamReader isr = new InputStreamReader(new BufferedInputStream(new FileInputStream(f)), StandardCharsets.UTF_8);
        LineNumberReader lnr = new LineNumberReader(isr);
        String str = null;

        while ((str = lnr.readLine()) != null) {
            if (!headerFound) {
            	// Message header and body are separated by a new line
                if (str.trim().length() == 0) headerFound = true; 
            }
            if (headerFound) lineCount++;
            
            sb.append(str);
            if (lineCount > lines) break;
            sb.append(CRLF);
        }
        lnr.close();
        
        File outF = TempFileManager2.getInstance().createTempFile(StringDecoder.decode(""), true);
        TGlob.saveBytesToFile(outF, sb.toString().getBytes(StandardCharsets.UTF_8));
        return outF;
    }
}
