/*
 * Command-line tool that takes a file path from the first argument or a prompt and logs the
 * records in that file. After a leading 64-bit length, it reads records of command, source offset,
 * target offset and run length. It skips each run's bytes and stops when a command equals -2000,
 * then logs the leading length.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.DeltaMerger;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Prints the records of a Synamerge file given on the command line.
 */
public class SynamergeFileDump{

	public SynamergeFileDump() {}
	
	public static void main(String[] args) {
		String filePath;
		if (args.length == 0){
            filePath = CommonUtil.promptInput(unnamed.G.L(""), unnamed.G.L(""));
		}else{
			filePath = args[0];
		}

		File  file = new File(filePath);
		if (!file.exists()){
			System.out.println(unnamed.G.L(""));
			return;
		}
		try{
			FileInputStream fis = new FileInputStream (file);
			BufferedInputStream bis = new BufferedInputStream (fis);
			DeltaMerger dse = new DeltaMerger ();
			long len = dse.readLong64(bis);
			while (true){
				int command = dse.readInt(bis);	
				if (command == -2000) break;
				int sourceOffset = dse.readInt(bis);
				
				if (command == -2000) break;
				int targetOffset = dse.readInt(bis);
				
				if (command == -2000) break;
				long runLength  = dse.readLong64(bis);	
				long runCounter = 0;
				// Skips runLength bytes one at a time. runCounter falls short when the stream ends
				// first, and the log line picks its ending text from that comparison; for example,
				// a run of 10 with 6 bytes left gives runCounter 6.
				for (int i=0; i < runLength; i++){
					if (bis.read() == -1) {
						break; 
					}else{
						runCounter ++;
					}
				}
				LoggingFW.log(10000, unnamed.G.L(""), unnamed.G.L("") + command + unnamed.G.L("") + sourceOffset + unnamed.G.L("") + targetOffset + unnamed.G.L("") + runLength + (runLength == runCounter ? unnamed.G.L("") : unnamed.G.L("")));				
			}
			LoggingFW.log(20000, unnamed.G.L(""), unnamed.G.L("") + FileUtil.format(len));
			bis.close();
			
		}catch (IOException ioex){
			System.out.println(ioex.getMessage());
		}catch (VelroniaException sex) {
			System.out.println(sex.getMessage());
		}
	}
}
