package com.velronia.commons.fileutils;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * This class creates an indexed file. The indexed file consists of two files. The first file, having a
 * extension ".dat" contains the actual data. The second file, having extension ".idx", is the index file.
 * <p>
 * The index file is always in increasing sequence and is sorted. When you do a search using a key, it uses
 * binary algorithm looking for the matching number. Once the number is located, the value corresponds to 
 * the record position in the ".dat" file, which is then loaded by the caller.
 */
public class IndexedFile {
    
    /**
     * Each index entry is two 4-byte ints written with writeInt, the key and then the data record
     * number. Entry n (1-based) therefore starts at byte (n-1)*8.
     */
    public static final int INDEX_RECORD_LENGTH=8;

    private RandomAccessFile file;
    private String indexFileName, dataFileName;
    private IndexFileFactory factory;
    private int recordSize;
    private double searchIterationCount;
    private String dataFileMode;
    private boolean fileIsClosed;
    private String stackTrace;
    
    /**
     * Holds one index entry in memory while addToIndex shifts the tail of the index to open a
     * slot.
     */
    class IndexEntryHolder{
        IndexEntryHolder(){
            super();
            key=-1;
            position=-1;
        }
        IndexEntryHolder(int recKey, int recPos){
            super();
            key=recKey;
            position=recPos;
        }
        int key; //uid
        int position; // Actual record position
    }

    public IndexedFile(String fileName, String mode, IndexFileFactory factory) throws IOException {
        super();
        // The test ignores case, so "log.DAT" pairs with "log.idx"; any other name gets both
        // extensions appended.
        if (fileName.toLowerCase().endsWith(".dat")){
            dataFileName = fileName;
            indexFileName = dataFileName.substring(0, dataFileName.length()-4) + ".idx";
        } else {
            dataFileName = fileName + ".dat";
            indexFileName = fileName + ".idx";
        }
        this.factory = factory;
        // Records are fixed length; every offset and record count below multiplies or divides by
        // this size.
        this.recordSize = factory.createRecordObject().getRecordSize();
        
        dataFileMode = mode;
        file = new RandomAccessFile(new File(dataFileName), mode);

        // Remembers where this instance was created, so finalize can report which caller left the
        // file open.
        stackTrace = TGlob.getStackTrace(new Throwable());
        fileIsClosed = false;
    }

    /**
     * When gotoEnd is false, the record is written at the current file pointer, wherever the last
     * read, seek or write left it, and can overwrite an existing record.
     */
    public void addRecord(IndexableRecord aRecord, boolean gotoEnd) throws IOException{
        if (gotoEnd){
            file.seek(file.length());     // Seek to the end of the file
        }
        aRecord.write(file);
    }

