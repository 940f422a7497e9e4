/*
 * Maps a month index to its name, full or cut to three characters, from a fixed table.
 */
package com.velronia.xeams.bean;

import unnamed.StringDecoder;

/**
 * Contains common stuff that are useful for standards reports.
 */
public class ReportCommons {
    final static String[] monthNames = new String[] { StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
            StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("") };

    /**
     * month indexes the 12-entry table directly, so values outside 0 to 11 throw
     * ArrayIndexOutOfBoundsException.
     */
    public static String getMonthName(int month, boolean full) {
        if (full) {
            return monthNames[month];
        } else {
            return monthNames[month].substring(0, 3);
        }
    }
}
