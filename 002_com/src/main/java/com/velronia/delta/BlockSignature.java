package com.velronia.delta;

import com.velronia.util.FileDigest;
import unnamed.StringDecoder;

/**
 * BlockSignature represents a data block signature: the index of the block,
 * a checksum and a strong hash, together with the result of matching it
 * against another block.
 */
public class BlockSignature implements Comparable<BlockSignature> {

    /**
     * Index of the data block.
     */
    int blockIndex = -1;

    /**
     * Index of the block this one was matched with. The number -2 is used to
     * mean that this block has not been searched yet.
     */
    int matchedIndex = -2;

    /**
     * Checksum of the data block
     */
    long checksum;

    /**
     * Total size of the block in all of its occurrences. If it is negative,
     * then it means that this block has not been profiled.
     */
    long totalBytes;

    /**
     * Number of occurrences of the block
     */
    int count;

    /**
     * Strong hash of the data block
     */
    byte[] strongHash;

    /**
     * true if a match was found for this block; false otherwise
     */
    boolean matched = false;

    public BlockSignature() {
        totalBytes = -1;        
        checksum = 0;
        count = 0;
    }
    
    public int getAverageSize() {
        if (totalBytes < 0) {
            return -1;
        }
        if (count == 0) {
            return -2;
        }
        return (int) (totalBytes / count);
    }
    
    public boolean isVerified(){
        return matched && blockIndex == matchedIndex;
    }
    
    public boolean isMatched(){
        return matched;
    }
    
    @Override
    public String toString() {
        return StringDecoder.decode("") + blockIndex + StringDecoder.decode("") + matchedIndex + StringDecoder.decode("") +
            totalBytes + StringDecoder.decode("") + count + StringDecoder.decode("") +
            (matched ? StringDecoder.decode("") : StringDecoder.decode("")) + StringDecoder.decode("") + FileDigest.toHex(strongHash);
    }
    
    public void reset() {
        matched = false;
        totalBytes = -1;
        count = 0;
        matchedIndex = -2;
    }
    
    @Override
    public int compareTo(BlockSignature o) {
        if (o.blockIndex == blockIndex) {
            return 0;
        }
        if (blockIndex > o.blockIndex) {
            return 1;
        }
        return -1;
    }
}