    /**
     * Inserts the key into the sorted index. Call this after addRecord: the new record's number is
     * taken as the current record count, e.g. a 300-byte data file with 100-byte records gives 3.
     */
    public void addToIndex(IndexableRecord aRecord) throws IOException{
        File indexFile = new File(indexFileName);
        int newRecordPositionInDataFile = (int)(file.length()/recordSize);
        if (indexFile.exists()){
            RandomAccessFile rafIndex = new RandomAccessFile(indexFile, "rwd");
            long indexFileLength = rafIndex.length();
            
            // Fewer than 8 bytes means no complete entry, so the file is rewritten from the start.
            if (indexFileLength >= INDEX_RECORD_LENGTH){
                long desiredFilePos = indexFileLength-INDEX_RECORD_LENGTH;
                rafIndex.seek(desiredFilePos);
                int lastKey = rafIndex.readInt();
                int lastPos = rafIndex.readInt();
                // An equal key is appended after the existing one, so duplicate keys can build up
                // in the index.
                if (lastKey > aRecord.getKey()){
                    
                    // This collects entries from the end backwards: the last one because its key
                    // is greater, then every earlier one whose key is greater or equal. All of
                    // them move up one slot.
                    ArrayList<IndexEntryHolder> tempArray = new ArrayList<IndexEntryHolder>((int)(indexFileLength/INDEX_RECORD_LENGTH));
                    do{
                        tempArray.add(new IndexEntryHolder(lastKey, lastPos));
                        
                        desiredFilePos -= INDEX_RECORD_LENGTH; // Go back one record
                        // Every entry is being displaced, so the new one goes into slot 1.
                        if (desiredFilePos < 0){
                            rafIndex.seek(0); // For index record
                            break;
                        }
                        // seek to new record
                        rafIndex.seek(desiredFilePos);
                        // read record
                        lastKey = rafIndex.readInt();
                        lastPos = rafIndex.readInt();
                    } while(lastKey >= aRecord.getKey());
                    
                    // The file pointer sits just past the last entry with a smaller key, or at 0,
                    // so this writes into the opened slot. The holders were collected from the end
                    // backwards, so they are replayed in reverse to restore ascending order.
                    rafIndex.writeInt(aRecord.getKey());
                    rafIndex.writeInt(newRecordPositionInDataFile);
                    for(int i=tempArray.size()-1; i >= 0; i--){
                        IndexEntryHolder oneHolder = tempArray.get(i);
                        rafIndex.writeInt(oneHolder.key);
                        rafIndex.writeInt(oneHolder.position);
                    }
                    
                    rafIndex.close();
                } else {
                    rafIndex.seek(indexFileLength);
                    rafIndex.writeInt(aRecord.getKey());
                    rafIndex.writeInt(newRecordPositionInDataFile);
                    rafIndex.close();
                }
            } else {
                rafIndex.seek(0);
                rafIndex.writeInt(aRecord.getKey());
                rafIndex.writeInt(newRecordPositionInDataFile);
                rafIndex.close();
            }
        } else {
            RandomAccessFile rafIndex = new RandomAccessFile(indexFile, "rwd");
            rafIndex.writeInt(aRecord.getKey());
            rafIndex.writeInt(newRecordPositionInDataFile);
            rafIndex.close();
        }
    }
    
    /**
     * Searches the index entries between firstRec and lastRec.
     * @return The data record position if found, -2 if the key lies strictly between the first and last keys
     * of the range, -1 otherwise
     */
    private int binarySearch(RandomAccessFile indexFile, int firstRec, int lastRec, int key) throws IOException {
        
        // Ranges spanning at most 10 slots (up to 11 entries) are scanned one by one; only this
        // path can find a key between the endpoints. A matching entry whose position is -1 also
        // yields -1.
        boolean performSequentialSearch = ((lastRec - firstRec) <= 10);
        // This is a diagnostic count only: one per call plus 0.01 per entry read sequentially.
        // searchByKey resets it.
        searchIterationCount ++;
        
        if (performSequentialSearch){
        
            // Slots are 1-based, so slot firstRec starts at (firstRec-1)*8.
            indexFile.seek((firstRec-1) * INDEX_RECORD_LENGTH);
            for(int i = firstRec; i <= lastRec; i++){
            
                int currentKey = indexFile.readInt();
                int position = indexFile.readInt();

                searchIterationCount += 0.01;
                
                if (currentKey == key){
                    return position;
                }                
            }
            return -1;
            
        }else{
        
            indexFile.seek((firstRec-1) * INDEX_RECORD_LENGTH);
            int firstKey = indexFile.readInt();
            int firstPosition = indexFile.readInt();
            indexFile.seek((lastRec-1) * INDEX_RECORD_LENGTH);
            int lastKey = indexFile.readInt();
            int lastPosition = indexFile.readInt();
            
            if (firstKey == key){
                return firstPosition;
            } else if (lastKey == key){
                return lastPosition;
            } else if ((firstKey < key) && (key < lastKey)){
                return -2;
            } else {
                return -1;
            }
        }
    }
    
