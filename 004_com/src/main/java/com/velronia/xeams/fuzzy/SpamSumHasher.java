package com.velronia.xeams.fuzzy;

import com.velronia.commons.util.logging.LoggingFW;

import info.debatty.java.stringsimilarity.Levenshtein;

import unnamed.StringDecoder;

/**
 * Java implementation of the SpamSum fuzzy hash algorithm. Creates context
 * sensitive chunk hashes using a rolling hash function and uses FNV-like
 * multiplication for digest generation.
 */
public class SpamSumHasher {

    private static final char[] BASE64_ALPHABET
            = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    private long rollingSum;
    private static final int MIN_BLOCK_SIZE = 3;
    private static final int MAX_COMPARE_LENGTH = 64;
    private static final int SIGNATURE_LENGTH = 64;
    private static final long MODULUS = 4294967296L;
    private long position;
    private static final int WINDOW_SIZE = 7;
    private long window[];
    private static final String LOG_CATEGORY = "SpamSum";
    private long weightedSum;
    private static final long FNV_OFFSET = 0x28021967L;
    private long xorState;
    private static final long FNV_PRIME = 16777619L;

    /**
     * Calculates a score between two signature parts using Levenshtein distance
     * and block size Returns value between 0 (no match) and 100 (identical)
     */
    private int scoreParts(String part1, String part2, int blockSize) {
        // If either string is too long there is no match
        int len1 = part1.length();
        int len2 = part2.length();
        if (len1 > MAX_COMPARE_LENGTH || len2 > MAX_COMPARE_LENGTH) {
            return 0;
        }
        // Compute Levenshtein distance
        Levenshtein lev = new Levenshtein();
        int raw_score = (int) lev.distance(part1, part2);
        // Scale the distance to range 0-64
        int scaled = (raw_score * SIGNATURE_LENGTH) / (len1 + len2);
        // Scale to range 0-100 (as percentage)
        scaled = (scaled * 100) / SIGNATURE_LENGTH;
        // If scaled distance is 100+, there is no match
        if (scaled >= 100) {
            return 0;
        }
        // Otherwise return 100-distance as score
        int result = 100 - scaled;
        // Adjust score based on string length
        int scorecap = blockSize / MIN_BLOCK_SIZE * Math.min(len1, len2);
        if (result > scorecap) {
            result = scorecap;
        }
        return result;
    }

    public final FuzzyHash hash(String contents) {
        return hashWithBlockSize(contents, 0);
    }

    public static void main(String[] args) {

        String str1 = StringDecoder.decode("");
        String str2 = StringDecoder.decode("");
        SpamSumHasher sumHasher = new SpamSumHasher();
        System.out.println(sumHasher.hash(str1));
        System.out.println(sumHasher.hash(str2));
    }

    /**
     * Compare two fuzzy hashes Returns value between 0 (no match) and 100
     * (identical)
     */
    public final int compareSignatures(String first, String second) {
        String[] firstParts, secondParts;
        if (LoggingFW.isDebugEnabled(LOG_CATEGORY)) {
            LoggingFW.log(10000, LOG_CATEGORY, new StringBuilder(StringDecoder.decode(
                    "")).append(first).append(StringDecoder.decode("")).append(second).append(StringDecoder.decode("")).toString());
        }

        firstParts = first.split("", 2);

        secondParts = second.split("", 2);
        if (firstParts.length != 2 || secondParts.length != 2) {
            return 0;
        }
        // we must have at least a block size match to start working
        int block1 = Integer.parseInt(firstParts[0]);
        int block2 = Integer.parseInt(secondParts[0]);

        if (block1 != block2 && block1 != 2 * block2 && block2 != 2 * block1) {
            return 0;
        }

        firstParts[1] = eliminateRuns(firstParts[1]);
        secondParts[1] = eliminateRuns(secondParts[1]);
        String longer1 = firstParts[1];
        String longer2 = secondParts[1];
        String shorter1 = new StringBuilder("").append(firstParts[1].split("")[1]).toString();
        String shorter2 = new StringBuilder("").append(secondParts[1].split("")[1]).toString();

        // If block sizes match, use the better of chunk vs shorter chunk comparison
        if (block1 == block2) {
            return Math.max(scoreParts(longer1, longer2, block1), scoreParts(shorter1, shorter2, block1));
        } // Longer part1 chunk must match shorter part2 chunk if block1 is double
        else if (block1 == 2 * block2) {
            return scoreParts(longer1, shorter2, block1);
        } else {
            // Shorter part1 chunk must match longer part2 chunk if block2 is double
            return scoreParts(shorter1, longer2, block2);
        }
    }

