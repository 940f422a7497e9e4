/*
 * Archives the files of a folder into one zip per year and month, then deletes the files that went
 * into each zip. removeFiles lists the folder through a name filter and passes the files to
 * groupByKey. groupByKey uses parseEntry to read a year and month from each file name and merges
 * files that share a key into one MonthlyFileGroup. Each group outside the current month is zipped
 * with a filter matching only its own files, and the files ZipUtil reports back are deleted and
 * counted.
 */
package com.velronia.commons.cleanup;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AcceptFilter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

public class FileCleaner {

 /**
  * Purges the folder named by a built-in string and prints the count, which is -1 when that folder
  * does not exist.
  */
 public static void main(String[] args) {
  int count = new FileCleaner().purgeFolder( new File( unnamed.StringDecoder.decode("")));
  System.out.println( unnamed.StringDecoder.decode("") + count);
 }

 /**
  * Builds an AcceptFilter with a single include pattern, so only matching names reach grouping,
  * and returns removeFiles' count unchanged.
  */
 public int purgeFolder( File folder) {
  AcceptFilter filter = new AcceptFilter();
  filter.addInclude( unnamed.StringDecoder.decode(""));
  return removeFiles( folder, filter);
 }

 /**
  * Returns -1 for a missing folder; otherwise returns the number of files handed back by
  * zipDirectory across all archived groups.
  */
 public int removeFiles( File folder, FilenameFilter filter) {
  if ( folder.exists() == false) {
   return -1;
  }
  int counter = 0;
  Collection<MonthlyFileGroup> lookup = groupByKey( folder.listFiles( filter));
  for (MonthlyFileGroup monthlyFileGroup : lookup) {
   if ( monthlyFileGroup.isCurrentMonth()) {
    // Skipping current month
    continue;
   }
   // The zip name comes from buildName(null), e.g. year 2023, month 3 gives "202303" plus a
   // suffix. If that file exists, the name built with an extension string is tried instead; if
   // that also exists, only a higher-level log is written and zipping goes ahead with the second
   // name.
   File zipFile = new File( folder, monthlyFileGroup.buildName( null));
   if ( zipFile.exists()) {
    LoggingFW.log( 20000, this, unnamed.StringDecoder.decode("") + monthlyFileGroup.getYear() + "" + monthlyFileGroup.getMonth() + unnamed.StringDecoder.decode("") + zipFile
      + unnamed.StringDecoder.decode(""));
    zipFile = new File( folder, monthlyFileGroup.buildName( ""));
    if ( zipFile.exists()) {
     LoggingFW.log( 40000, this, unnamed.StringDecoder.decode("") + monthlyFileGroup.getYear() + "" + monthlyFileGroup.getMonth() + unnamed.StringDecoder.decode("") + zipFile
       + unnamed.StringDecoder.decode(""));
    }
   }
   // zipDirectory fills removed with the files it put into the archive. The deletion loop runs
   // only after zipDirectory returns normally, so a failure leaves that group's files in place.
   List<File> removed = new ArrayList<>();
   try {
    com.velronia.commons.util.ZipUtil.zipDirectory( folder.getAbsolutePath(), zipFile.getAbsolutePath(), monthlyFileGroup.createNameFilter(), removed);
    for (File file : removed) {
     counter++;
     file.delete();
    }
   } catch (VelroniaException se) {
    LoggingFW.log( 40000, this, unnamed.StringDecoder.decode("") + se.getMessage());
   } catch (IOException e) {
    LoggingFW.log( 40000, this, unnamed.StringDecoder.decode("") + e.getMessage());
   } catch (InvalidInputException e) {
    LoggingFW.log( 40000, this, unnamed.StringDecoder.decode("") + e.getMessage());
   }
  }

  return counter;
 }

 /**
  * Reads the year from characters 0–3 and the month from 4–5, e.g. "20230415.log" gives year 2023,
  * month 4. Shorter names or non-digits raise runtime exceptions, not InvalidInputException. Files
  * are not attached here; groupByKey adds them.
  */
 protected MonthlyFileGroup parseEntry( File file) throws InvalidInputException {
  MonthlyFileGroup response = new MonthlyFileGroup();
  String name = file.getName();

  int year = Integer.parseInt( name.substring( 0, 4));
  int month = Integer.parseInt( name.substring( 4, 6));
  response.setMonth( month);
  response.setYear( year);

  return response;
 }

 /**
  * The first group parsed for a key becomes the shared entry, and later files with the same key
  * are added to it. Values come back in Hashtable order, so archives are not processed by date.
  */
 protected Collection<MonthlyFileGroup> groupByKey( File[] files) {
  Hashtable<String, MonthlyFileGroup> lookup = new Hashtable<String, MonthlyFileGroup>();
  for (File file : files) {
   try {
    MonthlyFileGroup monthlyFileGroup = parseEntry( file);
    MonthlyFileGroup entry = lookup.get( monthlyFileGroup.getKey());
    if ( entry == null) {
     entry = monthlyFileGroup;
     lookup.put( entry.getKey(), entry);
    }
    entry.addFile( file);
   } catch (InvalidInputException e) {
    LoggingFW.log( 40000, this, unnamed.StringDecoder.decode("") + file);
   }
  }
  return lookup.values();
 }

}