    /**
     * Writes one entry per data record, deleted ones included with position -1. The entry count
     * then matches the record count that checkIndexIntegrity compares.
     */
    public void rebuildIndexFile() throws IOException, VelroniaException{
        
        int totalRecords = this.getTotalRecords();
        ArrayList<KeyHolder> list = new ArrayList<KeyHolder>(totalRecords);
        File indexFile = new File(indexFileName);
        if (indexFile.exists()){
            indexFile.delete();
        }
        
        for(int i = 1; i <= totalRecords; i++){
            KeyHolder oneHolder = new KeyHolder();
            IndexableRecord aSearchableRecord = this.read(i);
            oneHolder.setKey(aSearchableRecord.getKey());
            if (!aSearchableRecord.isDeleted()){
                oneHolder.setRecordPos(i);
            } else {
                // Deleted records keep their key, so they still take part in ordering and
                // duplicate checks.
                oneHolder.setRecordPos(-1);
            }
            list.add(oneHolder);
        }
        
        if (list.size() != totalRecords){
            throw new VelroniaException("Unexpected number of records read from data file. Expected value is " + totalRecords + ", but read " + list.size());
        }
        
        // Sort the array
        Collections.sort(list);

        // Write the sorted list to index file
        RandomAccessFile indexRaf = new RandomAccessFile(new File(indexFileName), "rw");
        // The search methods rely on this file being in ascending key order.
        for(int i = 0; i < totalRecords; i++){
            KeyHolder oneHolder = list.get(i);
            indexRaf.writeInt(oneHolder.getKey());
            indexRaf.writeInt(oneHolder.getRecordPos());
        }
        indexRaf.close();
    }
    
