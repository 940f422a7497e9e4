package com.velronia.commons.util.filemgr;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Stores many files in one data file (root name plus .dat). Each file's bytes are followed by a
 * separator line. Their locations are kept in an index file (root name plus .idx) with one
 * FileIndex line per entry.
 */
public class FileManager implements MultipleFileStore {

	public static final String INDEX_EXTENSION = ".idx";
	public static final String DATA_EXTENSION = ".dat";

	private static final String TEMP_EXTENSION = ".tmp";

	
	protected long currentPos;
	protected long endPos; // Points to the end of the last item in the file

	protected File parentDirectory;
	protected String dataFileName; // root name for the files

	protected Hashtable<String, FileIndex> index;

	protected boolean lazyRead;

	
	public FileManager(File inputFile) throws VelroniaException{
		if(inputFile==null){
			throw new VelroniaException("Input file is null.");
		}
		if(!inputFile.exists()){
			throw new VelroniaException("Input file does not existing on the local disk");
		}
		
		if(!(inputFile.getName().endsWith(INDEX_EXTENSION) || inputFile.getName().endsWith(DATA_EXTENSION))){
			throw new VelroniaException("Input file must be either an index file or data file");
		}
		
		File candidateDirectory=inputFile.getParentFile();
		// Both accepted extensions are four characters long, so dropping four characters leaves
		// the shared root name.
		String candidateFileName=inputFile.getName().substring(0,inputFile.getName().length()-4); // Delete the extension. We will add when we need
		init(candidateDirectory,candidateFileName);
		
		
	}
	public FileManager(File directory, String fileName) throws VelroniaException {

		if(directory==null || fileName==null){
			throw new VelroniaException("Either the directory or file name is null");
		}
		
		if(!(directory.isDirectory() && directory.exists())){
			throw new VelroniaException(directory.getAbsolutePath()+" not found. You must provide a valid directory name that MUST exist on the local drive.");
		}
		
		
		init(directory, fileName);
	}

	/**
	 * {@inheritDoc}
	 * This method appends the file data to the data file and its entry to the index file.
	 */
	@Override
	public synchronized FileIndex addFile(File fileName) throws IOException {
		if (fileName==null || !fileName.exists()){
			LoggingFW.log(30000, this,"Cannot add the given file "+(fileName == null ? "null" : fileName.getAbsolutePath())+". It does not exist");
			return null;
		}
		
		// Reads the whole file into memory before appending. Only the last path element is used as
		// the key.
		return addFile(fileName.getName(), TGlob.readFileToBytes(fileName));
	}

	@Override
	public synchronized FileIndex addFile(String fileName, byte[] data) throws IOException {

		// data contains the file data. It is not compressed
		long fileLength = data.length;

		FileIndex newIndex = null;
		
		//Find if we have an existing file with the same name in the index
		FileIndex existingIndex = this.index.get(fileName);
		if (existingIndex == null) {
			newIndex = new FileIndex();
		}else{
			newIndex=existingIndex;
		}


		RandomAccessFile dataFile = getDataFile();
		// New data always goes at the current end of the data file, so existing offsets only move
		// during purge.
		long startPos = dataFile.length();

		dataFile.seek(dataFile.length()); // Move the pointer to the end of file
		writeToFile(fileName, data, fileLength, newIndex, dataFile, startPos);
		
		this.index.put(newIndex.getFileNameStr(),newIndex);

		dataFile.close();

		// Now append to the index file
		dataFile = new RandomAccessFile(getIndexFile(), "rwd");
		dataFile.seek(dataFile.length());
		dataFile.write((newIndex.createLine() + "\r\n").getBytes());

		dataFile.close();
		return newIndex;
	}
	
	

	@Override
	public int contains(String fileName) {
		// Returns 0 when the name is unknown, 1 when valid and 2 when marked deleted.
		FileIndex fIndex = this.index.get(fileName);
		if (fIndex == null) {
			return 0;
		} else {
			if (fIndex.getState() == FileIndex.FS_VALID) {
				return 1;
			} else {
				return 2;
			}

		}
	}

	/**
	 * Builds a line in the FileIndex format, always valid and uncompressed, for rebuilding the
	 * index.
	 */
	private String createLine(String fileName, String startPos, String endPos) {
		StringBuffer answer = new StringBuffer(512);
		answer.append(TGlob.padStringR(fileName.length() + "", 3, '0')); // file name data
		answer.append(new String(fileName)).append(",");
		answer.append(startPos).append(",");
		answer.append(endPos).append(",");
		answer.append("0").append(","); // 0 = Valid
		answer.append("0"); // 0 = Not compressed, 1 = Compressed

		return answer.toString();
	}

