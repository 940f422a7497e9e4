/*
 * Immutable value that holds a block size and two signature strings, and can only be built from
 * inside this package. Equality and hashing both use all three fields, so equal hashes always
 * share a hash code. toString joins the fields with colons.
 */
package com.velronia.xeams.fuzzy;

public class FuzzyHash {

    private final int blockSize;
    private final String altSignature;
    private final String signature;

    /**
     * The block size is stored as an int and widened to long here.
     */
    public final long getBlockSize() {
        return blockSize;
    }

    public final String getSignature() {
        return signature;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FuzzyHash other = (FuzzyHash) obj;
        if (this.blockSize != other.blockSize) {
            return false;
        }
        // Two null signatures count as equal; a null signature never equals a non-null one.
        if ((this.signature == null) ? (other.signature != null) : !this.signature.equals(other.signature)) {
            return false;
        }
        if ((this.altSignature == null) ? (other.altSignature != null) : !this.altSignature.equals(other.altSignature)) {
            return false;
        }
        return true;
    }

    public final String getAltSignature() {
        return altSignature;
    }

    @Override
    public final int hashCode() {
        int hash = 5;
        // Same 83-multiplier chain over all three fields; for example, block size 3 with both
        // signatures null gives 83*5+3=418, then 34694, then 2879602.
        hash = 83 * hash + this.blockSize;
        hash = 83 * hash + (this.signature != null ? this.signature.hashCode() : 0);
        hash = 83 * hash + (this.altSignature != null ? this.altSignature.hashCode() : 0);
        return hash;
    }

    /**
     * Package-private, so instances come from hashing code in this package rather than from
     * callers.
     */
    FuzzyHash(String sig, String alt, int bSize) {
        signature = sig;
        altSignature = alt;
        blockSize = bSize;
    }

    @Override
    public final String toString() {
        // Produces "blockSize:signature:altSignature", for example "6:abc:de"; a null signature is
        // appended as the text "null".
        return new StringBuilder("").append(blockSize).append(":").append(signature).append(":")
                .append(altSignature).toString();
    }
}