    /**
     * This method is used to check if there are any issues in the index. 
     * 
     * @return 0 All good, 1 Index file not found, -1 Index file cannot be read, -2 Duplicate key,
     * -3 Record count or delete count mismatch, a positive entry number where the keys are out of order
     */
    public int checkIndexIntegrity(IndexedFileStats fileStats){

        long i=0;
        try{
            RandomAccessFile indexRaf = new RandomAccessFile(new File(indexFileName), "r");
            int logLevel = 10000;
            long totalEntries = 0;
            boolean duplicatesFound = false;
            
            try{
                // Trailing bytes short of a full 8-byte entry are not counted.
                totalEntries = indexRaf.length()/8;
            } catch(IOException ex2){
                LoggingFW.log(logLevel, this, ex2.getMessage(), ex2);
                try{
                    indexRaf.close();
                } catch(IOException exx1){
                    LoggingFW.log(40000, this, exx1.getMessage(), exx1);
                }
                return -1;
            }
            
            // Check if the number of records match
            if (getTotalRecords() != totalEntries){
                LoggingFW.log(logLevel, this, "Record mismatch. Entries in .dat = " + getTotalRecords() + ", .idx = " + totalEntries);
                try{
                    indexRaf.close();
                } catch(IOException exx1){
                    LoggingFW.log(40000, this, exx1.getMessage(), exx1);
                }
                return -3;
            }
            
            // Totals reach fileStats only once the counts agree; the deleted count is set further
            // down, and only if the deleted counts agree too.
            fileStats.setTotalMessages(totalEntries);
            // Starting below every possible key means entry 1 can never be out of order. An
            // out-of-order return is therefore at least 2 and never collides with 1 for a missing
            // file. A first key equal to Integer.MIN_VALUE is reported as a duplicate.
            int previousKey = Integer.MIN_VALUE;
            int totalDeletedInDatFile = 0;
            int totalDeletedInIdxFile = 0;
            
            for(i = 1; i<= totalEntries; i++){

                int curKey = 0, curPos = 0;
                
                try{
                    curKey = indexRaf.readInt();
                    curPos = indexRaf.readInt();
                    
                    // Slot i is also used as a data record number here, to count deletions on the
                    // .dat side.
                    IndexableRecord dataRecord = this.read((int)i);
                    if (dataRecord.isDeleted()){
                        totalDeletedInDatFile ++;
                    }
                    
                    // A position of 0 or less counts as deleted on the index side. A live entry
                    // pointing at a deleted record is only logged and does not change the result.
                    if (curPos > 0){
                        dataRecord = this.read(curPos);
                        if (dataRecord.isDeleted()){
                            LoggingFW.log(logLevel, this, "Record number " + curPos + " is deleted in the .dat file, but index is not update.");
                        }
                    } else {
                        totalDeletedInIdxFile ++;
                    }
                } catch(IOException ex1){
                    LoggingFW.log(40000, this, ex1.getMessage(), ex1);
                    try{
                        indexRaf.close();
                    } catch(IOException exx1){
                        LoggingFW.log(40000, this, exx1.getMessage(), exx1);
                    }
                    return -1;
                }
                if (curKey == previousKey){
                    LoggingFW.log(logLevel, this, "Duplicated found. Index number = " + (i-1) + " and " + i + " have same key, which is " +  curKey);
                    duplicatesFound = true;
                }else if (curKey > previousKey){
                    previousKey = curKey;
                } else {
                    LoggingFW.log(logLevel, this, "Previous key = " + previousKey + ", current key = " + curKey + ". Entry number is " + i + ". Consider rebuilding the index file.");
                    try{
                        indexRaf.close();
                    } catch(IOException exx1){
                        LoggingFW.log(40000, this, exx1.getMessage(), exx1);
                    }
                    // A duplicate seen earlier takes precedence over the out-of-order entry
                    // number.
                    if (duplicatesFound){
                        return -2;
                    } else {
                        return (int)i;
                    }
                }
            }
            
            // Check data file and see if the count of deleted records in the .dat and .idx is the same
            if (totalDeletedInDatFile != totalDeletedInIdxFile){
                LoggingFW.log(logLevel, this, "Delete count mismatch. Delete count in .dat = " + totalDeletedInDatFile + ", in .idx = " + totalDeletedInIdxFile);
                try{
                    indexRaf.close();
                } catch(IOException exx1){
                    LoggingFW.log(40000, this, exx1.getMessage(), exx1);
                }
                if (duplicatesFound){
                    return -2;
                } else {
                    return -3;
                }
            } else {
                fileStats.setTotalDeletedCount(totalDeletedInIdxFile);
            }
                        
            try{
                indexRaf.close();
            } catch(IOException exx1){
                LoggingFW.log(40000, this, exx1.getMessage(), exx1);
            }
            if (duplicatesFound){
                return -2;
            } else {
                return 0;
            }
        } catch (FileNotFoundException ex) {
            LoggingFW.log(40000, this, "Index file was not found");
            return 1;
        }
    }
    
    public void close() throws IOException {
        file.close();
        fileIsClosed = true;
    }
    
    /**
     * This method marks the record with the given key as deleted in the data file and in the index.
     * @param key The key of the record to delete
     * @return false if the key was not found, true otherwise
     * @throws IOException
     */
    public boolean deleteByKey(int key) throws IOException{
        File file = new File(indexFileName);
        if (!file.exists()){
            throw new FileNotFoundException("Index file " + file.getAbsolutePath() + " not found.");
        }
        RandomAccessFile indexFile = new RandomAccessFile(file, "rw");
        // searchByKey gives -1 for a missing key; any other value is used as a record number.
        int recNumber = searchByKey(indexFile, key);
        if (recNumber==-1){
            // Record was not found
            indexFile.close();
            return false;
        }
        boolean answer = deleteByPos(indexFile, recNumber);
        indexFile.close();
        return answer;
    }
    
