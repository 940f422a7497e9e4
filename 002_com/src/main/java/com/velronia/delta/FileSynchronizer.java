/*
 * Brings a target file up to date with a source file from the command line. parseArgs picks out
 * the paths and options, run calls syncFile only when no third path was given, and syncFile drives
 * DeltaSync through a fixed sequence that rebuilds the file beside the target from the target's
 * blocks plus a delta built from the source. The rebuilt file replaces the target only when its
 * hash equals the source's hash. The backupDir field, set by an option during parsing, makes
 * syncFile also save the block index.
 */
package com.velronia.delta;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.FileDigest;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class FileSynchronizer {
    
    /**
     * If this is defined, the block index is saved to this location after
     * the delta file has been applied.
     */
    private String backupDir = null;


    private void printUsage() {
        System.out.println(StringDecoder.decode(""));
    }

    /**
     * With fewer than two arguments only the usage text is printed; otherwise parsing decides what
     * runs.
     */
    public static void main(String[] args) {
        FileSynchronizer contextFileSync = new FileSynchronizer();
        if (args.length < 2) {
            contextFileSync.printUsage();
            return;
        }

        contextFileSync.parseArgs(args);
    }

    /**
     * 
     * @param sourceFile String path of the source file
     * @param targetFile String
     * @param errors StringBuffer
     * @return boolean. Returns true only if there were no errors
     */
    private boolean syncFile(String sourceFile, String targetFile, StringBuffer errors ) throws IOException{
        
        // Returns true only when the target was missing and got a plain copy, or when the rebuilt
        // file matched the source and was renamed onto the target; other outcomes return false
        // with text in errors, a hashing IOException is logged, and IOExceptions from the delta
        // steps propagate to the caller.
        DeltaSync zs = new DeltaSync();

        File source = new File(sourceFile);        
        File target = new File(targetFile);
        
        // A missing target has no blocks to reuse, so the source is copied whole and no delta is
        // built.
        if (!target.exists()){
            FileUtils.copyFile(source, target);
            System.out.println(StringDecoder.decode("")); 
            return true;
        }
        // The rebuilt file is written next to the target under a time-stamped name
        File newFile = new File(target.getParent(), System.currentTimeMillis() + StringDecoder.decode(""));
        // The delta is only needed while rebuilding, so it goes to a temporary file removed when
        // the JVM exits.
        File deltaFile = File.createTempFile(StringDecoder.decode(""), null);
        deltaFile.deleteOnExit();

        long startTime = System.currentTimeMillis();
        
        // The block size depends on both file lengths, while the printed block count uses the
        // source length.
        int blockSize = zs.chooseChunkSize(source.length(), target.length());
        System.out.println(StringDecoder.decode("")+blockSize + StringDecoder.decode("")+zs.blockCount(source.length(), blockSize));
        // Signatures come from the target, and each later call takes the map, list or delta file
        // made by the earlier ones, so these steps must run in this order.
        StrongDigest[] signatures = zs.computeSignatures(target, blockSize);
        Map map = zs.groupSignatures(signatures);
        List list  = zs.selectBlocks(map, (byte) 3);
        zs.matchFile(source, map, blockSize, null, signatures.length, false, true);
        zs.writeDeltaFile(source, deltaFile, map, list, blockSize, null);
        zs.applyDeltaFiles(signatures, blockSize, deltaFile, target, newFile);

        // Save the block index if a backup location was given
        if (backupDir != null) {
            zs.saveIndex(map, new File(backupDir));
        }

        // Verify the rebuilt file against the source
        try {
            String orgHash = FileDigest.hashFile(source);
            String synHash = FileDigest.hashFile(newFile);
            if (orgHash.equals(synHash)){
                // The old target is removed first so the rename has a free destination; if
                // deletion fails, the rebuilt file is left in place and false is returned.
                if (!target.delete()){
                    errors.append(StringDecoder.decode("")+target.getAbsolutePath());
                    return false;
                }
                
                // When the rename fails the contents are copied instead, but the method still
                // returns false with a message in errors.
                if (!newFile.renameTo(target)){
                    errors.append(StringDecoder.decode("")+newFile.getAbsolutePath()+StringDecoder.decode("")+target.getAbsolutePath()+StringDecoder.decode(""));
                    FileUtils.copyFile(newFile, target); //fall back when renameTo fails
                    newFile.deleteOnExit();
                } else {
                    System.out.println(StringDecoder.decode("")+FileUtils.formatDuration((System.currentTimeMillis()- startTime)));
                    return true;                
                }
            }else {
                // On a hash mismatch the target is left untouched and the rebuilt file stays
                // beside it.
                errors.append(StringDecoder.decode(""));
            }
        } catch (IOException ex){
            LoggingFW.log(40000, this, ex.getMessage());
        }

        return false;
    }

    /**
     * An argument matching the option prefix is taken as an option and also skips the argument
     * after it; other arguments fill source, target and result paths in order, and any beyond the
     * third are ignored.
     */
    private void parseArgs(String[] args) {
        String sourceFile = null;
        String targetFile = null;
        String resultFile = null ;

        int index = 0;
        for (int i = 0 ; i < args.length; i++) {

            String arg = args[i];
            if (arg.startsWith("")) {
                if (arg.equals(StringDecoder.decode("")) && i + 1 < args.length) {
                    backupDir = args[i + 1];
                } 
                ++i;

            } else { // It's a regular file name
                if (index == 0) {
                    sourceFile = arg;
                } else if (index == 1) {
                    targetFile = arg;
                } else if (index == 2) {
                    resultFile = arg;
                }
                ++index;
            }
        }

        // Source and target are both required; without them only the usage text is printed.
        if (sourceFile == null || targetFile == null) {
            printUsage();
            return;
        }

        run(sourceFile, targetFile, resultFile);
    }

    private void run(String sourceFile, String targetFile, String resultFile) {
        // Synchronisation happens only when no result path was given; on success nothing more is
        // printed here, otherwise the collected errors are.
        if (resultFile == null ) {
            try {
                StringBuffer errors = new StringBuffer();
                if (syncFile(sourceFile, targetFile, errors)) return;
                System.out.println(errors.toString());
            } catch (IOException ex) {
               System.out.println(ex.getMessage());
            }
        }
    }
}