    /**
     * Eliminates all occurrences of 4 or more characters in a row from a string
     * Leaves only a max of 3 in a row
     */
    private String eliminateRuns(String signature) {
        int i = 3;
        int j = 3;
        char[] output = signature.toCharArray();
        char[] data = signature.toCharArray();
        for (int len = data.length; i < len; i++) {
            if (!(data[i] == data[i - 1] && data[i] == data[i - 2] && data[i] == data[i - 3])) {
                output[j++] = data[i];
            }
        }
        return new String(output, 0, Math.min(j, data.length));
    }

    /**
     * Compute fuzzy hash from string input
     */
    public final FuzzyHash hashWithBlockSize(String contents, int blockSize) {
        // Current signature index plus two hash values
        int blockSz = 0;
        int signatureIndex1 = 0;
        int signatureIndex2 = 0;
        long digest1 = FNV_OFFSET;
        long digest2 = FNV_OFFSET;
        long rollCheck = 0;
        char[] signature1;
        char[] signature2;

        byte[] byteArr = contents.getBytes();
        int len = byteArr.length;
        // Automatically set blocksize if none was set by caller
        if (blockSize == 0) {
            blockSz = MIN_BLOCK_SIZE;
            while (blockSz * SIGNATURE_LENGTH < len) {
                blockSz *= 2;
            }
        } else {
            blockSz = blockSize;
        }
        while (true) {
            signature1 = new char[SIGNATURE_LENGTH];
            signature2 = new char[SIGNATURE_LENGTH];
            signatureIndex1 = 0;
            signatureIndex2 = 0;
            digest1 = FNV_OFFSET;
            digest2 = FNV_OFFSET;
            rollCheck = reset();
            int i = 0;
            int chr = 0;
            while (i < len) {
                chr = (byteArr[i] + 256) % 256;
                rollCheck = roll(chr);
                digest1 = fnvMix(chr, digest1);
                digest2 = fnvMix(chr, digest2);

                if (rollCheck % blockSz == blockSz - 1) {
                    // If we've filled the signature leave the last spot to be digested                	
                    signature1[signatureIndex1] = BASE64_ALPHABET[(int) (digest1 % 64)];
                    if (signatureIndex1 < (SIGNATURE_LENGTH - 1)) {
                        signatureIndex1++;
                        digest1 = FNV_OFFSET;
                    }
                }
                if (rollCheck % (blockSz * 2) == blockSz * 2 - 1) {
                    // If we've filled the signature leave the last spot to be digested
                    signature2[signatureIndex2] = BASE64_ALPHABET[(int) (digest2 % 64)];
                    if (signatureIndex2 < ((SIGNATURE_LENGTH / 2) - 1)) {
                        signatureIndex2++;
                        digest2 = FNV_OFFSET;
                    }
                }
                i++;
            }
            // Finish calculating the digests
            if (rollCheck != 0) {
                signature1[signatureIndex1] = BASE64_ALPHABET[(int) (digest1 % 64)];
                signature2[signatureIndex2] = BASE64_ALPHABET[(int) (digest2 % 64)];
            }
            // make sure our blocksize was not too small
            if (blockSize == 0 && blockSz > MIN_BLOCK_SIZE) {
                if (signatureIndex1 < SIGNATURE_LENGTH / 2) {
                    blockSz /= 2;
                    continue;
                }
            }
            break;
        }
        return new FuzzyHash(String.valueOf(signature1).trim(), String.valueOf(signature2).trim(), blockSz);
    }

    private long reset() {
        window = new long[WINDOW_SIZE];
        rollingSum = 0;
        weightedSum = 0;
        xorState = 0;
        position = 0;
        return rollingSum + weightedSum + xorState;
    }

    public final int compareHashes(FuzzyHash hash1, FuzzyHash hash2) {
        return compareSignatures(hash1.toString(), hash2.toString());
    }

    /**
     * Produce value from previous window
     */
    private long roll(long chr) {
        weightedSum -= rollingSum;
        weightedSum = (weightedSum + WINDOW_SIZE * chr) % MODULUS;
        rollingSum = (rollingSum + chr) % MODULUS;
        rollingSum -= window[(int) (position % WINDOW_SIZE)];
        window[(int) (position % WINDOW_SIZE)] = chr;
        position++;
        xorState = (xorState << 5 & ~31L) % MODULUS;
        xorState = (xorState ^ chr) % MODULUS;
        return (rollingSum + weightedSum + xorState) % MODULUS;
    }

    /**
     * Takes character and current digest, returns new digest value
     */
    private static long fnvMix(long chr, long digest) {
        digest = digest * FNV_PRIME % MODULUS;
        digest = (digest ^ chr) % MODULUS;
        return digest;
    }
}
