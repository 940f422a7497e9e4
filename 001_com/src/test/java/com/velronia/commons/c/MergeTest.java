/*
 * Checks a block-checksum delta round trip. setUp writes a 10,000-row input file once and derives
 * six modified copies from it. For each copy, testMerge takes checksums of the input in blockSize
 * blocks, scans the copy against them, writes a delta, and rebuilds a file from the input plus
 * that delta; the rebuilt file's hash must equal the copy's. All checks share one checksum array
 * and one index map and rebuild into the same referenceFile. An optional seventh check times the
 * same steps on two files that must already exist in workDir.
 */
package com.velronia.commons.c;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.synamerge.DeltaCodec;
import com.velronia.commons.util.Digests;
import com.velronia.commons.util.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import static unnamed.StringDecoder.decode;

public class MergeTest extends TestCase {

    /**
     * Every file used by the test is resolved under this folder.
     */
    private File workDir = new File(decode(""));

    /** Exact copy of the input file */
    private File outputH;
    /** Input file without its second and third chunks */
    private File outputM;
    /** Input file followed by one extra row */
    private File outputL;
    /** Input file with a marker line at the start, every 100 chunks and at the end */
    private File outputMm;
    /** File rebuilt from a delta, compared against the target */
    private File referenceFile;
    /** Input file with a scratch file's contents inserted after chunk 100 and at the end */
    private File outputK;
    /** Input file with its sixth chunk moved to the end; only built when absent */
    private File outputF;

    /**
     * Kept between runs: setUp writes it only when it is missing, so a change to the row format
     * takes effect only after the file is deleted.
     */
    private File inputFile;

    /**
     * Serves both as the checksum block size and, in setUp, to decide how many rows pass before
     * the block label in each row goes up.
     */
    private int blockSize = 1000;

    /**
     * Builds one CRLF-terminated row from a prefix, num passed to FileUtil.pad with width 10 and
     * '+', and nextNum with width 8 and '#'. setUp passes the row number and its block label, and
     * (-1, -1) for the extra row of outputL.
     */
    private byte[] row(int num, int nextNum)    {
        return (decode("") + FileUtil.pad("" + num, 10, '+') + FileUtil.pad("" + nextNum, 8, '#') + "\r\n").getBytes();
    }

