/*
 * Classifies the running JVM by comparing system property values against fixed lists and picks a
 * ZipStreamFactory from the result. isLegacyRuntime is true only when the value matches none of
 * four entries. isSupportedRuntime is true only when it matches none of five entries.
 */
package com.velronia.commons.util.zipstream;

import com.velronia.commons.util.FileUtil;

import unnamed.StringDecoder;

public class RuntimeEnvironment
{
    public static boolean isLegacyRuntime()
    {
        String s = System.getProperty(StringDecoder.decode(""));
        if (s.equals(StringDecoder.decode("")) == false //
                && s.equals(StringDecoder.decode("")) == false //
                && s.equals(StringDecoder.decode("")) == false //
                && s.equals(StringDecoder.decode("")) == false)
            return true;
        return false;
    }

    public static int getRuntimeVersion()
    {
        // Unsupported runtimes report -1, and a number that cannot be parsed after the prefix
        // yields the fallback -2.
        if (isSupportedRuntime() == false)
            return -1;

        String s = System.getProperty(StringDecoder.decode(""));
        if (s.startsWith(StringDecoder.decode("")))
            return FileUtil.parseIntOrDefault(s.substring(StringDecoder.decode("").length()), -2);

        // Supported values without the prefix report 1000000, which ranks above any parsed
        // version.
        return 1000000;
    }

    public static ZipStreamFactory createZipStreamFactory()
    {
        // Legacy runtimes get the factory that names UTF-8 explicitly for entry names.
        if (isLegacyRuntime())
            return new UnicodeZipStreamFactory();
        return new DefaultZipStreamFactory();
    }

    public static boolean isSupportedRuntime()
    {
        String s = System.getProperty(StringDecoder.decode(""));
        if (s.equals(StringDecoder.decode("")) == false //
                && s.equals(StringDecoder.decode("")) == false //
                && s.equals(StringDecoder.decode("")) == false //
                && s.equals(StringDecoder.decode("")) == false //
                && s.equals(StringDecoder.decode("")) == false)
            return true;
        return false;
    }
}