	@Override
	public synchronized boolean deleteFile(String fileName) {
		// get the index object
		FileIndex fIndex = this.index.get(fileName);
		
		if (fIndex == null) {
			return false;
		}else{
			// Only marks the entry in memory. The change reaches the index file on save, and the
			// bytes leave the data file on purge.
			fIndex.setState(FileIndex.FS_DELETED);
			return true;
			
		}

	}

	public int getDeletedFileCount() {
		Iterator<FileIndex> indices=this.index.values().iterator();
		FileIndex oneIndex;
		int total=0;
		while(indices.hasNext()){
			oneIndex=indices.next();
			if(oneIndex.getState()==FileIndex.FS_DELETED){
				total++;
			}
		}
		return total;
	}

	private RandomAccessFile getDataFile() {
		try {
			// "rwd" makes each write of file content go synchronously to the storage device.
			return new RandomAccessFile(getDataFileObj(), "rwd");
		} catch (FileNotFoundException ex) {
			return null;
		}
	}

	private File getDataFileObj() {
		return new File(this.parentDirectory.getAbsolutePath() + TGlob.FILE_SEP + this.dataFileName + DATA_EXTENSION);
	}

	@Override
	public synchronized byte[] getFileContents(String fileName) throws IOException {
		// First find the location from the index
		FileIndex anIndex=this.index.get(fileName);
		if (anIndex == null) {
			return null;
		}


		// State is not checked, so entries marked deleted are still readable until purge.
		long startPos = anIndex.getStartPos();
		// endPos excludes the separator line, so the range is exactly the stored bytes. The length
		// must fit in an int.
		int length = (int) (anIndex.getEndPos() - startPos);

		byte[] results = new byte[length];
		RandomAccessFile dataFile = getDataFile();
		dataFile.seek(anIndex.getStartPos());

		int totalBytes = dataFile.read(results);
		if (totalBytes != length) {
			LoggingFW.log(30000, this, "Length was not expected");
		}
		dataFile.close();
		return results;
	}

	private File getIndexFile() {
		return new File(this.parentDirectory.getAbsolutePath() + "//" + this.dataFileName + INDEX_EXTENSION);
	}

	@Override
	public int getTotalFileCount() {
		return this.index.size();
	}

	@Override
	public List<String> getValidFileNames() {
		return getValidFileNames(null);
	}


	
	public List<String> getValidFileNames(FilenameFilter filter) {
		Iterator<FileIndex> names=this.index.values().iterator();
		List<String> answer = new ArrayList<>(this.index.size());
		FileIndex fIndex;
		
		while(names.hasNext()){
			fIndex=names.next();
			if(filter ==null){
				if (fIndex.getState() == FileIndex.FS_VALID) {
					answer.add(fIndex.getFileNameStr());
				}				
			}else{
				// The filter sees a File built from the parent directory and the stored name,
				// which need not exist on disk. Only valid entries are returned either way.
				if(filter.accept(new File(this.parentDirectory.getAbsolutePath()+"/"+fIndex.getFileNameStr()), fIndex.getFileNameStr())){
					if (fIndex.getState() == FileIndex.FS_VALID) {
						answer.add(fIndex.getFileNameStr());
					}
				}
			}

		}
		return answer;
	}

	/**
	 * Also creates the index structure
	 * @param directory
	 * @param fileName
	 */
	private void init(File directory, String fileName) {
		this.lazyRead = false;

		this.parentDirectory = directory;
		this.dataFileName = fileName;

		// Index entries keyed by file name
		this.index = new Hashtable<>(5987); 
		
		// Read all the lines from the index file
		if (!lazyRead) {
			readIndex(this.index);
			
			LoggingFW.log(10000, this,"Total index entries = "+this.index.size());
		}
	}

	public boolean isLazyRead() {
		return lazyRead;
	}

