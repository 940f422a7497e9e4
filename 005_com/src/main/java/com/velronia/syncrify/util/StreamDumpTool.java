package com.velronia.syncrify.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

import com.velronia.commons.synamerge.DeltaMerger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import unnamed.StringDecoder;

/**
 * Dumps the structure of a delta stream file: each chunk header is read and logged, the chunk data is skipped.
 * 
 * Sample usage
 * 
 * >java -classpath . com.velronia.syncrify.util.StreamDumpTool c:/temp/mytestfile.pck
 * 
 */
public class StreamDumpTool  {

	public static void main(String [] argv) {
		// 1. Get the input file name from arguments, alternatively use a test file
		String inputFile = null;
		if (argv.length == 0) { // No arguments, use default sample            
			inputFile = new File(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")).getPath(); 
		} else {
			inputFile = argv[0];
		}
		
		// 2. Check existence of the file
		File file = new File(inputFile);
		if (! file.exists()) {
			System.out.println(StringDecoder.xorDecode(""));
			return;
		}
		
		try {
			// 3. Create an input stream
			FileInputStream inputStream = new FileInputStream(file);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
			
			// 4. Connect it to delta merger to read the identifiers and headers
			DeltaMerger dm = new DeltaMerger();
			
			// 5. Read the timestamp first
			long timestamp = dm.readLong64(bufferedInputStream);
			
			// 6. Read the header before starting the loop
			int chunkID = dm.readInt(bufferedInputStream);
			
			 // 7. Loop through it until you see the footer
            while (chunkID != -2000) {
                int offset = dm.readInt(bufferedInputStream);
                if (chunkID == -2000) {
                    break;
                }
                int originalFileLength = dm.readInt(bufferedInputStream);
                if (chunkID == -2000) {
                    break;
                }
                long newChunkLength = dm.readLong64(bufferedInputStream);
                
                long bytesRead = 0;
                for (int i=0; i<newChunkLength; i++) {
                    int q = bufferedInputStream.read();
                    if (q == -1) {
                        break;
                    }
                    
                    bytesRead++;
                }
                
                LoggingFW.log(
					10000, 
					StringDecoder.xorDecode(""),
					new StringBuilder(StringDecoder.xorDecode("")).append(chunkID).append(StringDecoder.xorDecode("")).append(offset).append(
						StringDecoder.xorDecode("")).append(originalFileLength).append(StringDecoder.xorDecode("")).append(newChunkLength).append(
							(newChunkLength == bytesRead ? StringDecoder.xorDecode("") : StringDecoder.xorDecode(""))).toString());
                    
                // Read the chunk identifier
                chunkID = dm.readInt(bufferedInputStream);
            }
            
            // Log the timestamp read at the start
            LoggingFW.log(
            	20000, 
            	StringDecoder.xorDecode(""), 
            	new StringBuilder(StringDecoder.xorDecode("")).append(CommonUtil.formatDateTime(timestamp)).toString());

            bufferedInputStream.close();
            
		} catch (IOException ioe) {
			System.out.println(ioe.getMessage());
			
		} catch (VelroniaException se) {
			System.out.println(se.getMessage());
			
		}
		
	}

}
