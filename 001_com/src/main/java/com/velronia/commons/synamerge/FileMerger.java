/*
 * Command-line tool that makes a target file match a source file. parseArgs fills backupPath and
 * the file names, then mergeFiles calls merge, but only when no third positional argument was
 * given. merge runs DeltaCodec calls over both files that produce a temporary file and a new file
 * beside the target. The new file replaces the target only when its hash equals the source's hash.
 * Failures are gathered as text in a StringBuffer and printed.
 */
package com.velronia.commons.synamerge;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Digests;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class FileMerger {
	
	private String backupPath = null;
	
	public static void main(String[] args) {
		
		FileMerger fm = new FileMerger();
		if (args.length < 2){
			fm.printUsage();
			return;
		}
		fm.parseArgs( args );
	}
	
	private void printUsage(){
		
		System.out.println(StringDecoder.decode( "" ));
	}
	
	private void parseArgs( String[] args ){
		String f1 = null, f2 = null, desc = null;
		
		int index = 0, arCount = 0;
		String arString = null;
		
		while( index < args.length ){
			arString = args[ index ];
			if (arString.startsWith( "" ) ){
				if (arString.equals( StringDecoder.decode( "" ) )){
					// When the option is the last argument, backupPath stays unset.
					if (index+1 < args.length ){
						backupPath = args[ index + 1 ];
					}
				}
				// Any argument taking this branch also consumes the next token, even if it was not
				// recognised, so that token is never read as a file name.
				index += 2;	// Skip the option and the argument after it
				continue;
			}
		
			// Positional arguments fill f1, f2 and desc in order; a fourth or later one is counted
			// but ignored.
			if (arCount == 0 ){
				f1 = arString;
			}else
				if (arCount == 1 ){
					f2= arString;
				}else
					if (arCount == 2 ){
						desc = arString;
					}
			arCount++;
			index++;
		}
		
		if (f1 == null  || f2 == null  ){
			printUsage();
			return;
		}
		
		mergeFiles( f1, f2, desc);
	}
	
	private boolean merge( String file1, String file2, StringBuffer errMsg ) throws IOException{
		
		
		DeltaCodec sc = new DeltaCodec();
		File f1 = new File(file1),
				f2 = new File(file2);
		
		// Basic cases
		
		// file2 doesn't exist, just copy the first one to the second & we're done
		if (!f2.exists()){
			FileUtil.copyFile(f1, f2);
			System.out.println(StringDecoder.decode( "" ));
			return true;
		}
		
		// The output goes in the target's directory, named from the current time in milliseconds,
		// so the later renameTo stays within one directory.
		File selectedFl = new File( f2.getParent(), String.valueOf(System.currentTimeMillis()) + StringDecoder.decode( "" ) );
		File dcFile = File.createTempFile(StringDecoder.decode( "" ), null );
		// The delta file is only removed when the JVM exits.
		dcFile.deleteOnExit();
		long strTime = System.currentTimeMillis();
		// The size of the block is dependent on the size of the target file and the
		// size of the changes file
		int bufferSize = sc.computeBufferSize(f1.length(), f2.length());
		System.out.println( StringDecoder.decode( "" ) + bufferSize + StringDecoder.decode( "" ) + sc.ceilDiv(f1.length(), bufferSize));
		
		ChecksumBlock[] adlerIndexChecksums = null;
		Map checksumList = null;
	
		adlerIndexChecksums = sc.checksumsOf(f2, bufferSize);
		checksumList = sc.indexByChecksum(adlerIndexChecksums );
		List listAll = sc.collectBlocks(checksumList, (byte) 3);
		// Let's compare f1 against checksumList generated for f2
		sc.scanFile( f1, checksumList, bufferSize, null, adlerIndexChecksums.length, false, true);
		
		sc.writeDeltaFile(f1, dcFile, checksumList, listAll, bufferSize, null);
		sc.applyDelta(adlerIndexChecksums, bufferSize, dcFile, f2, selectedFl);
		
		// The block dump is written only when the backup option was parsed.
		if (backupPath != null) sc.dumpBlocks( checksumList, new File(backupPath ));
		
		try{
			String strSource = null, strMerge = null;
			strSource = Digests.hashFile(f1);
			strMerge = Digests.hashFile(selectedFl);
			// If the hashes differ, the target is left untouched and the new file remains on disk.
			if ( strSource.equals(strMerge) ){
				// Delete old file, replace it with the merged one
				if (!f2.delete()){
					errMsg.append(StringDecoder.decode( "" ) + f2.getAbsolutePath());
					return false;
				}
				
				if (selectedFl.renameTo(f2)){
					System.out.println(StringDecoder.decode( "" ) + FileUtil.formatDuration(System.currentTimeMillis() - strTime ));
					return true;
				}else{
					// The message is recorded and control falls through to return false, even
					// after the copy below.
					errMsg.append(StringDecoder.decode( "" ) + selectedFl.getAbsolutePath() + StringDecoder.decode( "" ) + f2.getAbsolutePath() + StringDecoder.decode( "" ));
					FileUtil.copyFile(selectedFl, f2);	// Rename failed, copy the merged file over the target instead
					selectedFl.deleteOnExit();
				}
			}else{
				errMsg.append(StringDecoder.decode( "" ));
			}
		}catch(VelroniaException se){
			LoggingFW.log(40000, this, se.getMessage());
		}
		
		return false;
	}
	
	private void mergeFiles( String file1, String file2, String desc){
		
		
		if (desc == null){
			try{
				StringBuffer sb = new StringBuffer();
				// On success nothing more is printed; on failure the collected error text is
				// printed.
				if (merge(file1, file2, sb)) return;
				
				System.out.println(sb.toString());
				
			}catch(IOException io){
				System.out.println(io.getMessage());
			}
		}
	}
}
