package com.velronia.sradef.util;

import com.velronia.commons.util.FormatUtil;

import java.text.DateFormat;
import java.util.Date;

/**
 * Utility class to be used from Java Server Pages
 *
 */
public class ForJsp {
    
    public static String formatDate(long time){
        try{
            DateFormat df = DateFormat.getDateInstance(java.text.DateFormat.FULL);
            Date date = new Date(time);
            return df.format(date);
        }catch(Exception e){e.printStackTrace(); return "";}
    }

    /**
     * Take a string and return it as an array of strings, broken into lines.
     */
    public static String[] breakLines(String multiLinedString){
        return FormatUtil.breakLines(multiLinedString);
    }

    public static String formatDatetime(long dateTimeInMills){
        return FormatUtil.formatDatetime(dateTimeInMills);
    }
    
    public static String formatFileSize(long fileSize){
        return FormatUtil.formatFileSize(fileSize);
    }
    
    public static String breakLines(String text, String delimiter, String alignment){
        return FormatUtil.breakLines(text, delimiter, alignment);
    }

}
