package com.velronia.commons.synamerge;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.HashUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

public class FileMerger {

    private String mapOutputPath = null;
    
    /**
     * Parses the command line arguments.
     * @param args
     */
    private void parseArgs(String[] args){
        String   arg = null;
        String   src = null;
        String   dst = null;
        String  work = null;
        int counter  = 0;

        // Look for command line
        for (int i =0; i < args.length; i++){
            arg = args[i];
            if (arg.startsWith("")){
                if (arg.equals(StringDecoder.decode(""))){
                    if (i + 1 < args.length){
                        this.mapOutputPath = args[i+1];
                    }
                }
                // Skip the option's value
                i++;
            } else {
                if (counter == 0){
                    src = arg;
                }else if (counter == 1){
                    dst = arg;
                } else if (counter == 2){
                    work = arg;
                } 
                counter++;
            }
        }

        if (src == null || dst == null){
            printUsage();
        } else {
            mergeFiles(src, dst, work);
        }
    }

    private void mergeFiles(String src, String dst, String workPath){
        if (workPath == null){
            try {
                StringBuffer buff = new StringBuffer();
                if (!mergeAndVerify(src, dst, buff)){
                    System.out.println(buff.toString());
                }
            } catch (IOException ex){
                System.out.println(ex.getMessage());
            }
        } 
    }
    
    /**
     * Prints the usage of the program.
     */
    private void printUsage(){
        System.out.println(StringDecoder.decode(""));
    }




    /**
     * Brings the destination file up to date with the source file by building a delta
     * against the destination's block checksums and applying it to a temporary file.
     * The result is verified by comparing digests before it replaces the destination.
     * If the destination does not exist, the source file is copied as a whole.
     * 
     * @return - true on success, false otherwise
     * @throws IOException
     */
    private boolean mergeAndVerify(String src, String dst, StringBuffer errMessage)
    throws IOException {

        DeltaSyncEngine ds = new DeltaSyncEngine();
        File srcFile  = new File(src);
        File dstFile  = new File(dst);
        File tmpPath  = null;
        File tmpFile  = null;
        File deltFile = null;
        long start    = 0;

        // The destination file does not exist, so copy the entire source file
        if (!dstFile.exists()){
            FileUtil.copyFile(srcFile, dstFile);
            System.out.println(StringDecoder.decode(""));
            return true;
        }
        
        tmpPath = dstFile.getParentFile();
        tmpFile = new File(tmpPath, "" + System.currentTimeMillis() + StringDecoder.decode(""));
        deltFile = File.createTempFile(StringDecoder.decode(""), null);
        deltFile.deleteOnExit();

        // Checksum the destination, build the delta from the source and apply it to the temporary file
        start = System.currentTimeMillis();
        int blockSize = (int)ds.computeBlockSize(srcFile.length(), dstFile.length());
        System.out.println( StringDecoder.decode("") + blockSize + StringDecoder.decode("") + ds.computeBlockCount(srcFile.length(), blockSize) );
        ChecksumBlock[] m = ds.computeChecksums(dstFile, blockSize);
        Map hm = ds.buildChecksumMap(m);
        List vector   = ds.buildBlockList(hm, (byte)3);
        ds.matchBlocks(srcFile, hm, blockSize, null, m.length, false, true);
        ds.createDeltaFile(srcFile, deltFile, hm, vector, blockSize, null);
        ds.applyDelta(m, blockSize, deltFile, dstFile, tmpFile);

        // Write the map
        if (mapOutputPath != null){
            ds.saveMap(hm, new File(mapOutputPath));
        }

        try {
            String srcDig = HashUtil.hashFileWithLog(srcFile);
            String dstDig = HashUtil.hashFileWithLog(tmpFile);
            if (srcDig.equals(dstDig)){
                if (dstFile.delete()){
                    if (tmpFile.renameTo(dstFile)){
                        System.out.println(StringDecoder.decode("")
                            + FileUtil.formatElapsedTime(System.currentTimeMillis() - start));
                        return true;
                    } else {
                        errMessage.append(StringDecoder.decode("") 
                            + tmpFile.getAbsolutePath() 
                            + StringDecoder.decode("") 
                            + dstFile.getAbsolutePath() 
                            + StringDecoder.decode(""));
                    }
                    FileUtil.copyFile(tmpFile, dstFile);
                    tmpFile.deleteOnExit();
                } else {
                    errMessage.append(StringDecoder.decode("") + dstFile.getAbsolutePath() );
                }
            } else {
                errMessage.append(StringDecoder.decode(""));
            }
        } catch (VelroniaException ex){
            LoggingFW.log(40000, this, ex.getMessage());
        }
        return false;
    }

    /**
     * The main method.
     * @param args - The command line arguments
     */
    public static void main(String[] args){
        FileMerger merger = new FileMerger();
        if (args.length < 2 ){
            merger.printUsage();
        } else {
            merger.parseArgs(args);
        }
    }
}
