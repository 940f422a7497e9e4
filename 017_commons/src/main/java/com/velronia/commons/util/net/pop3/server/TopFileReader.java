package com.velronia.commons.util.net.pop3.server;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TempFileManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.StandardCharsets;

/**
 * This class extracts the header of a file, along with the specified number of lines from body of the file.
 */
public class TopFileReader {

    private static final String CRLF = "\r\n";

    
    /**
     * Takes a file as the source, and a number of lines to extract from its body, and writes the contents to a temo file,
     * which is then returned.
     * @param input the source file.
     * @param lines the number of lines to extract from its body, after extracting the header.
     * 
     * @return the temp file containing the header, as well as the minimame number of lines (header is included) required as per "lines"
     * 
     * @throws IOException
     *         if an I/O error occurs
     */
    public File createTempFile(File input, int lines) throws IOException {
        
        if (lines < 0){
            return input;
        }
        
        // read the input file line by line into a buffer until we hit an empty line
        boolean headerFound = false;
        StringBuffer buffer = new StringBuffer();
        LineNumberReader reader = new LineNumberReader(
                new InputStreamReader(
                        new BufferedInputStream(
                                new FileInputStream(input)), StandardCharsets.UTF_8));

        // keep reading from the buffer until we have num lines

        int linesSoFar = 0;
        while (true) {
            String oneLine = reader.readLine();
            if (oneLine == null)
                break;
            
            if (!headerFound
                    && oneLine.trim().length() == 0) {
                headerFound = true;
            }

            if (headerFound) {
                linesSoFar++;
            }
            buffer.append(oneLine);
            if (linesSoFar > lines) {
                break;
            } 
            buffer.append(CRLF);
        }
        reader.close();
        
        // Create a file out of the buffer
        File aTempFile = TempFileManager.getInstance().createTempFile("pop3top-",  true);
        TGlob.saveBytesToFile(aTempFile, buffer.toString().getBytes(StandardCharsets.UTF_8));
        return aTempFile;
    }
}