	public static void main(String[] agr) {
		try {
			FileManager fman = new FileManager(new File("c:/data"), "MergedFiles");
			
			File f1 = new File("c:/data/IMRA0000.TXT");
			File f2 = new File("c:/data/IMRAN2.TXT");
			File f3 = new File("c:/data/Unicode.txt");
			
			fman.addFile(f1);
			fman.addFile(f2);
			fman.addFile(f3);

			fman.save();
			byte[] original = TGlob.readFileToBytes(f2);
			byte[] read = fman.getFileContents(f2.getName());
			if (read.length == original.length) {
				for (int i = 0; i < read.length; i++) {
					if (read[i] != original[i]) {
						System.out.println("Not same. Index = " + i);
					}
				}
			} else {
				System.out.println("It is NOT same");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public synchronized void purge() {
		long startTime=System.currentTimeMillis();
		
		/*
		 * Copy each valid entry, in data file order, to a temp file, save the index
		 * and then replace the data file with the temp file. Deleted entries are not copied.
		 */
		
		ArrayList<FileIndex> allIndices=new ArrayList<>(this.index.values());
		// Sorting by start position makes the copy read the data file front to back. Valid entries
		// keep their relative order in the new file.
		Collections.sort(allIndices);
			
		try {
			RandomAccessFile dataFile = getDataFile();

			File tmpFileObj=new File(this.parentDirectory.getAbsolutePath() + TGlob.FILE_SEP + this.dataFileName + TEMP_EXTENSION);
			// "rw" does not truncate an existing file, so a leftover temp file is removed first to
			// keep stale bytes out.
			if (tmpFileObj.exists()) {
				tmpFileObj.delete();
			}

			// Create the Random Access File. We will add new items to this only if it is valid
			RandomAccessFile tmpRandomFile = new RandomAccessFile(tmpFileObj,"rw");
		
			LoggingFW.log(10000, this, "Index size before purging is "+index.size()+" and file size is "+dataFile.length());
			
			// Delete all the current indices
			index.clear();
			
			// Now, copy the file data from dataFile to tmpRandomFile
			// Do so only for valid entries. Deleted entries are not valid entries
			int initialSize=allIndices.size();
			FileIndex anIndex;
			for (int i=0; i<allIndices.size() ; i++) {
				anIndex = allIndices.get(i);
				if(anIndex.getState()==FileIndex.FS_VALID){
					long startPos = anIndex.getStartPos();
					int length = (int) (anIndex.getEndPos() - startPos);
					byte[] results = new byte[length];
				
					dataFile.seek(startPos);
					int totalBytes = dataFile.read(results);
					if (totalBytes != length) {
						LoggingFW.log(30000, this, "Number of bytes read from the original file was not same during purge. Will skip this record.Byte count should be "+length+", but it is "+totalBytes);
						// A short read drops the entry: it is marked deleted and not put back in
						// the map.
						anIndex.setState(FileIndex.FS_DELETED);
					} else {
						// Write
						long fPointer=tmpRandomFile.getFilePointer();
						// Repoints anIndex to its offset in the temp file, which becomes its
						// position once the temp file replaces the data file.
						writeToFile(anIndex.getFileNameStr(), results, results.length, anIndex, tmpRandomFile, fPointer);
						index.put(anIndex.getFileNameStr(),anIndex);
						if(allIndices.size() != initialSize){
							LoggingFW.log(40000, this, "What is going on???");
						}
					}
				}
			}
			
			tmpRandomFile.close();
			// Writes the index with the new offsets before the data file is swapped.
			save();
			
			
			
			long fLengthAfterPurge=dataFile.length();
			

			dataFile.close(); // Close. We cannot have this open if we want to delete
			
			if(!replaceTempWithDataFile(tmpFileObj)){
				LoggingFW.log(40000, this, "Unable to rename temp file to data file.");
			}

			LoggingFW.log(10000, this, "Index size after purging is "+index.size()+" and file size is "+fLengthAfterPurge+" and it took "+(System.currentTimeMillis()-startTime)+" ms.");
			
			
		} catch (IOException ex) {
			LoggingFW.log(40000, this, "Unable to purge the data file. " + ex.getMessage(), ex);
		}
	}

	/**
	 * Read the index from the physical index file. Defaults to complete read
	 * @param indexRecords
	 */
	private  void readIndex(Hashtable<String, FileIndex> indexRecords) {
		File iFile = getIndexFile();
		if (!iFile.exists()) {
			return;
		} else {
			try {
				LineNumberReader reader = new LineNumberReader(new FileReader(iFile));
				String oneLine;
				FileIndex oneIndex;
				while (true) {
					oneLine=reader.readLine();
					if(oneLine==null){
						break;
					}
					
					oneIndex = new FileIndex();
					try{
						oneIndex.parse(oneLine);
						// A later line for the same name replaces an earlier one, so updates
						// appended by addFile take effect.
						indexRecords.put(oneIndex.getFileNameStr(),oneIndex);
					}catch(InvalidInputException ex1){
						// Unparsable lines are logged and skipped, and reading continues.
						LoggingFW.log(30000, this, "Unable to parse an index line." + ex1.getMessage());
					}
				}
				reader.close();
			} catch (IOException ex) {
				LoggingFW.log(40000, this, "Unable to read the index file. " + ex.getMessage(), ex);
			}

		}

	}

	
	
	/**
	 * Rebuilds the index file from the separator lines in the data file and overwrites any
	 * existing index. Every rebuilt entry is marked valid and uncompressed.
	 */
	public boolean recreateIndexFromDataFile() {
		try {
			BufferedReader in = new BufferedReader(new FileReader(getDataFileObj()));

			String str;
			StringBuffer oneMessage = new StringBuffer(513);
			String fileName="";
			
			int startPosition = 0;
			int endPos = 0;
			StringBuffer indexData = new StringBuffer(512);

			while ((str = in.readLine()) != null) {
				// A separator line starts with the 49 carets written by writeToFile.
				if (str.startsWith(TGlob.padString("", 49, '^'))) {
					if (startPosition != 0) {
						// Offsets are counted in characters from the re-joined lines, assuming
						// every line in the data file ended with "\r\n".
						endPos = startPosition + oneMessage.toString().length();
					} else {
						endPos = oneMessage.toString().length();
					}
					
					// The name is everything after the first comma of the separator line.
					fileName = str.substring(str.indexOf(",") + 1);
				
					if (startPosition == 0) {
						indexData.append(createLine(fileName, String.valueOf(startPosition), String.valueOf(endPos - 2))); // Not including the \r\n at the end
						startPosition = endPos + fileName.length() + 49 + 3;
					} else {
						// The leading \r\n of the previous separator line is skipped by offsetting the start by 2
						indexData.append(createLine(fileName, String.valueOf(startPosition + 2), String.valueOf(endPos))); // Not includes the \r\n at the end
						startPosition = endPos + fileName.length() + 49 + 3 + 2;
					}
					indexData.append("\r\n");
					oneMessage.setLength(0); // Start all over
				} else {
					oneMessage.append(str);
					oneMessage.append("\r\n");
				}

			}
			in.close();
			TGlob.saveToFile(getIndexFile(), indexData.toString());

			return true;
		} catch (IOException ex) {
			LoggingFW.log(40000, this, "Unable to create index file. " + ex.getMessage(), ex);
			return false;
		}

	}
	
	
	/**
	 * Replace the data file contents with the data held in the temp file name
	 * @param tempFileName
	 * @return true if the data file was deleted and the temp file renamed to it
	 */
	private boolean replaceTempWithDataFile(File tempFileName){

		File dataFile=getDataFileObj();
		
		// If the delete fails, the temp file is left in place and false is returned.
		if(dataFile.delete()){
			return tempFileName.renameTo(dataFile);
		}
		return false;
	}
	
	@Override
	public  synchronized void save() throws IOException {
		if (lazyRead) {
			throw new RuntimeException("Not implemented yet");
		} else {
			Iterator<FileIndex> holders=this.index.values().iterator();
			
			// Overwrite the existing file each time
			OutputStream output = new BufferedOutputStream(new FileOutputStream(getIndexFile()));
			while(holders.hasNext()){
				String dataline=holders.next().createLine()+"\r\n";
				output.write(dataline.getBytes());
			}
			output.flush();
			output.close();
		}
	}

	/**
	 * Updates the given index for the new position and writes the data followed by a separator line
	 */
	private void writeToFile(String fileName, byte[] data, long fileLength, FileIndex newIndex, RandomAccessFile dataFile, long startPos) throws IOException {
		// endPos is startPos plus the data length, so the separator lies outside the range. For
		// example, 100 bytes at offset 0 cover 0 to 100, and the separator starts at 100.
		newIndex.createLine(fileName, startPos, startPos+fileLength, FileIndex.FS_VALID, false);
		
		// now write the actual bytes
		dataFile.write(data);
		
		// For "a.txt" this is "\r\n", 49 carets, "5,a.txt" and a closing "\r\n".
		String endLine =  "\r\n" + TGlob.padString("", 49, '^') + fileName.length() + "," + fileName + "\r\n";
		dataFile.write(endLine.getBytes()); // When we need to recreate the index, we will track forward to this
											// line to know where the current file ends
	}

	
	
}