    /**
     * @see TestCase#setUp()
     *
     * Builds the input file (10,000 rows) if missing and derives the
     * modified copies from it chunk by chunk.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();

        // Rows are numbered from 1, and the label goes up when num*50 is a multiple of blockSize,
        // which with 1000 is every 20 rows. Rows 1 to 20 carry 0; at num 20 (20*50 = 1000) the
        // label becomes 1 for row 21.
        if (!inputFile.exists()) {
            FileOutputStream fos = new FileOutputStream(inputFile);
            int num = 0;
            int block = 0;
            for (int i = 0; i < 10000; i++) {
                if (num > 0 && (num * 50) % blockSize == 0) {
                    block++;
                }
                fos.write(row(num + 1, block));
                num++;
            }
            fos.close();
        }

        decode("");
        // The marker is written at the start of outputMm, after every hundredth chunk and at the
        // end. totalLength adds its character count each time, which equals the bytes written only
        // when every character encodes to one byte.
        String marker = decode("");

        // The derived copies are rebuilt on every run, except outputF, which is written only when
        // absent. In that case f2 stays null and every write to it below is skipped.
        if (outputH.exists()) outputH.delete();
        if (outputM.exists()) outputM.delete();
        if (outputL.exists()) outputL.delete();
        if (outputMm.exists()) outputMm.delete();
        if (outputK.exists()) outputK.delete();
        FileOutputStream f2 = null;
        if (!outputF.exists()) {
            f2 = new FileOutputStream(outputF, false);
        }
        if (referenceFile.exists()) referenceFile.delete();

        // Remove scratch files from a previous run
        new File(workDir, decode("")).delete();
        new File(workDir, decode("")).delete();
        new File(workDir, decode("")).delete();

        // One pass over the input feeds every copy. A chunk is whatever one read returns, up to
        // 4096 bytes, and noOfBlocks counts chunks, not checksum blocks.
        FileInputStream fis = new FileInputStream(inputFile);
        FileOutputStream fos_h = new FileOutputStream(outputH, false);
        FileOutputStream fos_m = new FileOutputStream(outputM, false);
        FileOutputStream fos_L = new FileOutputStream(outputL, false);
        FileOutputStream fos_m_mm = new FileOutputStream(outputMm, false);
        FileOutputStream fos_k = new FileOutputStream(outputK, false);

        fos_m_mm.write(marker.getBytes());
        totalLength += marker.length();

        // Holds the sixth chunk, which is written at the end of outputF
        byte[] outputLasttwolines = new byte[4096];

        byte[] buf = new byte[4096];
        int noOfBlocks = 0;
        int n = 0;
        while ((n = fis.read(buf)) != -1) {

            // outputM leaves out the second and third chunks
            if (!((noOfBlocks >= 1 && noOfBlocks < 3))) {
                // Chunks with index 1 and 2 are dropped, so outputM has a gap near its start.
                fos_m.write(buf, 0, n);
            }

            fos_h.write(buf, 0, n);
            fos_L.write(buf, 0, n);
            fos_m_mm.write(buf, 0, n);
            fos_k.write(buf, 0, n);

            // The sixth chunk (index 5) is held back from outputF and written at its end. There
            // the whole 4096-byte buffer is written, which matches the chunk only when that read
            // filled the buffer.
            if (noOfBlocks == 5) {
                System.arraycopy(buf, 0, outputLasttwolines, 0, n);
            } else {
                if (f2 != null) {
                    f2.write(buf, 0, n);
                }
            }

            // Counting before the checks places the marker and the outputK insertion after the
            // hundredth chunk rather than before it.
            noOfBlocks++;

            if (noOfBlocks % 100 == 0) {
                fos_m_mm.write(marker.getBytes());
                totalLength += marker.length();
            }
            if (noOfBlocks == 100) {
                // outputK gets the contents of a workDir file spliced in here and again after the
                // last chunk.
                fos_k.write(FileUtil.readBytes(new File(workDir, decode(""))));
            }
        }

        fos_m_mm.write(marker.getBytes());
        totalLength += marker.length();
        // outputL is the input followed by one row labelled (-1, -1).
        fos_L.write(row(-1, -1));
        fos_k.write(FileUtil.readBytes(new File(workDir, decode(""))));
        if (f2 != null) {
            f2.write(outputLasttwolines);
        }

        fis.close();
        fos_h.close();
        fos_m.close();
        fos_L.close();
        fos_m_mm.close();
        fos_k.close();
        if (f2 != null) {
            f2.close();
        }
    }

    /**
     * Slots 1 to 7 of the active flag array select which checks run:
     *   [1] outputH  [2] outputM  [3] outputL  [4] outputMm  [5] outputK  [6] outputF
     *   [7] timed run on two existing files
     */
    public void testMerge() {
        // A nonzero value makes each check hand its buffered delta stream to writeDeltaFile; zero
        // passes null instead.
        int outputFullFile = 1;
        int[] mml= { 1000, 1, 1, 1, 1, 1, 0, 1 };
        int[] mm = { 1000, 0, 0, 0, 0, 0, 1, 1 };
        // Slots of mm_mm that equal 1 turn a check on, so as set here all seven checks run.
        int[] mm_mm = { 1000, 1, 1, 1, 1, 1, 1, 1 };

        // outputMm must be exactly the input plus the markers counted in totalLength. JUnit 3
        // creates a new instance for each test, so the count starts at 0 in this run's setUp.
        assertEquals(decode(""), inputFile.length()+ totalLength, outputMm.length());

        try {
            DeltaCodec codec = new DeltaCodec();
            // Checksums of the unmodified input, one per blockSize bytes. The block count m.length
            // is passed to every scanFile call, and m itself to every applyDelta.
            ChecksumBlock[] m = codec.checksumsOf(inputFile, blockSize);

            // Raw map keyed by checksum, shared by all the checks below.
            Map mmp = codec.indexByChecksum(m);

            try {
                if (mm_mm[1] == 1) {
                    // The map carries over from one check to the next, so each check starts with
                    // resetMatches before collectBlocks and scanFile.
                    codec.resetMatches(mmp);
                    List blocksKn = codec.collectBlocks(mmp, (byte) 3);
                    // The copy is scanned against the index of the input, with the same trailing
                    // arguments for every copy.
                    codec.scanFile(outputH, mmp, blockSize, null, m.length, false,
                            true);
                    codec.dumpBlocks(mmp, new File( workDir, decode("") ));

                    // Write delta
                    FileOutputStream fos = new FileOutputStream( new File( workDir, decode("") ), false);
                    BufferedOutputStream deltaAsStream1 = new BufferedOutputStream(fos);
                    // The delta for outputH is written from the scan results; with outputFullFile
                    // nonzero, it is also passed deltaAsStream1.
                    codec.writeDeltaFile(outputH, new File( workDir, decode("") ), mmp, blocksKn, blockSize, (outputFullFile != 0? deltaAsStream1:null));
                    codec.dumpBlocks(mmp, new File( workDir, decode("") ));

                    // Rebuild the target file
                    codec.applyDelta(m, blockSize, new File( workDir, decode("") ), inputFile, referenceFile);
                    deltaAsStream1.close();

                    // An exact copy must rebuild byte for byte. Each check compares the hash of
                    // its copy with the hash of the rebuilt referenceFile.
                    assertEquals(decode(""), Digests.hashFile(outputH), Digests.hashFile(referenceFile));
                }
                if(mm_mm[2] == 1){
                    // Same steps for outputM, where the rebuild must leave out the two dropped
                    // chunks.
                    codec.resetMatches(mmp);
                    List blocksKn1 = codec.collectBlocks(mmp, (byte) 3);
                    codec.scanFile(outputM, mmp, blockSize, null, m.length, false,
                            true);
                    codec.dumpBlocks(mmp, new File( workDir, decode("") ));

                    // Write delta
                    FileOutputStream fos1 = new FileOutputStream( new File( workDir, decode("") ), false);
                    BufferedOutputStream deltaAsStream1 = new BufferedOutputStream(fos1);
                    codec.writeDeltaFile(outputM, new File( workDir, decode("") ), mmp, blocksKn1, blockSize, (outputFullFile != 0? deltaAsStream1:null));
                    codec.dumpBlocks(mmp, new File( workDir, decode("") ));
                    deltaAsStream1.close();

                    // Rebuild the target file
                    codec.applyDelta(m, blockSize, new File( workDir, decode("") ), inputFile, referenceFile);
                    assertEquals(decode(""), Digests.hashFile(outputM), Digests.hashFile(referenceFile));
                }
                if(mm_mm[3] == 1){
                // outputL adds one row after the input's last byte, so the rebuild must supply
                // bytes that match no input block.
                codec.resetMatches(mmp);
                List blocksKn5 = codec.collectBlocks(mmp, (byte) 3);
                codec.scanFile(outputL, mmp, blockSize, null, m.length, false,
                        true);

                    FileOutputStream fos2 = new FileOutputStream( new File( workDir, decode("") ), false);

                    BufferedOutputStream deltaAsStream1 = new BufferedOutputStream(fos2);
                    codec.dumpBlocks(mmp, new File( workDir, decode("") ));

                File deltaFile13 = new File( workDir, decode("") );
                codec.writeDeltaFile(outputL, deltaFile13, mmp, blocksKn5, blockSize, (outputFullFile != 0? deltaAsStream1:null));

                codec.applyDelta(m, blockSize, new File( workDir, decode("") ), inputFile, referenceFile);
                    codec.dumpBlocks(mmp, new File( workDir, decode("") ));
                                deltaAsStream1.close();


                    assertEquals(decode(""), Digests.hashFile(outputL), Digests.hashFile(referenceFile));
                }
                if(mm_mm[4] == 1){
                // Each marker in outputMm moves all later input bytes, so blocks must be found at
                // offsets shifted by the markers' length.
                codec.resetMatches(mmp);
                List blocksKn6 = codec.collectBlocks(mmp, (byte) 3);
                codec.scanFile(outputMm, mmp, blockSize, null, m.length, false,
                        true);

                    FileOutputStream fos3 = new FileOutputStream( new File( workDir, decode("") ), false);

                    BufferedOutputStream deltaAsStream1 = new BufferedOutputStream(fos3);
                    codec.dumpBlocks(mmp, new File( workDir, decode("") ));

                File deltaFile16 = new File( workDir, decode("") );
                codec.writeDeltaFile(outputMm, deltaFile16, mmp, blocksKn6, blockSize, (outputFullFile != 0? deltaAsStream1:null));
                codec.applyDelta(m, blockSize, new File( workDir, decode("") ), inputFile, referenceFile);
                                deltaAsStream1.close();

                    assertEquals(decode(""), Digests.hashFile(outputMm), Digests.hashFile(referenceFile));
                }

                if(mm_mm[5] == 1){
                // outputK carries the workDir file's contents spliced into the input.
                codec.resetMatches(mmp);
                List blocksKn8 = codec.collectBlocks(mmp, (byte) 3);
                codec.scanFile(outputK, mmp, blockSize, null, m.length, false,
                        true);

                    FileOutputStream fos4 = new FileOutputStream( new File( workDir, decode("") ), false);

                    BufferedOutputStream deltaAsStream1 = new BufferedOutputStream(fos4);
                    File deltaFile18 = new File( workDir, decode("") );
                    codec.writeDeltaFile(outputK, deltaFile18, mmp, blocksKn8, blockSize, (outputFullFile != 0? deltaAsStream1:null));
                    codec.dumpBlocks(mmp, new File( workDir, decode("") ));
                    codec.applyDelta(m, blockSize, new File( workDir, decode("") ), inputFile, referenceFile);
                                deltaAsStream1.close();

                    assertEquals(decode(""), Digests.hashFile(outputK), Digests.hashFile(referenceFile));
                }

                if(mm_mm[6]==1){
                // outputF has its sixth chunk moved to the end, so blocks from early in the input
                // must be matched near the end of the copy.
                codec.resetMatches(mmp);
                List blocksKn9 = codec.collectBlocks(mmp, (byte) 3);
                codec.scanFile(outputF, mmp, blockSize, null, m.length, false,
                        true);

                FileOutputStream fos9 = new FileOutputStream( new File( workDir, decode("") ), false);
                BufferedOutputStream deltaAsStream1 = new BufferedOutputStream(fos9);
                codec.writeDeltaFile(outputF, new File( workDir, decode("") ), mmp, blocksKn9, blockSize, (outputFullFile != 0? deltaAsStream1:null));
                codec.dumpBlocks(mmp, new File( workDir, decode("") ));
                deltaAsStream1.close();
                codec.applyDelta(m, blockSize, new File( workDir, decode("") ), inputFile, referenceFile);

                    assertEquals(decode(""), Digests.hashFile(outputF), Digests.hashFile(referenceFile));
                }

                if(mm_mm[7] == 1){
                    File close = new File(workDir, decode(""));
                    File far = new File(workDir, decode(""));
                    File perfFile = new File(workDir, decode(""));

                    // The timed check needs two files already in workDir. If either is missing, it
                    // prints a message and returns, and the test still passes.
                    if (!close.exists() || !far.exists()) {
                        System.out.println(decode(""));
                        return;
                    }
                    if (perfFile.exists()) {
                        perfFile.delete();
                    }

                    // Each __reportExecution call prints the time since start and returns a new
                    // start, so every printed figure covers one step only.
                    long start = System.currentTimeMillis();

                    ChecksumBlock[] closeBlocks = codec.checksumsOf(close, blockSize);
                    start = __reportExecution(decode("") + closeBlocks.length + decode("") + blockSize + decode(""),
                            start);

                    Map checksumIndex = codec.indexByChecksum(closeBlocks);
                    start = __reportExecution(decode(""), start);

                    List messageBlocks = codec.collectBlocks(checksumIndex, (byte) 3);
                    start = __reportExecution(decode(""), start);

                    codec.scanFile(far, checksumIndex, blockSize, null, closeBlocks.length, false, true);
                    start = __reportExecution(decode(""), start);

                    FileOutputStream dos = new FileOutputStream(new File(workDir, decode("")), false);
                    BufferedOutputStream streamReference = new BufferedOutputStream(dos);

                    codec.writeDeltaFile(far, new File(workDir, decode("")), checksumIndex, messageBlocks, blockSize, (outputFullFile != 0 ? streamReference : null));
                    start = __reportExecution(decode(""), start);

                    codec.dumpBlocks(checksumIndex, new File(workDir, decode("")));

                    if (outputFullFile != 0) {
                        streamReference.close();
                    }

                    // This rebuild starts from close and its own checksums, and the result must
                    // reproduce far.
                    codec.applyDelta(closeBlocks, blockSize, new File(workDir, decode("")), close, perfFile);
                    start = __reportExecution(decode(""), start);

                    assertEquals(decode(""), Digests.hashFile(far), Digests.hashFile(perfFile));
                    __reportExecution(decode(""), start);
                }

            } catch (VelroniaException e) {
                // Codec failures become test failures carrying the exception's message; I/O errors
                // are caught one level out.
                fail(decode("") + e.getMessage());
            }
        } catch (IOException ex) {
            fail(decode("") + ex.getMessage());
        }
    }

    /**
     * Prints the title and the milliseconds elapsed since n, then returns the current time for
     * measuring the next step.
     */
    private long __reportExecution(String title, long n) {
        System.out.println(title + decode("") + (System.currentTimeMillis() - n ) + decode(""));
        return System.currentTimeMillis();    }

    /**
     * Sum of the marker characters setUp writes to outputMm, compared against the file length in
     * testMerge.
     */
    long totalLength = 0;
    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public MergeTest() {
        // Runs before setUp, which relies on these fields; workDir's field initializer has already
        // run at this point.
        inputFile = new File( workDir, decode(""));
        outputH = new File( workDir, decode(""));
        outputM = new File( workDir, decode(""));
        outputL = new File( workDir, decode(""));
        outputMm = new File( workDir, decode(""));
        referenceFile = new File( workDir, decode(""));
        outputK = new File( workDir, decode(""));
        outputF = new File( workDir, decode(""));
    }

}
