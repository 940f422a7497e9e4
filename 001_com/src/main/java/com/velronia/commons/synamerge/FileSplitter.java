package com.velronia.commons.synamerge;

import com.velronia.commons.callback.ProgressListener;
import com.velronia.commons.callback.SettingListener;
import com.velronia.commons.util.FileSelector;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a file into parts of equal size and merges such parts back into one file.
 */
public class FileSplitter{

	private SettingListener progressListener = null; // Simple progress listener
	public static boolean debug = false;

	private long mergedBytes = 0;
	private String outputDir;

	/** Delete parts */
	public void deleteParts(String filename, String baseName){
		File[] files = listPartFiles(filename, baseName);
		for (int i = 0; i< files.length; i++){
			files[i].delete();
		}
	}

	/**
	 * Split input into parts with the same size, except last part that could possibly be smaller
	 * @param filename      Input file to be split
	 * @param splitSize     Size of each part in bytes
	 * @param baseName      Part names are built from the file name, this and the part number
	 * @param splitterId    Identifier to be sent with callbacks
	 * @param parts         Number of parts
	 */
	public List<File> split(String filename, long splitSize, String baseName, int splitterId, int parts) throws IOException{

		// ****** Make sure that the part size is a multiple of the buffer
		final int bufferSize = 4*1024;
		long remainder = splitSize % bufferSize;
		if (remainder > 0) {
			splitSize = splitSize - remainder;
			if ( debug) System.out.println(unnamed.StringDecoder.decode("") + splitSize);
		}


		// ****** Make sure that the input file exists
		File file = new File(filename);
		if (!file.exists()){
			if ( debug) System.out.println(unnamed.StringDecoder.decode(""));
			return null;
		}

		if ( parts == 0) {
			LoggingFW.log(30000, this, unnamed.StringDecoder.decode(""));
			return null;
		}
		long fileSize = file.length();
		if (splitSize > fileSize) {
			if ( debug) System.out.println(unnamed.StringDecoder.decode(""));
			LoggingFW.log(30000, this, unnamed.StringDecoder.decode(""));

			return null;
		}

		// ****** Calculate the size of the last part that might have a size less than the other parts
		int numberOfParts 			= countParts(fileSize, splitSize);
		int buffersPerFile 			= (int)(splitSize / bufferSize);
		long lastPartSize			= fileSize % splitSize;
		List splitFiles 			= new ArrayList();

		if ( debug) {
			System.out.println(unnamed.StringDecoder.decode("") + fileSize);
			System.out.println(unnamed.StringDecoder.decode("") + numberOfParts);
			System.out.println(unnamed.StringDecoder.decode("") + buffersPerFile);
			System.out.println(unnamed.StringDecoder.decode("") + lastPartSize);
			System.out.println(unnamed.StringDecoder.decode(""));
		}

		RandomAccessFile raf = new RandomAccessFile(file, "");

		int count  	= 1, partNumber = 1;
		long totalCounter = 0;
		byte buffer[]  	= new byte[bufferSize];
		OutputStream out= null;


		// ****** Read the file and write into destination files
		if ( parts > 0) numberOfParts = parts;
		boolean toBreak = false;
		while(true){

			// ****** Time for a new file? Open new file
			if ( count == 1) {

				String splitFilename = partName(filename, baseName, partNumber, numberOfParts);

				if ( debug) System.out.println(unnamed.StringDecoder.decode("") + splitFilename);

				// ****** Is there already one opened? Close it first.

				if ( out != null) out.close();
				// ****** Now open a new one
				File partFile = new File(splitFilename);
				splitFiles.add(partFile);
				out = new BufferedOutputStream(new FileOutputStream(partFile));
			}

			// ******  Read buffer length of data from one file
			if ( fileSize - totalCounter < bufferSize) {
				int lastBuffer = (int)(fileSize - totalCounter);
				raf.readFully(buffer, 0, lastBuffer);
				toBreak = true;
				totalCounter += lastBuffer;
				out.write(buffer, 0, lastBuffer);
			}
			else{
				raf.readFully(buffer, 0, bufferSize);
				totalCounter += bufferSize;
				out.write(buffer);
			}
			// ****** Reset buffer counter when it is time to open a new file
			if ( count==buffersPerFile){
				if ( parts > 0 && partNumber >= parts) break;
				if ( totalCounter == fileSize) break;
				partNumber++;
				count = 1;
			}
			else count++;

			// ****** Notify the caller
			if ( progressListener != null && totalCounter % (bufferSize*50) == 0) {
				progressListener.onIntSetting(splitterId, (int) (((double)totalCounter/fileSize)*100));
			}
			if ( toBreak) break;
		}
		if ( progressListener != null) progressListener.onIntSetting(splitterId, 100);
		if ( out != null) out.close();

		if ( debug){
			System.out.println(unnamed.StringDecoder.decode("") + partNumber);
			if ( totalCounter == fileSize) System.out.println(unnamed.StringDecoder.decode(""));
			else System.out.println(unnamed.StringDecoder.decode(""));
		}

		if ( splitFiles.size() != numberOfParts ) {
			if ( parts < 0 || splitFiles.size() > numberOfParts) {
				LoggingFW.log(30000, this, unnamed.StringDecoder.decode("")+numberOfParts+
						unnamed.StringDecoder.decode("")+splitFiles.size()+
						unnamed.StringDecoder.decode("") + file.getAbsolutePath() +
						unnamed.StringDecoder.decode("") + file.length() +
						unnamed.StringDecoder.decode("") + splitSize +
						unnamed.StringDecoder.decode("") + parts, new Throwable());
			}

		}
		raf.close();
		return splitFiles;

	}

