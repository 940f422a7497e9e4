package com.velronia.commons.util.zipstream;

import com.velronia.commons.util.TGlob;
import unnamed.StringDecoder;

/**
 * Contains static methods which choose behavior based on system properties.
 */
public class PlatformUtil {

    /**
     * Returns true if the checked system property matches none of the known
     * values.
     *
     * @return true if the property matches none of the known values
     */
    public static boolean isAlternatePlatform() {
        String osName = System.getProperty(StringDecoder.decode(""));
        if (    osName.equals(StringDecoder.decode(""))
                || osName.equals(StringDecoder.decode(""))
                || osName.equals(StringDecoder.decode(""))
                || osName.equals(StringDecoder.decode("")))
            return false;
        // otherwise
        return true;
    }

    /**
     * Returns the size limit (byte count) for zip streams. -1 means the limit
     * is disabled. Returns 1000000 if the limit is enabled but the configured
     * value lacks the expected prefix.
     *
     * @return size limit (byte count) for zip streams, -1 if disabled
     */
    public static int getConfiguredLimit() {
        if (!isLimitEnabled())
            return -1;

        /*
         * Read the limit from the system property
         */
        String config = System.getProperty(StringDecoder.decode(""));
        if (config.startsWith(StringDecoder.decode("")))
            return TGlob.strToInt(config.substring(StringDecoder.decode("").length()), -2);

        // Return the default
        return 1000000;
    }

    /**
     * Returns true if the size limit is enabled, that is when the checked
     * system property matches none of the known values.
     *
     * @return true if the size limit is enabled, false otherwise
     */
    public static boolean isLimitEnabled() {
        String osName = System.getProperty(StringDecoder.decode(""));
        if (    osName.equals(StringDecoder.decode(""))
                || osName.equals(StringDecoder.decode(""))
                || osName.equals(StringDecoder.decode(""))
                || osName.equals(StringDecoder.decode(""))
                || osName.equals(StringDecoder.decode("")))
            return false;
        // otherwise
        return true;
    }

    /**
     * Creates and returns an instance of {@link ZipStreamFactory}.
     *
     * @return an instance of {@link ZipStreamFactory}
     */
    public static ZipStreamFactory createStreamFactory() {
        if (isAlternatePlatform()) {
            return new Utf8ZipStreamFactory();
        }
        return new DefaultZipStreamFactory();
    }

}
