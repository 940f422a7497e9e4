package com.velronia.xeams.util.fingerprint;

import static unnamed.StringDecoder.decode;

/**
 * Builds a similarity fingerprint for a string: the text is split by a separator,
 * two seeded random extracts are taken and hashed (or the whole text when the
 * extracts are short), and the digest is encoded with {@link Base64Codec}.
 */

public class SimilarityHasher {
    private int seed; private String separator;

    /**
     * Accepts "seed-separator"; the seed defaults to 7542 when it is missing or invalid.
     */
    public SimilarityHasher(String fingerPrint) {
        int i = fingerPrint.indexOf('-');
        int sep = 7542;
        String separator0;
        if (i != -1) {
            String fingerPrint2 = fingerPrint.substring(0, i);
            
            try {
                sep = Integer.parseInt(fingerPrint2);
            } catch (NumberFormatException e) {
                sep = 7542;
            }
            separator0 = fingerPrint.substring(i + 1);
        } else {
            separator0 = decode("");
        }

        this.seed = sep;
        this.separator = decodeSeparator(separator0);
        rng = new LcgRandom(seed);
    }

    // --- RNG state ---
    private LcgRandom rng = null;
    /** Uses the default signature. */
    public SimilarityHasher() {
        this(decode(""));
    }

    public SimilarityHasher(int seed, String sep0) {
        this.seed = seed;
        this.separator = decodeSeparator(sep0);
        rng = new LcgRandom(seed);
    }

    public String fingerprint(String text) {
        return encodeUrlSafe(buildFingerprint(text));
    }

    private String buildFingerprint(String text) {
        // Seed RNG deterministically for reproducibility
        rng.seed(seed);
        // Split by separator; result can include empty pieces
        String[] splits = text.split(separator);
        final int n = splits.length;
        // Choose 6 random cut positions across [0..100) and map them to token indices
        final double span = 100.0 / 6.0;
        final double[] cuts = new double[6];
        for (int i = 0; i < cuts.length; i++) {
            double e = rng.nextScaled(span);   // [0..span)
            cuts[i] = e + i * span;            // one cut per "lane"
        }
        // Map percentage positions into concrete piece indices
        final int[] pieceCuts = new int[cuts.length];
        for (int i = 0; i < cuts.length; i++) {
            double cut = cuts[i];
            int i0 = (int) Math.floor(cut * n / 100.0);
            pieceCuts[i] = i0;
        }
        // Two pairs of percentage cuts, one in each half of [0..100)
        double[] subCut0 = new double[] { rng.nextScaled(50), 50 + rng.nextScaled(50) };
        double[] subCut1 = new double[] { rng.nextScaled(50), 50 + rng.nextScaled(50) };

        // Count total string length between the 2nd and 3rd cuts
        int countChars = 0;
        for (int i = pieceCuts[1]; i <= pieceCuts[2]; i++) {
            countChars += splits[i].length();
        }
        // Also count total string length between the 4th and 5th cuts
        int countChars1 = 0;
        for (int i = pieceCuts[3]; i <= pieceCuts[4]; i++) {
            countChars1 += splits[i].length();
        }

        // Convert relative (0..100) positions to absolute character offsets
        int[] subCutArray0 = new int[subCut0.length];
        for (int i = 0; i < subCut0.length; i++) {
            double cut = subCut0[i];
            int j = (int) Math.floor(cut * countChars / 100.0);
            subCutArray0[i] = j;
        }
        int[] subCutArray1 = new int[subCut1.length];
        for (int i = 0; i < subCut1.length; i++) {
            double cut = subCut1[i];
            int j = (int) Math.floor(cut * countChars1 / 100.0);
            subCutArray1[i] = j;
        }

        // Extract two sub-strings (from 2->3 cuts and from 4->5 cuts)
        int startIndex = 0;
        int start0 = 0;
        int endIndex = 0;
        int end0 = 0;
        int endOffset = 0;
        String subString0 = extractWindow(splits, pieceCuts[1], pieceCuts[2], subCutArray0[0], subCutArray0[1]);
        String subString1 = extractWindow(splits, pieceCuts[3], pieceCuts[4], subCutArray1[0], subCutArray1[1]);

        // Hash the two extracts when they are long enough, otherwise the whole text
        String s4 = subString0 + subString1;
        boolean shouldHashs4 = (s4.length() > 128);
        if ("".equals(subString0.trim())) subString0 = ""; // blank extract
        if ("".equals(subString1.trim())) subString1 = ""; // blank extract

        HashDigest spareDigest = null;
        HashDigest digest = new HashDigest();
        digest.reset();

        if (shouldHashs4) {
            digest.updateString(subString0 + subString1);
            return digest.digestHex();
        } else {
            digest.updateString(text);
            return digest.digestHex();
        }

    }

    /**
     * Extracts a substring that spans the tokens from index i0 to i1, starting at
     * character offset start and ending at character offset end, both counted over
     * the non-empty tokens of that range.
     */
    private static String extractWindow(final String[] lines, final int i0, final int i1,
                                        final int start, final int end) {
        int counter = 0;
        int start0 = 0;
        int startIndex = 0;
        int end0 = 0;
        int j = 0;

        for (int i = i0; i <= i1; ++i) {
            // Skip tokens that are out of range, null or empty; they add no length
            if (i >= lines.length || lines[i] == null || "".equals(lines[i])) {
                continue;
            }
            // Accumulate length for counting mode
            counter += lines[i].length();
            if (counter > start && start0 == 0) { // The start point is reached
                start0 = lines[i].length() - (counter - start);
                startIndex = i;
            }
            if (counter > end) {
                j = lines[i].length() - (counter - end);
                end0 = i;
            }
            if (j != 0) {
                break;
            }
        }

        // Replace negative indices for character cuts in the first/last tokens
        if (start0 < 0)
            start0 = 0;
        if (j < 0)
            j = 0;

        if (startIndex == end0) {
            // Window within a single token [start0..j]
            if (!lines[startIndex].equals("")) {
                String singleToken = lines[startIndex].substring(start0, j + 1);
                return singleToken;
            }
            String emptyToken = "";
            return emptyToken;
        }
        // Window spans multiple tokens: head(first) + middle(full) + tail(last)
        String out0 = "";
        String firstPart = lines[startIndex].substring(start0);
        out0 += firstPart;
        for (int i = startIndex + 1; i <= end0 - 1; ++i)
            out0 += lines[i];
        String lastPart = lines[end0].substring(0, j);
        out0 += lastPart;
        return out0;
    }

    /**
     * Returns a URL-safe Base64 representation of the hex digest string:
     * - Each character of the hex string is converted to an int
     * - Then encoded with a custom Base64 that is URL-safe
     */
    private String encodeUrlSafe(String message) {
        if (message == null)
            return null;
        // message is assumed to be a HEX string (0-9A-F), which we map to ints below.
        String base64Message = Base64Codec.encode(message);
        return base64Message;
    }

    /**
     * Splits the value into tokens and converts each numeric token into the character
     * with that code. Non-numeric tokens map to 0x00.
     */
    private static String decodeSeparator(String fallbackValue) {
        if (fallbackValue == null) return null;
        String[] tokens = fallbackValue.split("");
        char[] convertedChars = new char[tokens.length];
        for (int j = 0; j < tokens.length; ++j) {
            String token = tokens[j];
            try {
                int code = Integer.parseInt(token);
                convertedChars[j] = (char) (code & 0xFF);
            } catch (NumberFormatException e) {
                convertedChars[j] = 0x00;
            }
        }
        return new String(convertedChars);
    }

}
