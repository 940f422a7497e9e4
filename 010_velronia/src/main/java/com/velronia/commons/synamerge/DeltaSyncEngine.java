package com.velronia.commons.synamerge;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.HashUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

public class DeltaSyncEngine {

    private static final String EMPTY = "";

    /**
     * Reporter is reponsible for reporting the status.
     */
    private MergeListener reporter = null;

    /**
     * When set to true, Zero checksum for the block (from the original file) has
     * been found to be duplicate - polluting any further results.
     */
    private boolean zeroChecksumFailed = false;

    public static final byte MODE_PENDING = 1;
    public static final byte MODE_UNMATCHED = 2;
    public static final byte MODE_ALL = 3;

    public static final int RECORD_INSERT = 1;
    public static final int RECORD_REFERENCE = 2;
    public static final int RECORD_LITERAL = 3;
    public static final int RECORD_SKIP = 4;

    public void setReporter(MergeListener reporter) {
        this.reporter = reporter;
    }

    /**
     * Comparator used for sorting the Checksum Blocks by their Adler checksum
     * values
     * 
     * @return
     */
    public Comparator<ChecksumBlock> adlerComparator() {
        return new Comparator<ChecksumBlock>() {
            public int compare(ChecksumBlock a, ChecksumBlock b) {
                if (a.getAdlerChecsum() == b.getAdlerChecsum()) {
                    return 0;
                } else if (a.getAdlerChecsum() > b.getAdlerChecsum()) {
                    return 1;
                } else {
                    return -1;
                }
            }
        };
    }

    /**
     * Reads a long value - 8 bytes as from the input stream
     * 
     * @param in
     *            the input stream to read from
     * @return
     * @throws VelroniaException
     * @throws IOException
     */
    public long readLong(InputStream in) throws VelroniaException, IOException {
        byte[] buffer = new byte[8];
        int index = 0, b;
        while (index < 8) {
            if ((b = in.read()) == -1) {
                throw new VelroniaException(StringDecoder.decode(""));
            } else {
                buffer[index++] = (byte) b;
            }
        }
        return ByteCodec.bytesToLong(buffer);
    }

    /**
     * The purpose of this method is to compute the checksums for the blocks.
     * 
     * <p>
     * This method writes the number of blocks and the checksums of every block
     * to the output stream and returns the array of
     * <code>ChecksumBlock</code> representing the checksums for blocks
     * <p>
     * 
     * @param out
     *            the output stream to write the results to
     * @param file
     *            the file to compute checksum for
     * @param blockLen
     *            the block length to use
     * @return array of <code>ChecksumBlock</code>
     * @throws IOException
     */
    public ChecksumBlock[] computeBlockChecksums(OutputStream out, File file, int blockLen)
            throws IOException {

        // An output object (which serializes the values) to be written into
        // which is the outgoing channel
        int nBlocks = divideRoundUp(file.length(), blockLen), pos = 0;
        out.write(ByteCodec.intToBytes(nBlocks));
        ChecksumBlock[] blocks = new ChecksumBlock[nBlocks];

        // Create block objects - each block is instantiated (though checksums
        // for those blocks are computed later. Instantiation is necessary at
        // this point.
        for (int i = 0; i < nBlocks; i++) {
            blocks[pos++] = new ChecksumBlock();
        }

        long t1 = System.currentTimeMillis();
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        byte[] buffer = new byte[blockLen];
        AdlerCheckSum acs = new AdlerCheckSum();

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(StringDecoder.decode(""));
        } catch (NoSuchAlgorithmException e) {
            LoggingFW.log(30000, this,
                    StringDecoder.decode(""));
        }
        int len, n = 0;

        try {
            while (true) {
                // read a block (or a string less than that)
                if ((len = in.read(buffer)) == -1

                ) {
                    break;
                } else if (len < blockLen) {
                    // truncate the buffer length to what it actually is
                    byte[] b = new byte[len];
                    System.arraycopy(buffer, 0, b, 0, len);
                    buffer = b;
                }

                // compute checksum for the current block
                acs.reset();
                acs.check(buffer, 0, len);
                int checksum = acs.getValue();

                // write adles checksum on the output stream
                out.write(ByteCodec.intToBytes(checksum));
                blocks[n].adlerChecksum = checksum;

                // write strong checksum on the outptu stream
                md.reset();
                md.update(buffer);
                byte[] digest = md.digest();

                out.write(digest);
                System.arraycopy(digest, 0, blocks[n++].md5Checksum, 0, 16);

                if (len < blockLen) {
                    break;
                }
            }
        } catch (IOException e) {
            throw e;
        } finally {
            in.close();
        }