    /**
     * This method marks the record at the given position as deleted in the data file and in the index.
     * @param recNumber The record number
     * @return true
     * @throws IOException 
     */
    public boolean deleteByPos(int recNumber) throws IOException{
        File file = new File(indexFileName);
        if (!file.exists()){
            throw new FileNotFoundException("Index file " + file.getAbsolutePath() + " not found.");
        }
        RandomAccessFile indexFile = new RandomAccessFile(file, "rw");
        boolean answer = deleteByPos(indexFile, recNumber);
        indexFile.close();
        return answer;
    }
    
    /**
     * The data record is rewritten first. The +4 skips the key of slot recNumber, so only its
     * position field becomes -1, the marker that getIndexArray and checkIndexIntegrity count as
     * deleted.
     */
    private boolean deleteByPos(RandomAccessFile indexFile, int recNumber) throws IOException{
        
        // Mark the record as deleted in the data file
        IndexableRecord dataRecord = this.read(recNumber);
        dataRecord.setDeleted(true);
        this.updateRecord(dataRecord, recNumber);
        
        // Mark the record as deleted in the index
        indexFile.seek(((recNumber-1) * INDEX_RECORD_LENGTH)+4);    // Go to the index position
        indexFile.writeInt(-1);        // This means the record is marked as deleted
        return true;
    }
    
    /**
     * This method is called by JVM when an object is being garbage collected.
     */
    @Override
    public void finalize(){
        // Only the data file is held open between calls; the index file is opened and closed
        // inside each method.
        if (!fileIsClosed){
            LoggingFW.log(40000, this, "Finalizing IndexedFile, but file was not closed. Stack trace = " + stackTrace);
            try{
                this.close();
            } catch(IOException ex2){}
        }
    }

    public DiskBackedArray getIndexArray(boolean forDeletedRecords) throws IOException{
        File file = new File(indexFileName);
        if (!file.exists()){
            throw new FileNotFoundException("Index file " + file.getAbsolutePath() + " not found.");
        }
        RandomAccessFile indexFile = new RandomAccessFile(file, "r");
        int totalRecords = (int)(indexFile.length()/INDEX_RECORD_LENGTH);
        DiskBackedArray answer = new DiskBackedArray();
        // uid is the 1-based index slot, not the key. Only -1 counts as deleted and only 0 or more
        // as live; other negative positions land in neither list.
        for(int uid = 1; uid <= totalRecords; uid++){
            indexFile.readInt();    // Skip the key
            int posi = indexFile.readInt();
            if (forDeletedRecords && (posi==-1)){
                answer.add(uid);
            } else if (!forDeletedRecords && (posi>=0)){
                answer.add(uid);
            }
        }
        indexFile.close();        
        return answer;
    }
    


    public double getSearchIterationCount() {
        return searchIterationCount;
    }
    
    public int getTotalRecords(){
        try{
            // A partial trailing record is dropped by the integer division. On an I/O error this
            // gives 0, so loops over the records do nothing.
            return (int)file.length()/recordSize;
        } catch (IOException ex){
            LoggingFW.log(40000, this, ex.getMessage(), ex);
            return 0;
        }
    }
    
    /**
     * This method prints the index records starting with the specified record up to the specified end record.
     * @param start Start record, or -1 to print all records
     * @param end Last record to print
     */
    public void printIndexRecords(int start, int end){
        File indexFile = new File(indexFileName);
        // Execution continues; opening the missing file then fails and prints an error.
        if (!indexFile.exists()){
            System.out.println("Index file does not exist.");
        }
        RandomAccessFile rafIndex;
        try {
            rafIndex = new RandomAccessFile(indexFile, "r");
            if (start > 0){
                rafIndex.seek((start-1) * INDEX_RECORD_LENGTH);
            }
            int serial = 1;
            long fileLength = rafIndex.length();
            int totalEntriesToPrint;
            if (start == -1){
                totalEntriesToPrint = -1;
            } else{
                totalEntriesToPrint = end-start+1;
            }
            
            // serial counts from 1 at start, not the slot number, so start 5 and end 7 print three
            // entries numbered 1 to 3. The loop reads before checking, so an empty index ends in
            // an EOF error message.
            do{
                int key = rafIndex.readInt();
                int pos = rafIndex.readInt();
                System.out.println(serial + ") key = " + key + ", pos = " + pos);
                
                serial++;
                if ((totalEntriesToPrint > 0) && (serial > totalEntriesToPrint)){
                    break;
                }
                
            } while(rafIndex.getFilePointer() < fileLength);
            rafIndex.close();
        } catch (FileNotFoundException e) {
            System.err.println("ERROR: " + e.getMessage());
        } catch (IOException e) {
            System.err.println("ERROR: " + e.getMessage());
        }
    }
    