	public FileSplitter(SettingListener progressListener){
		this.progressListener = progressListener;
		this.outputDir = null;
	}
	private File [] listPartFiles(String filename, String baseName){
		FileSelector fileSelector = new FileSelector(true);
		fileSelector.addInclude(unnamed.StringDecoder.decode("") + baseName + unnamed.StringDecoder.decode(""));

		if (( this.outputDir == null) || ( this.outputDir.length() == 0)){
			return new File(filename).getParentFile().listFiles(fileSelector);
		}
		else {
			return new File( this.outputDir).listFiles(fileSelector);
		}
	}

	/** Main method for staring via command line */
	public static void main(String[] args) {

		if ( args.length == 0){
			printUsage();
			return;
		}

		long start 			= -1;
		long end 			= -1;
		long splitSize		= 0;
		String inputFile 	= null;
		String outputFile 	= null;
		String baseName		= unnamed.StringDecoder.decode("");
		boolean doMerge			= false;
		String partsLocation= null;


		for ( int i = 0; i < args.length; i++){

			if ( args[i].equals(unnamed.StringDecoder.decode("")) && i+1 < args.length) inputFile = args[++i]; else
				if ( args[i].equals(unnamed.StringDecoder.decode("")) && i+1 < args.length) start  = Long.parseLong(args[++i]); else
					if ( args[i].equals(unnamed.StringDecoder.decode("")) && i+1 < args.length) end	  = Long.parseLong(args[++i]); else
						if ( args[i].equals(unnamed.StringDecoder.decode("")) && i+1 < args.length) outputFile = args[++i]; else
							if ( args[i].equals(unnamed.StringDecoder.decode("")) && i+1 < args.length) splitSize  = Long.parseLong(args[++i]); else
								if ( args[i].equals(unnamed.StringDecoder.decode("")) && i+1 < args.length) baseName  = args[++i]; else
									if ( args[i].equals(unnamed.StringDecoder.decode("")) && i+1 < args.length)partsLocation = args[++i]; else
										if ( args[i].equals(unnamed.StringDecoder.decode(""))) doMerge = true;
		}

		// ******
		FileSplitter fs = new FileSplitter(new SettingListener(){

			@Override
			public void onIntSetting(int id, int value){ }
			@Override
			public void onStringSetting(int id, String newValue){}
		});
		debug = true;
		fs.setOutputDir(partsLocation);

		if ( doMerge) {
			try {
				fs.merge(inputFile, baseName, new File(inputFile+unnamed.StringDecoder.decode("")), true, null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else if ( splitSize > 0 && inputFile != null) {
			try {
				fs.split(inputFile, splitSize, baseName, 1, -1);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else if ( start != -1 && end != -1 && inputFile != null) fs.copyRange(start, end, inputFile, outputFile);
		else printUsage();
	}

	/**
	 * Merge all parts into a single file.
	 */
	public void merge(final String filename, final String baseName, final File aMergedFile, boolean deleteParts,final ProgressListener listener) throws IOException{

		File finalMergedFile = aMergedFile;

		// ****** Make sure that the output file does not exist, otherwise it will be picked up as a part.
		if ( finalMergedFile == null) {
			finalMergedFile = new File(filename);
			if ( finalMergedFile.exists()) finalMergedFile.delete();
		}
		File f =new File(filename);
		final String location = f.getAbsolutePath();

		File[] files = null;
		if((files =listPartFiles(location, baseName)) == null)return;

		mergedBytes = 0;
		OutputStream out = null;
		for ( int i = 0; i < files.length; i++){

			ProgressListener pl = new ProgressListener(){
				@Override
				public void onProgress(long currentPosition, long totalSize){
					if (listener != null) listener.onProgress(mergedBytes+currentPosition, totalSize);
				}
			};
			String fileName = partName(location, baseName, i+1,  files.length);
			File partFile = new File(fileName);

			if ( debug) System.out.println(unnamed.StringDecoder.decode("") + fileName + unnamed.StringDecoder.decode("") + finalMergedFile.getName());
			if ( i ==  0) {
				// ****** Least amount of effort is to rename this file
				if ( partFile.renameTo(finalMergedFile)) {
					mergedBytes += finalMergedFile.length();
					out	= new BufferedOutputStream(new FileOutputStream(finalMergedFile,true));
					continue;
				}
				out	= new BufferedOutputStream(new FileOutputStream(finalMergedFile));
			}

			FileUtil.copyToStream(partFile, out, pl);
			if ( deleteParts) {

				mergedBytes += partFile.length();
				partFile.delete(); 		// Delete because its content was appended to finalMergedFile
			}
		}
		out.close();
	}

	/**
	 * Copy character between start and end, and write them to newFile or to standard console.
	 * @param start			Index to start copying, 0-based
	 * @param end			Last index to copy, 0-based, non-inclusive.
	 * @param oldFilename	File to copy the characters from
	 * @param newFilename	If this parameter is not null, new file will be created and written
	 */
	public void copyRange(long start, long end, String oldFilename, String newFilename){

		try{
			BufferedInputStream oldFile = new BufferedInputStream(new FileInputStream(new File(oldFilename)));

			// ****** If the newFile is provided create a new file and write to the file
			OutputStream newFile = null;
			if (newFilename != null) newFile = new BufferedOutputStream(new FileOutputStream(new File(newFilename)));

			// ****** Read until start
			for ( int i = 0; i < start; i++) oldFile.read();

			// ****** Copy the range between start and end
			long nCounter = 0;
			for ( long oldCounter = start; oldCounter < end; oldCounter++, nCounter++){

				if (newFilename != null) newFile.write(oldFile.read());
				else System.out.print((char)oldFile.read());
			}
			if ( debug) System.out.println(unnamed.StringDecoder.decode("") + nCounter);
			oldFile.close();
			if ( newFile != null) newFile.close();
		}catch (IOException ioe){

			ioe.printStackTrace();
		}
	}

	private static void printUsage(){
		System.out.println(unnamed.StringDecoder.decode(""));
	}

	public String getOutputDir() {
		return outputDir;
	}

	/** Return number of parts, given file size and part size */
	public int countParts(long fileSize, long partSize) {
		int numberOfParts 			= (int) (fileSize / partSize);
		if ( fileSize % partSize > 0 ) numberOfParts++;			// The last part has a leftover
		return numberOfParts;
	}
	public void setOutputDir(String outputDir) {
		this.outputDir = outputDir;
	}
	private String partName(String filename, String baseName, int index, int total) {

		String s = baseName+""+index+unnamed.StringDecoder.decode("")+total;
		if (( outputDir == null) || ( outputDir.length() == 0)){
			return filename + s;
		}
		else{
			if (new File(filename).getParentFile() == null) return filename + s;
			else{
				if(outputDir.endsWith(unnamed.StringDecoder.decode(""        )) || outputDir.endsWith(""	)) return outputDir+new File(filename).getName() + s;
				else                                                                                return outputDir+ FileUtil.FILE_SEPARATOR+ new File(filename).getName() + s;
			}
		}
	}
}