        if (LoggingFW.isDebugEnabled(EMPTY)) {
            long t2 = System.currentTimeMillis();
            LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + file
                    + StringDecoder.decode("") + (t2 - t1));
        }
        // return the array of ChecksumBlock
        return blocks;
    }

    private long copyBytes(RandomAccessFile in, OutputStream out, long length)
            throws IOException {
        long ret = 0, nRead = 0;
        int readlen = 4096, toRead = 0;
        byte[] buffer = new byte[readlen];

        // read and write till EOF
        if (length == -1) {
            while ((nRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, (int) nRead);
                ret += nRead;
            }
        } else {
            // read and write the specified length
            while (true) {
                // If the pending length is less than the readlength, only read
                // the pending length
                if (ret + readlen < length) {
                    toRead = readlen;
                } else {
                    toRead = (int) (length - ret);
                }

                if (toRead != 0) {
                    if (toRead < 0) {
                        LoggingFW.log(30000, this,
                                StringDecoder.decode("") + ret
                                        + StringDecoder.decode("") + toRead);
                    }

                    // Read from the file
                    if ((nRead = in.read(buffer, 0, toRead)) != -1) {
                        out.write(buffer, 0, (int) nRead);
                        ret += nRead;
                    } else {
                        // end of file break out
                        break;
                    }
                } else {
                    // nothing to read break out
                    break;
                }

            }
        }
        return ret;
    }

    /**
     * Read / Copy remaining bytes from InputStream to Outputstream
     * 
     * @param in
     * @param out
     * @param length
     * @throws IOException
     * @throws VelroniaException
     */
    private void copyStreamBytes(InputStream in, OutputStream out, long length)
            throws IOException, VelroniaException {
        long nRead = 0, ret = 0;
        while (ret < length) {
            if ((nRead = in.read()) == -1) {
                if (length == java.lang.Long.MAX_VALUE) {
                    break;
                } else {
                    throw new VelroniaException(StringDecoder.decode("")
                            + length + StringDecoder.decode("")
                            + ret, 1000004);
                }
            } else {
                out.write((int) nRead);
                ret++;
            }
        }
    }

    /**
     * Given length of the original and target fiels determines the number of bytes
     * to read into memory while working on the locally computed data
     * 
     * @param len1
     * @param len2
     * @return
     */
    public int computeReadChunkSize(long len1, long len2) {
        long len = len1;
        if (len1 <= len2) {
            len = len2;
        }

        int maxNum = Integer.parseInt(System.getProperty(StringDecoder.decode(""),
                StringDecoder.decode("")));
        if (len < (maxNum * 1000)) {
            return 1000;
        } else {
            return (int) (len / maxNum);
        }
    }

    /**
     * Computes the checksum blocks of the specified file
     * 
     * @param file
     * @return
     * @throws IOException
     */
    public ChecksumBlock[] computeBlocks(File file, int blockLen) throws IOException {
        // Read file into the buffer. As the file is read it is also checksummed
        int nBlocks = divideRoundUp(file.length(), blockLen);
        ByteArrayOutputStream out = new ByteArrayOutputStream(20 * nBlocks);
        ChecksumBlock[] fblocks = computeBlockChecksums(out, file, blockLen);
        return fblocks;
    }

    /**
     * Given the checksum blocks sorts the blocks based on their Adler checksum.
     * 
     * @param fblocks
     * @return
     */
    public List<ChecksumBlock> sortedBlocks(ChecksumBlock[] fblocks) {
        List<ChecksumBlock> blks = toBlockList(fblocks);
        Comparator<ChecksumBlock> comparator = adlerComparator();
        Collections.sort(blks, comparator);
        return blks;
    }

    /**
     * This method reads a patch file and merges its records with the data of the
     * original file to create an updated copy.
     * 
     * @param fblocks
     *            checksum blocks
     * @param blockLen
     *            the block length
     * @param oldFile
     *            the patch file
     * @param inFile
     *            the original file from which blocks are copied
     * @param outFile
     *            the file to write
     * @throws IOException
     */
    public void mergeFiles(ChecksumBlock[] fblocks, int blockLen, File oldFile,
            File inFile, File outFile) throws IOException {
        // input stream reading the patch
        FileInputStream oldFin = new FileInputStream(oldFile);
        InputStream in = new BufferedInputStream(oldFin);

        // random access to the original file
        RandomAccessFile inRaf = new RandomAccessFile(inFile, "");

        // output stream write to the new copy
        FileOutputStream oldFout = new FileOutputStream(outFile);
        OutputStream out = new BufferedOutputStream(oldFout);

        long oldLastModified = 0;

        try {
            oldLastModified = readLong(in);
            applyPatch(fblocks, blockLen, in, inRaf, out, null);
        } catch (VelroniaException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
        }

        in.close();
        out.close();
        oldFout.close();
        oldFin.close();
        inRaf.close();

        // Set the last modified time stored in the patch on the new file
        outFile.setLastModified(oldLastModified);
    }

    /**
     * Writes a block record.
     * <p>
     * Each record consists of a 20 byte header (old block number, new block
     * position, record type and data length) followed by the data copied from
     * the random access file. This method also dumps the record information into
     * a text / log file.
     * 
     * @param raf
     * @param out
     * @param oldBlockNumber
     * @param newBlockPosition
     * @param dataType
     * @param newBlockLen
     * @param log
     * @param recordNo
     * @return
     * @throws IOException
     */
    private long writeBlockRecord(RandomAccessFile raf, OutputStream out,
            int oldBlockNumber, int newBlockPosition, int dataType,
            long newBlockLen, OutputStream log, int recordNo) throws IOException {
        long ret = 0;

        // The block number in the original file
        out.write(ByteCodec.intToBytes(oldBlockNumber));
        ret += 4;

        // The position of the to be referenced block is provided
        out.write(ByteCodec.intToBytes(newBlockPosition));
        ret += 4;

        // The type of the Record - whether reference or a insert
        out.write(ByteCodec.intToBytes(dataType));
        ret += 4;

        // The length of the data that follows
        out.write(ByteCodec.longToBytes((long) newBlockLen));
        ret += 8;

        // For debugging purposes, the record is written to log file.
        if (log != null) {
            log.write(new String(StringDecoder.decode("") + (recordNo + 1)
                    + StringDecoder.decode("") + (oldBlockNumber + 1)
                    + StringDecoder.decode("") + (newBlockPosition + 1)
                    + StringDecoder.decode("") + describeRecordType(dataType)
                    + StringDecoder.decode("") + newBlockLen + "\r\n").getBytes());
        }

        int nRead = 0, readlen = 4096, toRead = 0;
        byte[] buffer = new byte[readlen];
        // Number of bytes copied so far
        long denq = 0;

        while (true) {
            // If the pending length is less than the readlength, only read
            // the pending length
            if (denq + readlen < newBlockLen) {
                toRead = readlen;
            } else {
                toRead = (int) (newBlockLen - denq);
            }

            if (toRead != 0) {
                if (toRead < 0) {
                    LoggingFW.log(30000, this, StringDecoder.decode("")
                            + denq + StringDecoder.decode("") + toRead);
                }
                nRead = raf.read(buffer, 0, toRead);

                if (nRead == -1) {
                    // This should not happen ever.
                    break;
                } else {
                    out.write(buffer, 0, (int) nRead);
                    denq += (int) nRead;
                }
            } else {
                // nothing to read break out
                break;
            }
        }

        if (denq != newBlockLen) {
            LoggingFW.log(30000, this, StringDecoder.decode("")
                    + newBlockLen + StringDecoder.decode("") + denq);

        }

        ret += newBlockLen;
        return ret;
    }

    /**
     * Returns true if a matching block has been found. This method looks at the
     * checksum occurrence - from there, a strong checksum is then computed.
     * <p>
     * It is possible that the rolling checksum is the same but the corresponding
     * strong hashes may not be.
     * 
     * @param newBlockLen
     * @param oldBlockLen
     * @param index
     * @param buffer
     * @param acs
     * @param pos
     * @param denq
     * @return
     */
    private boolean matchBlock(int newBlockLen, int oldBlockLen,
            Map<Integer, List<ChecksumBlock2>> index, CircularBuffer buffer,
            AdlerCheckSum acs, long pos, long denq) {
        int key = acs.getValue();
        // The existence of Zero Checksum (of the original file) is an issue
        if (key == 0 && zeroChecksumFailed) {
            return false;
        }

        List<ChecksumBlock2> list = index.get(new Integer(key));

        // We did not find the matching checksume record - that is ok, we just
        // need to roll deeper.
        if (list == null) {
            return false;
        }

        boolean thereIsPendingBlock = hasUnmatchedBlock(list);

        // If all blocks of the original file with a zero checksum are already
        // matched, mark this flag to shortcut the code
        if (key == 0 && !thereIsPendingBlock) {
            zeroChecksumFailed = true;
            LoggingFW.log(20000, EMPTY, StringDecoder.decode("")
                    + list.size());
        }

        // When none of the blocks in this checksum list are in pending state,
        // just skip the whole thing.
        if (!(thereIsPendingBlock)) {
            return false;
        }

        byte[] hash = HashUtil.digestDefault(buffer.toArray());

        for (int i = 0; i < list.size(); i++) {

            // It is possible that a block in the remote file has been matched
            // before so we can pass on that one.
            if (list.get(i).matched != true && list.get(i).checksum == 0
                    && arraysEqual(hash, list.get(i).strongHash)) {
                list.get(i).checksum = denq;

                // A block is only flagged as matched when no unmatched bytes
                // preceded it.
                if (denq > 0) {
                    list.get(i).matched = false;
                } else {
                    list.get(i).matched = true;
                }

                // block index in the original file
                int bIndex = list.get(i).index;

                // Keep a track of where the cursor refers to in the original file
                int expectedIndex = -1;
                if (newBlockLen != oldBlockLen) {
                    expectedIndex = (int) ((pos + 1) / oldBlockLen);
                } else {
                    expectedIndex = (int) ((pos + 1) / newBlockLen) - 1;
                }

                list.get(i).expectedIndex = expectedIndex;

                long blkPos = pos - newBlockLen + 1;
                if (blkPos < 0) {
                    blkPos = 0;
                }

                list.get(i).length = blkPos;

                list.get(i).count = (int) newBlockLen;

                if (LoggingFW.isDebugEnabled(EMPTY)) {
                    LoggingFW.log(10000, EMPTY,
                            StringDecoder.decode("") + bIndex
                                    + StringDecoder.decode("") + expectedIndex
                                    + StringDecoder.decode("") + blkPos
                                    + StringDecoder.decode("") + newBlockLen);
                }

                buffer.clear();

                return true;
            }
        }

        // No pending block has a matching strong hash
        return false;
    }

    /**
     * Returns the total bytes written in this method - it writes the last
     * modified time followed by the block records to the out stream
     * 
     * @param lastmod
     * @param raf
     * @param out
     * @param index
     * @param blocks
     * @param newBlockLen
     * @param fileLen
     * @param log
     * @return
     * @throws IOException
     */
    public long writeOutput(long lastmod, RandomAccessFile raf, OutputStream out,
            Map<Integer, List<ChecksumBlock2>> index, List<ChecksumBlock2> blocks,
            int newBlockLen, long fileLen, OutputStream log) throws IOException {

        long ret = 0;

        out.write(ByteCodec.longToBytes(lastmod));

        // key is the original index value is the new index
        List<Integer> itemList = buildIndexMap(blocks);

        int k2;
        long k1, offset = 0, newOffset = 0;

        // This loop copies over each record
        for (int i = 0; i < itemList.size(); i++) {
            k2 = itemList.get(i).intValue();
            if (k2 >= 0) {
                if (blocks.get(k2).isConfirmed()) {

                    offset = blocks.get(k2).checksum;
                    ret += writeBlockRecord(raf, out, blocks.get(k2).index,
                            blocks.get(k2).index, DeltaSyncEngine.RECORD_REFERENCE,
                            offset, log, i);

                } else if (blocks.get(k2).matched == true) {

                    if (blocks.get(k2).expectedIndex >= 0) {
                        offset = blocks.get(k2).checksum;
                        ret += writeBlockRecord(raf, out, blocks.get(k2).index, k2,
                                DeltaSyncEngine.RECORD_REFERENCE, offset, log, i);
                    } else {
                        // should not reach here
                        LoggingFW.log(30000, this,
                                StringDecoder.decode(""));
                    }
                } else {
                    // Seek back by the number of unmatched bytes before the block
                    raf.seek(blocks.get(k2).length - blocks.get(k2).checksum);

                    ret += writeBlockRecord(raf, out, blocks.get(k2).index, k2,
                            DeltaSyncEngine.RECORD_REFERENCE,
                            blocks.get(k2).checksum, log, i);
                }
            }
        }

        k1 = findLastOffset(itemList, blocks);
        if (k1 == -1) {
            newOffset = 0;
        } else {
            newOffset = k1;
        }
        if (newOffset < fileLen) {
            // The remaining tail of the file is written as a literal record
            offset = fileLen - newOffset;
            raf.seek(newOffset);
            ret += writeBlockRecord(raf, out, blocks.size(), -1,
                    DeltaSyncEngine.RECORD_LITERAL, offset, log, itemList.size());
        }

        return ret;
    }

    /**
     * Divides n1 by n2 and rounds the result up.
     * 
     * @param n1
     * @param n2
     * @return
     */
    public int divideRoundUp(long n1, int n2) {
        if (n1 % n2 == 0) {
            return (int) (n1 / n2);
        }

        return (int) (n1 / n2) + 1;
    }

    private boolean shouldContinueScanning(int totalMatches, int denq,
            int newBlockLen, long offset, File newFile) {
        // Nothing is expected to match

        if (totalMatches == 0) {
            return false;
        }

        // Files smaller than 100MB are always scanned completely
        if (newFile.length() < 100 * 1024 * 1024) {
            return true;
        }

        if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))
                .equals("")) {
            return true;
        }

        int percentMatch = (denq * 100) / totalMatches;
        long percentOffset = (offset * 100) / newFile.length();

        if (LoggingFW.isDebugEnabled(this)) {
            LoggingFW.log(10000, EMPTY, StringDecoder.decode("")
                    + totalMatches + StringDecoder.decode("") + denq
                    + StringDecoder.decode("") + newBlockLen + StringDecoder.decode("") + offset
                    + StringDecoder.decode("") + percentMatch + StringDecoder.decode("")
                    + percentOffset);
        }

        int matchLimitInMB = Integer.parseInt(System.getProperty(StringDecoder
                .decode(""), StringDecoder.decode("")));
        int offsetLimitInMB = Integer.parseInt(System.getProperty(StringDecoder
                .decode(""), StringDecoder.decode("")));

        if (percentOffset > offsetLimitInMB || offset > (1024L * 1024 * matchLimitInMB)) {
            LoggingFW.log(20000, this, StringDecoder.decode("")
                    + offsetLimitInMB + StringDecoder.decode("") + matchLimitInMB
                    + StringDecoder.decode("") + StringDecoder.decode("")
                    + newFile.getName() + StringDecoder.decode("")
                    + percentOffset + StringDecoder.decode("") + offset);
            return false;
        }

        // There is not enough interim result - continue
        if (percentMatch <= 95 || offset <= (1024L * 1024 * matchLimitInMB)) {
            return true;
        }

        LoggingFW.log(20000, this, StringDecoder.decode("")
                + newFile.getName());

        return false;
    }

    /**
     * Reads an int value - 4 bytes as from the input stream
     * 
     * @param in
     *            the input stream to read from
     * @return the value, or -2000 at the end of the stream
     * @throws VelroniaException
     * @throws IOException
     */
    public int readInt(InputStream in) throws VelroniaException, IOException {
        byte[] buffer = new byte[4];
        int index = 0, b;
        while (index < 4) {
            if ((b = in.read()) == -1) {
                return -2000;
            } else {
                buffer[index++] = (byte) b;
            }
        }
        return ByteCodec.bytesToInt(buffer);
    }

    private List<ChecksumBlock> toBlockList(ChecksumBlock[] blocks) {
        int len = blocks.length;
        int pos = 0;
        List<ChecksumBlock> l = new ArrayList<ChecksumBlock>(len);
        for (int i = 0; i < len; i++) {
            l.add(blocks[pos++]);
        }
        return l;
    }

    /**
     * The workhorse of this entire class
     * <p>
     * Scans the newer version of the file with a rolling checksum and registers
     * every block of the original file (held in the index) that is found in it.
     * 
     * @param file
     *            the newer version of the file
     * @param index
     *            checksum index of the original file
     * @param blockLen
     *            the block length
     * @param cbs
     *            progress callback, may be null
     * @param interimCount
     *            expected number of matches
     * @param quickMatch
     *            stop once the expected number of matches is reached
     * @param verificationMode
     *            check every megabyte whether scanning is still worthwhile
     * @return the number of matched blocks
     */
    public int scanFile(File file, Map<Integer, List<ChecksumBlock2>> index, int blockLen,
            BlockCallback cbs, int interimCount, boolean quickMatch,
            boolean verificationMode) throws IOException {

        long time = 0;

        // input stream to read the newer version of the file
        FileInputStream in = new FileInputStream(file);
        BufferedInputStream fin = new BufferedInputStream(in);

        // Number of bytes read from the newer file
        long counter = 0;
        // counts the total number of blocks matched
        int totalMatchCount = 0;
        long reportOffset = 0;

        if (reporter != null) {
            reporter.setElapsed(System.currentTimeMillis());
            reporter.setOutputFile(file);
            reporter.setBlockSize(blockLen);
            reporter.setMatchCount(interimCount);
        }

        byte[] buffer = new byte[blockLen];
        int b;

        int index2 = 0;
        while (index2 < blockLen) {
            if ((b = fin.read()) == -1) {
                // the file is smaller than one block
                in.close();
                fin.close();
                return 0;
            } else {
                buffer[index2++] = (byte) b;
            }
        }

        // The first counter value to track the position
        counter = blockLen;

        // File size for pogressing matchup
        long fsize = file.length();
        int size = (int) (fsize / blockLen);
        // Number of blocks read so far
        int currSize = 0;
        int percentCompl = 0, currPerc = 0;

        // This buffer circles through and recreates the result the size of Block Length
        CircularBuffer cb;
        try {
            cb = new CircularBuffer(blockLen, buffer);
        } catch (InvalidInputException e) {
            LoggingFW.log(1, this, e.getMessage(), e);
            fin.close();
            return 0;
        }

        AdlerCheckSum acs = new AdlerCheckSum();

        int newBlockLen = blockLen;
        acs.check(buffer, 0, newBlockLen);

        // The position of the buffer - the line no that its pointing to
        long buffPos = newBlockLen - 1;

        // Number of unmatched bytes since the last match
        long denq = 0;

        zeroChecksumFailed = false;

        while (true) {

            // Keep readig from the newer file as long as the buffer is full
            if (cb.size() == newBlockLen) {
                if (cbs != null) {
                    currSize = (int) (counter / blockLen);
                    if ((percentCompl = (currSize * 100) / size) != currPerc) {
                        currPerc = percentCompl;
                        cbs.onBlockMatch(size, currSize, totalMatchCount);
                    }
                }
                // In quick-match mode stop once the expected number of matches
                // is reached
                if (quickMatch) {
                    if (totalMatchCount >= interimCount - 1) {
                        LoggingFW.log(10000, EMPTY, StringDecoder
                                .decode("") + totalMatchCount
                                + StringDecoder.decode("") + interimCount);
                        break; // Break out / bailout
                    }
                }

                if (matchBlock(newBlockLen, blockLen, index, cb, acs, buffPos, denq)) {

                    totalMatchCount++;

                    if (reporter != null) {
                        reporter.setTotalLength(0);
                        reporter.setProgress(totalMatchCount);
                    }

                    // reset the unmatched byte count
                    denq = 0;
                } else {
                    if (cb.size() >= newBlockLen) {
                        denq++;
                    }
                }
            }

            // Process the file up to the end of the file
            if ((b = fin.read()) == -1) {
                if (cb.size() == 0) {
                    // No data - lets quit.
                    break;
                }

                // Check whatever remains in the buffer at the end of the file
                acs.check(cb.toArray(), 0, cb.toArray().length);

                if (matchBlock(cb.size(), blockLen, index, cb, acs, buffPos,
                        denq)) {
                    totalMatchCount++;
                } else {
                    // nothing to worry - the last block was not matching
                }

                // this is the end of the buffer, break out the loop
                break;

            } else {
                // Advance the buffer position by one character
                buffPos++;
                counter++;

                // put the next byte in the cyclic buffer
                byte bb = (byte) b;
                cb.add(bb);

                // put it in the checksum generator
                acs.roll(bb);

                if (reporter != null && time < (System.currentTimeMillis() - 5 * 1000)) {
                    time = System.currentTimeMillis();
                    reporter.setTotalLength(denq);
                    reporter.setBytesCopied(counter);
                }

                // In verification mode, check every megabyte whether scanning is
                // still worthwhile
                if (verificationMode && counter % (1024 * 1024) == 0
                        && !shouldContinueScanning(interimCount, totalMatchCount, blockLen,
                                denq, file)) {
                    break;
                }
            }
        }

        fin.close();

        if (reporter != null) {
            reporter.finish();
        }

        // Finished processing records
        return totalMatchCount;
    }

    /**
     * Returns true if any block in the list has not been matched yet (its count
     * is still zero).
     * 
     * @param list
     * @return
     */
    private boolean hasUnmatchedBlock(List<ChecksumBlock2> list) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).count == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads and returns checksum blocks from the input stream. Returns null when
     * the data cannot be read.
     * 
     * @param in
     * @return
     */
    public ChecksumBlock[] readChecksumBlocks(InputStream in) {
        int i = 0, nBlocks = 0;

        try {
            nBlocks = readInt(in);
            if (nBlocks < 0) {
                throw new VelroniaException(StringDecoder.decode(""));
            }

            // The blocks are collected as they arrive, so memory use follows the
            // data actually received rather than the announced count
            List<ChecksumBlock> fblocks = new ArrayList<ChecksumBlock>();

            byte[] buffer = new byte[16];
            int index2 = 0;

            while (i < nBlocks) {
                ChecksumBlock cb = new ChecksumBlock();
                cb.adlerChecksum = readInt(in);

                // read 16 bytes for MD5 checksum
                index2 = 0;
                while (index2 < 16) {
                    int b = in.read();
                    if (b == -1) {
                        throw new VelroniaException(StringDecoder.decode(""));
                    } else {
                        buffer[index2++] = (byte) b;
                    }
                }

                i++;
                cb.setMd5Checksum(buffer);
                fblocks.add(cb);
            }
            return fblocks.toArray(new ChecksumBlock[fblocks.size()]);
        } catch (VelroniaException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("")
                    + i + StringDecoder.decode("") + nBlocks
                    + StringDecoder.decode("") + e.getMessage(), e);
        } catch (IOException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("")
                    + i + StringDecoder.decode("") + nBlocks
                    + StringDecoder.decode("") + e.getMessage(), e);
        }

        return null;
    }

    /**
     * Based on the length of all the blocks and the length of all the checksum
     * blocks - the test to see if this is an exact match.
     * 
     * @param totChecksumLen
     * @param blockLen
     * @param nBlocks2
     * @param totLen2
     * @return
     */
    public boolean isExactMatch(long totChecksumLen, int blockLen, int nBlocks2,
            long totLen2) {
        long totLen1 = ((long) blockLen * (long) nBlocks2); // always floor value

        return (totLen1 - totChecksumLen) == 0 ? true : false;
    }

    /**
     * Counts how many entries of a certain checksum are found.
     * 
     * @param key
     * @param index
     * @return
     */
    public int countMatches(int key, Map<Integer, List<ChecksumBlock2>> index) {
        List<?> list = (List<?>) index.get(new Integer(key));
        return (list == null) ? 0 : list.size();
    }

    /**
     * Writes the delta records for oldFile, based on the matched blocks, to
     * newFile.
     * 
     * @param oldFile
     * @param newFile
     * @param index
     * @param blocks
     * @param blockLen
     * @param log
     * @throws IOException
     */
    public void writeNewFile(File oldFile, File newFile,
            Map<Integer, List<ChecksumBlock2>> index, List<ChecksumBlock2> blocks,
            int blockLen, OutputStream log) throws IOException {
        FileOutputStream oldFout = new FileOutputStream(newFile, false);

        // The data of the records is read from the original file
        RandomAccessFile raf = new RandomAccessFile(oldFile, "");

        OutputStream out = new BufferedOutputStream(oldFout);

        writeOutput(oldFile.lastModified(), raf, out, index, blocks, blockLen, oldFile
                .length(), log);

        raf.close();
        out.close();
        oldFout.close();
    }

    /**
     * Returns the end offset (position plus length) of the last placed block, or
     * -1 when there is none.
     * 
     * @param itemlist
     * @param list
     * @return
     */
    private long findLastOffset(List<Integer> itemlist, List<ChecksumBlock2> list) {
        int index = -1, max = itemlist.size();

        for (int i = (max - 1); i >= 0; i--) {

            if (itemlist.get(i).intValue() >= 0) {
                index = itemlist.get(i).intValue();

                if (index < list.size()) {
                    if (list.get(index).length >= 0) {
                        return (list.get(index).length + list.get(index).count);
                    }
                } else {
                    // looks like we have a bug in the code - should not have happened
                    LoggingFW.log(30000, this,
                            StringDecoder.decode(""));
                }
            }
        }

        return (long) -1;
    }

    /**
     * Each checksum block is identified by the checksum bytes and the array
     * <code>ChecksumBlock2</code>. Since duplication is a possibility, the block
     * matches are internally stored in an array list.
     * 
     * @param fblocks
     * @return
     */
    public Map<Integer, List<ChecksumBlock2>> indexBlocksByChecksum(ChecksumBlock[] fblocks) {
        int size = fblocks.length;
        int initialSize = (size < 100) ? size : size * 90 / 100;
        int pos = 0;
        Map<Integer, List<ChecksumBlock2>> index = new HashMap<Integer, List<ChecksumBlock2>>(
                initialSize);

        List<ChecksumBlock2> list = null;
        ChecksumBlock2 cb2;

        for (int i = 0; i < size; i++) {
            list = index.get(new Integer(fblocks[pos].adlerChecksum));
            cb2 = newBlockEntry(fblocks, pos++);
            if (list == null) {
                // Since most of the checksum matches *should* be unique,
                // initialize the list with a small capacity.
                list = new ArrayList<ChecksumBlock2>(10);
                index.put(new Integer(fblocks[i].adlerChecksum), list);
            }
            list.add(cb2);
        }

        return index;
    }

    /**
     * Returns a copy of a particular block from the local file.
     * 
     * @param blockLen
     * @param localFile
     * @param out
     * @param i
     * @throws IOException
     */
    private void copyBlockAt(int blockLen, RandomAccessFile localFile,
            OutputStream out, int i) throws IOException {
        long off = (long) i * blockLen;

        if (off < 0) {
            LoggingFW.log(30000, this, StringDecoder.decode("")
                    + i + StringDecoder.decode("") + blockLen);
            return;
        }
        localFile.seek(off);
        copyBytes(localFile, out, blockLen);
    }

    /**
     * Reads a patch from the input stream and applies the changes.
     * 
     * @param fblocks
     * @param blockLen
     * @param in
     * @param fin
     * @param out
     * @param callback
     * @return
     * @throws IOException
     * @throws VelroniaException
     */
    public long applyPatch(ChecksumBlock[] fblocks, int blockLen, InputStream in,
            RandomAccessFile fin, OutputStream out, ProgressListener callback)
            throws IOException, VelroniaException {
        // The orignal block position retrieved from the patch file
        int pos, oldOffset = 0, type = 0;
        long delta = 0, total = 0;
        int offset2 = 1;
        long length = 0;

        while (true) {
            if (callback != null) {
                callback.onProgress(offset2);
            }
            offset2++;
            // read block position
            if ((pos = readInt(in)) == -2000) {
                // -2000 means, its EOF
                break;
            }

            // read the number of the block to copy from the original file
            oldOffset = readInt(in);

            // read the record type
            type = readInt(in);

            length = readLong(in);

            // record header plus the data
            delta += 4 + 4 + 4 + length;

            LoggingFW.log(10000, EMPTY, StringDecoder.decode("")
                    + pos + StringDecoder.decode("") + oldOffset + StringDecoder.decode("")
                    + type + StringDecoder.decode("") + length);

            if (type == DeltaSyncEngine.RECORD_SKIP) {
                total++;
                continue;
            }

            if (type == DeltaSyncEngine.RECORD_INSERT
                    || type == DeltaSyncEngine.RECORD_REFERENCE) {

                // Copy the record data from the patch to the output stream
                copyStreamBytes(in, out, length);

                // copy the new block
                if (oldOffset >= 0) {
                    // Copy our own instance of the block onto the outputstream
                    copyBlockAt(blockLen, fin, out, oldOffset);
                }
                total++;
                continue;
            } else if (type == DeltaSyncEngine.RECORD_LITERAL) {
                // literal data follows in the patch
                copyStreamBytes(in, out, length);
                continue;
            } else {
                break;
            }

        }

        // flush the output stream
        out.flush();

        // total size of the records read
        return delta;
    }

    /**
     * Compares the two arrays for equality
     * 
     * @param b1
     * @param b2
     * @return
     */
    private boolean arraysEqual(byte[] b1, byte[] b2) {
        if (b1.length != b2.length) {
            return false;
        } else {
            int pos = 0;
            while (pos < b1.length) {
                if (b1[pos] != b2[pos++]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Creates a new instance of Check sum Block.
     * 
     * @param fblocks
     * @param pos1
     * @return
     */
    private ChecksumBlock2 newBlockEntry(ChecksumBlock[] fblocks, int pos1) {
        ChecksumBlock2 cb2 = new ChecksumBlock2();
        cb2.index = pos1;
        cb2.strongHash = fblocks[pos1].md5Checksum;
        return cb2;
    }

    /**
     * Readies the entries for the next use
     * 
     * @param index
     */
    public void resetEntries(Map<Integer, List<ChecksumBlock2>> index) {
        for (Iterator<List<ChecksumBlock2>> iterator = index.values().iterator(); iterator
                .hasNext();) {
            List<?> list = iterator.next();
            for (int i = 0; i < list.size();) {
                ((ChecksumBlock2) list.get(i++)).reset();
            }

        }
    }

    private String describeRecordType(int type) {
        if (type == DeltaSyncEngine.RECORD_INSERT) {
            return StringDecoder.decode("");
        } else if (type == DeltaSyncEngine.RECORD_LITERAL) {
            return StringDecoder.decode("");
        } else if (type == DeltaSyncEngine.RECORD_REFERENCE) {
            return StringDecoder.decode("");
        } else if (type == DeltaSyncEngine.RECORD_SKIP) {
            return StringDecoder.decode("");
        } else {
            return "";
        }
    }

    public String dumpDelta(File file, boolean toStdOut) {
        StringBuffer stringBuff = new StringBuffer();
        String lineBrk = "\r\n";
        try {
            InputStream fin = new FileInputStream(file);
            InputStream in = new BufferedInputStream(fin);
            int index = 0, oldOffset = 0, newFileOffset = 0;
            long lastModified, bytesLen = 0;
            boolean shouldLoop = true;
            lastModified = readLong(in);

            if (toStdOut) {
                stringBuff.append(StringDecoder.decode("") + lastModified)
                        .append(lineBrk);
            } else {
                System.out.println(StringDecoder.decode("") + lastModified);
            }

            String line = null;
            while (shouldLoop) {
                // read block position
                if ((index = readInt(in)) == -2000) {
                    break;
                }

                oldOffset = readInt(in);

                newFileOffset = readInt(in);

                bytesLen = readLong(in);

                long denq = 0, x = 0;

                if (newFileOffset == DeltaSyncEngine.RECORD_SKIP) {
                    ; // no data
                } else if (newFileOffset == DeltaSyncEngine.RECORD_INSERT
                        || newFileOffset == DeltaSyncEngine.RECORD_REFERENCE
                        || newFileOffset == DeltaSyncEngine.RECORD_LITERAL) {
                    // skip the record data
                    while (denq < bytesLen) {
                        if ((x = in.read()) == -1) {
                            if (bytesLen == java.lang.Long.MAX_VALUE) {
                                break;
                            } else {
                                throw new VelroniaException(StringDecoder
                                        .decode(""));
                            }
                        }
                        denq++;
                    }
                }

                line = StringDecoder.decode("")
                        + index + StringDecoder.decode("") + oldOffset
                        + StringDecoder.decode("") + newFileOffset
                        + StringDecoder.decode("") + bytesLen + ""
                        + denq;

                if (toStdOut) {
                    stringBuff.append(line).append(lineBrk);
                } else {
                    System.out.println(line);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringBuff.toString();
    }

    /**
     * Writes down the contents of the Index Map where the client side has provided
     * the MATCHES or partial matches.
     * <p>
     * 
     * @param index
     * @param logFile
     * @throws IOException
     */
    public void writeReport(Map<Integer, List<ChecksumBlock2>> index, File logFile)
            throws IOException {

        // get all the available checksum blocks
        List<ChecksumBlock2> list = collectBlocks(index, MODE_ALL);

        FileOutputStream fout = new FileOutputStream(logFile);
        OutputStream out = new BufferedOutputStream(fout);

        byte[] lineBreak = "\r\n".getBytes();
        int pos = 0;
        StringBuffer buff;
        while (pos < list.size()) {
            buff = new StringBuffer();
            buff.append(StringDecoder.decode("")).append(list.get(pos).index);
            buff
                    .append(StringDecoder.decode("")).append(
                            list.get(pos).expectedIndex);
            buff.append(StringDecoder.decode("")).append(list.get(pos).checksum);
            buff.append(StringDecoder.decode("")).append(list.get(pos).length);
            buff.append(list.get(pos).matched ? "" : StringDecoder
                    .decode(""));
            out.write(buff.toString().getBytes());
            out.write(lineBreak);
            pos++;
        }

        out.close();
    }

    /**
     * Collects all the CheksumBlock2 elements stored within the index.
     * <p/>
     * Selectivity of the elements is based on the mode - pending, unmatched, or all.
     * 
     * @param index
     * @param mode
     * @return
     */
    public List<ChecksumBlock2> collectBlocks(Map<Integer, List<ChecksumBlock2>> index, byte mode) {
        Iterator<List<ChecksumBlock2>> itr = index.values().iterator();
        List<?> list;
        List<ChecksumBlock2> matches = new ArrayList<ChecksumBlock2>(100);

        int pos = 0;
        while (itr.hasNext()) {
            list = (List<?>) itr.next();
            while (pos < list.size()) {
                if (mode == MODE_ALL
                        || (mode == MODE_PENDING && ((ChecksumBlock2) list.get(pos)).matched)) {
                    matches.add(((ChecksumBlock2) list.get(pos)));
                } else if (mode == MODE_UNMATCHED && ((ChecksumBlock2) list.get(pos)).matched != true) {
                    matches.add(((ChecksumBlock2) list.get(pos)));
                }
                pos++;
            }
            pos = 0;

        }

        Collections.sort(matches);

        return matches;
    }

    /**
     * Given the list of blocks, builds a list that holds, for every expected
     * position, the index of the block placed there (or -1)
     * 
     * @param blocks
     * @return
     */
    private List<Integer> buildIndexMap(List<ChecksumBlock2> blocks) {
        
        List<Integer> itemlist = new ArrayList<Integer>(blocks.size());

        for (int k = 0; k < blocks.size();) {
            itemlist.add(new Integer(-1));
            k++;
        }

        int k1 = 0, k2 = 0;
        while (k1 < blocks.size()) {

            k2 = blocks.get(k1).expectedIndex;
            int k3 = blocks.get(k1).index;

            if (blocks.get(k1).expectedIndex < itemlist.size()) {

                if (blocks.get(k1).expectedIndex >= 0) {
                    itemlist.set(blocks.get(k1).expectedIndex, new Integer(blocks
                            .get(k1).index));
                }

                if (k2 >= 0) {
                    if (((Integer) itemlist.get(k2)).intValue() != k3) {
                        LoggingFW.log(30000, this,
                                StringDecoder.decode(""));
                    }
                }
            } else {
                int s = blocks.get(k1).expectedIndex - itemlist.size() + 1;
                for (int k = 0; k < s; k++) {

                    // Grow the list up to the expected index; the gaps are
                    // filled with -1
                    if (itemlist.size() == blocks.get(k1).expectedIndex) {
                        itemlist.add(new Integer(blocks.get(k1).index));
                    } else {
                        itemlist.add(new Integer(-1));
                    }
                }
                LoggingFW.log(10000, EMPTY, StringDecoder
                        .decode("") + blocks.get(k1).expectedIndex
                        + StringDecoder.decode("") + blocks.size());
            }
            k1++;
        }
        return itemlist;
    }
}