    /**
     * This method purges the .DAT file and recreates the .DAT and .IDX file.
     * @throws IOException
     */
    public void purge() throws IOException, VelroniaException{
        
        // The constructor guarantees a four-character .dat suffix, in either case.
        String fNameWithoutExt = dataFileName.substring(0, dataFileName.length()-4);    // Assumed it ends with .dat
        // Passing a name without .dat makes the new pair "<name>_new.dat" and "<name>_new.idx",
        // the files checked below.
        IndexedFile newFile = new IndexedFile(fNameWithoutExt + "_new", "rw", factory);
        
        int totalSize = this.getTotalRecords();
        IndexableRecord processor = factory.createRecordObject();
        int newIndex = 1;
        for(int i = 1; i <= totalSize; i++){
            IndexableRecord oneRecord = this.read(i);
            
            if (!oneRecord.isDeleted()){
                
                // newIndex is the record number this record will have in the new file, since live
                // records are written back to back.
                processor.purging(oneRecord, newIndex); // Does any special processing
                
                oneRecord.write(newFile.file);
                newIndex ++;    // This is the new record ID starting with 1
                
            }
        }
        
        newFile.rebuildIndexFile();
        newFile.close();
        
        File newDataFile = new File(fNameWithoutExt + "_new.dat");
        File newIndexFile = new File(fNameWithoutExt + "_new.idx");
        if (!newDataFile.exists() || !newIndexFile.exists()){
            throw new VelroniaException("Temporary files do not exist. Cannot purge the records.");
        }
        
        File actualDataFile = new File(dataFileName);
        File actualIndexFile = new File(indexFileName);
        File tempDataFile = new File(fNameWithoutExt + "_temp.dat");
        File tempIndexFile = new File(fNameWithoutExt + "_temp.idx");
        
        // The data file is closed before renaming, because some platforms, such as Windows, refuse
        // to rename an open file.
        this.close();
        if (tempDataFile.exists()){
            tempDataFile.delete();
        }
        if (tempIndexFile.exists()){
            tempIndexFile.delete();
        }
        // The current files move aside to _temp first, so a failure can fall back to them; the new
        // pair then takes the original names.
        if (!actualDataFile.renameTo(tempDataFile)){
            throw new VelroniaException("Could rename file from " + actualDataFile.getAbsolutePath() + " to " + tempDataFile.getAbsolutePath());
        } else if (!actualIndexFile.renameTo(tempIndexFile)){
            
            // If we reach here, we were able to rename the .dat file, but not the .idx file
            if (!tempDataFile.renameTo(actualDataFile)){
                // Problem
                LoggingFW.log(40000, this, "PANIC - Could not rename temp data file back to .DAT", new Throwable());
            }
            // The rollback reopens the data file so the instance stays usable after the exception.
            file = new RandomAccessFile(new File(dataFileName), dataFileMode);
             
            throw new VelroniaException("Could rename file from " + actualIndexFile.getAbsolutePath() + " to " + tempIndexFile.getAbsolutePath());
            
        } else if (!newDataFile.renameTo(actualDataFile)){
            throw new VelroniaException("Could rename file from " + newDataFile.getAbsolutePath() + " to " + actualDataFile.getAbsolutePath());
        } 
        else if (!newIndexFile.renameTo(actualIndexFile)){
            throw new VelroniaException("Could rename file from " + newIndexFile.getAbsolutePath() + " to " + actualIndexFile.getAbsolutePath());
        }
        
        //All the files are renamed now. Remove any temp files
        tempDataFile.delete();
        tempIndexFile.delete();
        
        // Lastly open the file, so that the instance of this class can continue to function
        file = new RandomAccessFile(new File(dataFileName), dataFileMode);
    }
    
