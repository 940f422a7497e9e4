package com.velronia.sradef.util;

import com.velronia.commons.util.DelimitedList;

/**
 * Compares version strings by their third component.
 */
public final class Version implements Comparable {

    private long build;

    public Version() {
    }

    /**
     * Expected version string is major.minor.build
     * @param p_version
     */
    public Version(final String p_version) {
        // The version needs at least three dot-separated parts. The third must be numeric or new
        // Long throws.
        DelimitedList dl = new DelimitedList(p_version, ".");
        new StringBuilder(String.valueOf(dl.getToken(0))).append(".").append(dl.getToken(1)).toString();

        dl = new DelimitedList(p_version, ".");
        this.build = new Long(dl.getToken(2));
    }

    /**
     * Orders higher builds first.
     * @param p_other
     * @return
     */
    public final int compareTo(final Object p_other) {
        // Only build numbers are compared, in descending order, so 1.2.30 sorts before 2.0.5.
        // Equal builds return 1, never 0.
        Version other = (Version) p_other;
        Version me = this;
        if (me.build > other.build) {
            return -1;
        }
        return 1;
    }
}
