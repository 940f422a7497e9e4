/*
 * Collects the files of one year and month and derives three things from them: the archive name, a
 * name filter matching exactly these files, and whether the group falls in the current calendar
 * month.
 */
package com.velronia.commons.cleanup;

import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MonthlyFileGroup {

 /**
  * Filled through addFile; getFiles returns this same list, not a copy.
  */
 private List<File> files = new ArrayList<File>();
 private int month;
 private int year;

 public List<File> getFiles() {
  return files;
 }

 public void setYear(int year) {
  this.year = year;
 }
 public void setMonth(int month) {
  this.month = month;
 }
 public void addFile( File file) {
  files.add( file);
 }
 /**
  * The month is not padded, e.g. 2023 and 4 give "20234". The key only groups entries; file names
  * use buildName.
  */
 public String getKey() {
  return year + "" + month;
 }
 
 
 public int getYear() {
  return year;
 }
 public int getMonth() {
  return month;
 }
 
 /**
  * Pads the month to two digits. A null or empty extension gives year + month + suffix; any other
  * extension is inserted before the suffix.
  */
 public String buildName( String extension) {
  if ( extension == null || extension.isEmpty()) {
   return year + "" + FileUtil.padNumber( month, 2) + unnamed.StringDecoder.decode("");
  } else {
   return year + "" + FileUtil.padNumber( month, 2) + "" + extension + unnamed.StringDecoder.decode("");
  }
 }
 
 
 
 public void printSummary() {
  System.out.println( year + unnamed.StringDecoder.decode("") + month + unnamed.StringDecoder.decode("") + files.size() + unnamed.StringDecoder.decode("") + buildName( null) + unnamed.StringDecoder.decode("")
    + isCurrentMonth( ));
 }
 
 
 /**
  * Copies the file names into a set at call time, so files added afterwards are not matched. The
  * dir argument is ignored; only the bare name counts.
  */
 public FilenameFilter createNameFilter() {
  final Set<String> names = new HashSet<>();
  files.forEach((file) -> {
   names.add(file.getName());
  });
  return new FilenameFilter() {
    @Override
    public boolean accept(File dir, String name) {
     return names.contains(name);
    }
   };
 }
 
 /**
  * Calendar.MONTH is zero-based, so 1 is added to compare against the 1–12 month parsed from
  * names. The default time zone decides the current month.
  */
 public boolean isCurrentMonth() {
  Calendar cal = GregorianCalendar.getInstance();
  cal.setTimeInMillis( System.currentTimeMillis());
  int currYear = cal.get( Calendar.YEAR);
  int currMonth = cal.get( Calendar.MONTH) + 1;
  if ( year == currYear && month == currMonth) {
   return true;
  } else {
   return false;
  }
 }
 
}