    public IndexableRecord read(int recNumber) throws IOException{
        IndexableRecord aRecord = factory.createRecordObject();
        // The long cast keeps the offset from overflowing int: record 3,000,000 of 1,000-byte
        // records starts at 2,999,999,000 bytes.
        long filePos = (long) recordSize * (recNumber-1);
        file.seek(filePos);
        aRecord.read(file);
        return aRecord;
    }
    
    /**
     * This method removes records with duplicate keys from the data file. The first record with a given key
     * is kept; any later record with the same key is left out of the rewritten data file.
     * 
     * Once duplicate keys are removed here, you should purge this file and then rebuild the index.
     * 
     * @return The keys of the removed records, one per line, or an empty string if there were no duplicates.
     */
    public String removeDuplicateKeysFromDataFile(){
        
        StringBuffer problemRecords = new StringBuffer(1024);
        
        HashSet<Integer> keys = new HashSet<Integer>();
        List<Integer> badRecords = new ArrayList<Integer>(10);
        int totalRecord = this.getTotalRecords();
        // Record numbers, not keys, are collected so the second pass can drop exactly those
        // records. A record that fails to read is logged and skipped.
        for(int i=1; i <= totalRecord; i++){
            try {
                IndexableRecord oneRecord = this.read(i);
                Integer oneKey = new Integer(oneRecord.getKey());
                if (keys.contains(oneKey)){
                    badRecords.add(new Integer(i));
                } else{
                    keys.add(oneKey);
                }
               
            }catch(IOException e){
                LoggingFW.log(40000, this, e.getMessage());
            }
        }
        
        if (badRecords.size() == 0){
            return "";
            
        } else{
            removeDuplicateKeysFromDataFile(problemRecords, badRecords, totalRecord);
            return problemRecords.toString();
        }
    }
    
    /**
     * Copies every record not listed to "<dataFileName>.fix", e.g. "log.dat.fix", then swaps it
     * in. The index is not touched, so records after a removed one shift down by one.
     */
    private synchronized void removeDuplicateKeysFromDataFile(StringBuffer problemRecords, List<Integer> badRecords, int totalRecord){
        boolean errorOccurred = false;
        File fixedFileObj = new File(dataFileName + ".fix");
        RandomAccessFile fixedFile = null; 
        try{
            fixedFile = new RandomAccessFile(fixedFileObj, "rw");
            for(int i=1; i <= totalRecord; i++){
                IndexableRecord oneRecord = this.read(i);
                Integer oneKey = new Integer(oneRecord.getKey());
                if (badRecords.contains(new Integer(i))){
                    problemRecords.append(oneKey).append("\r\n");
                }else{
                    oneRecord.write(fixedFile);
                }
            }
        } catch(IOException e){
            errorOccurred = true;
            LoggingFW.log(40000, this, e.getMessage());
        }
        
        // On a copy error the original data file is left in place.
        if ((fixedFile != null) && !errorOccurred){
            try{
                this.file.close();
                fixedFile.close();
                File oldFile = new File(dataFileName);
                oldFile.delete();
                fixedFileObj.renameTo(oldFile);
                this.file = new RandomAccessFile(new File(dataFileName), dataFileMode);
                
                // The reopened file is a new handle, so the creation trace and closed flag are
                // reset with it.
                stackTrace = TGlob.getStackTrace(new Throwable());
                fileIsClosed = false;
            } catch(IOException ex){
                LoggingFW.log(40000, this, ex.getMessage());
            }
        }
    }
    
    /**
     * This method searches for a specific key.
     * @param key The key to search for
     * @return The record position of the key in the data file, or -1 if it was not found
     * @throws IOException In case has a problem reading the file
     */
    public int searchByKey(int key) throws IOException{
        File file = new File(indexFileName);
        if (!file.exists()){
            throw new FileNotFoundException("Index file " + file.getAbsolutePath() + " not found.");
        }
        RandomAccessFile indexFile = new RandomAccessFile(file, "r");
        int answer = searchByKey(indexFile, key);
        indexFile.close();
        return answer;
    }
    
    public int searchByKey(RandomAccessFile indexFile, int key) throws IOException{
        
        // The count is reset per search, so getSearchIterationCount reports only the most recent
        // search.
        this.searchIterationCount = 0;
        int ending = (int)(indexFile.length()/INDEX_RECORD_LENGTH);
        int starting = 1;
        int result = -1;
        
        if (ending == 0){
            return -1;
        }
        
        // Loop through
        while(true){
            
            // The range only narrows to the half known to hold the key. Once it spans 20 slots or
            // fewer, both halves are scanned sequentially, which returns a position or 0 and ends
            // the loop.
            result = searchByKeyInHalves(indexFile, starting, ending, key);

            if (result > 0){
                return result;
            } else if (result == 0){
                return -1;
            } else if (result == -1){
                // Key lies within the first half
                ending = starting + ((ending-starting)/2);
            } else if (result == -2){
                // Key lies within the second half
                starting = starting + ((ending-starting)/2);
            } else {
                LoggingFW.log(40000, this, "binarySearch method returned " + result);
                return -1;
            }
        }
        
    }

    /**
     * This method searches for the key in two halves of the array.
     * @param indexFile The index file to read
     * @param starting Starting slot number
     * @param ending Ending slot number
     * @param key The key being searched
     * @return The record position in the data file if found, -1 if the key lies within the first half,
     * -2 if it lies within the second half, 0 if it was not found
     * @throws IOException If the file is not open
     */
    private int searchByKeyInHalves(RandomAccessFile indexFile, int starting, int ending, int key) throws IOException{
        
        if (ending < starting){
            LoggingFW.log(40000, this, "Ending position is less than starting position. S = " + starting + ", E = " + ending + ", key = " + key + ", searchIterationCount = " + this.searchIterationCount, new Throwable());
            return 0;
        }
        // For example, starting 1 and ending 100 give halfWay 50: slots 1 to 50 are checked, then
        // 50 to 100.
        int halfWay = starting + ((ending-starting)/2);
        int result = binarySearch(indexFile, starting, halfWay, key);
        
        if (result > 0){
            return result;
        } else if (result == -2){
            return -1;
        } else if (result == -1){
            // A -1 for the first half means the key is neither strictly inside it nor at one of
            // its endpoints, so only the second half can hold it.
            result = binarySearch(indexFile, halfWay, ending, key);
        
            if (result > 0){
                return result;
            } else if (result == -2){
                return -2;
            } else {
                // Key was not found in either half
                return 0;
            }
        } else {
            LoggingFW.log(40000, this, "binarySearch method returned " + result);
            return -1;
        }
    }
    
    public boolean updateRecord(IndexableRecord aRecord) throws IOException{
        // A missing key gives -1, which the overload below turns into false without writing.
        int recordPosition = this.searchByKey(aRecord.getKey());
        return updateRecord(aRecord, recordPosition);
    }
    
    public boolean updateRecord(IndexableRecord aRecord, int recordPosition) throws IOException{
                
        // Record numbers start at 1; a position of 0 or less writes nothing.
        if (recordPosition > 0){
            file.seek((recordPosition-1)*recordSize);
            aRecord.write(file);
            return true;
        } else {
            return false;
        }
    }
}
