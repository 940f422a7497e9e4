package com.velronia.commons.util.db;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

/**
 * 
 * 
 * Basic class to fetch data from the database. Consider this class already
 * overloaded. Key various abstract methods and use what you need
 * 
 */
public abstract class GenericQueryCollection {

   /**
    * Zero-based index into tuples. next and prev keep it within 0..size-1; gotoRecord(n) sets it
    * to n-1.
    */
   protected int curIndex;

   protected Connection dbConn;

   /**
    * Filled by the subclass's fetchAll. While it is null, first, last, next, prev, getCount and
    * getData throw a plain Exception.
    */
   protected Vector tuples;

   protected final boolean isCursorStatic = true;

   public GenericQueryCollection(Connection dbc) {
      dbConn = dbc;
   }

   public GenericQueryCollection() {
      dbConn = null;
   }

   /**
    * Fetch all records from your database
    * 
    * @return Number of records returned
    * @throws Exception
    */
   public abstract int fetchAll() throws Exception;

   /**
    * Fetch all records from your database based on the filter
    * 
    * @return Number of records returned
    * @throws Exception
    */
   public abstract int fetchAll(String criteria) throws Exception;

   /**
    * Go to the first record in the collection
    */
   public void first() throws Exception {

      if (tuples == null) {
         throw (new Exception("tuples object is null"));
      }
      curIndex = 0;
   }

   /**
    * @return Total count of records
    * @throws Exception
    */
   public int getCount() throws Exception {

      if (tuples == null) {
         throw (new Exception("tuples object is null"));
      }
      return tuples.size();
   }

   /**
    * Get your query object from the collection
    * 
    * @return The Query Object
    */
   public GenericQuery getData() throws SQLException, Exception {

      if (tuples == null) {
         throw (new Exception("tuples object is null"));
      }
      // elementAt throws ArrayIndexOutOfBoundsException if curIndex is outside the vector, for
      // example on an empty collection.
      GenericQuery tableObj = (GenericQuery) tuples.elementAt(curIndex);
      return tableObj;

   }

   /**
    * Moves to the given record number, counted from 1
    * 
    * @return False if the record number is past the end of the collection
    */
   public boolean gotoRecord(int recNum) {

      // Record numbers count from 1: gotoRecord(1) selects index 0 and gotoRecord(size) the last
      // element.
      if (recNum <= tuples.size()) {
         curIndex = recNum - 1;
         return true;
      }

      return false;

   }

   /**
    * Go to the last record in the collection
    * 
    * @throws Exception
    */
   public void last() throws Exception {

      if (tuples == null) {
         throw (new Exception("tuples object is null"));
      }
      // On an empty collection this sets -1, so a following getData throws.
      curIndex = tuples.size() - 1;
   }

   /**
    * Go to next record
    * 
    * @return False if reached at the end of the collection
    * @throws Exception
    */
   public boolean next() throws Exception {

      if (tuples == null) {
         throw (new Exception("tuples object is null"));
      }
      // At the last record it returns false without moving, so a repeated next keeps showing the
      // same row.
      if (curIndex < tuples.size() - 1) {
         curIndex++;
         return true;
      }

      return false;
   }

   /**
    * Go to previous record
    * 
    * @return False if reached at the beginning of the collection
    * @throws Exception
    */
   public boolean prev() throws Exception {

      if (tuples == null) {
         throw (new Exception("tuples object is null"));
      }
      // At index 0 it returns false and the position does not change.
      if (curIndex > 0) {
         curIndex--;
         return true;
      }
      return false;
   }

   public void setDbConn(Connection dbConn) {
      this.dbConn = dbConn;
   }

   public static void main(String[] argv) {

      String childClassName = prompt("Enter class name with package to load:", "TopicCategoryCollection");
      try {
         // The named class needs a public no-argument constructor; dbConn is set afterwards
         // through setDbConn.
         GenericQueryCollection gqc = (GenericQueryCollection) Class.forName(childClassName).newInstance();
         // Loading the driver class lets it register itself with DriverManager before
         // getConnection runs.
         Class.forName(prompt("JDBC Class: ", "sun.jdbc.odbc.JdbcOdbcDriver"));
         Connection dbConn = DriverManager.getConnection(prompt("JDBC URL: ", "jdbc:odbc:CustomersToshiba"), prompt("User Name: ", "dbuser"), prompt("Password: ", "password"));
         gqc.setDbConn(dbConn);
         // The main menu is shown only once; main ignores its return value.
         gqc.menu();
      } catch (ClassNotFoundException e) {
         System.err.println(e.getMessage());
      } catch (IllegalAccessException iae) {
         System.err.println(iae.getMessage());
      } catch (InstantiationException ie) {
         System.err.println("InstantiationException occurred: " + ie.getMessage());
      } catch (SQLException se) {
         System.err.println("SQLException occurred: " + se.getMessage());
      }
   }

   /**
    * Displays the main menu interface
    */

   private boolean menu() {

      System.out.println("\n");
      System.out.println("Please choose an option:");
      System.out.println("");
      System.out.println("1 -  Fetch ALL records from the table");
      System.out.println("x -  Exit");

      String answer = prompt("Your answer: ", "x");
      if (answer.equalsIgnoreCase("x"))
         return false;
      if (answer.equalsIgnoreCase("1")) { // select
         try {
            int count = fetchAll();
            System.out.println("The query returned " + count + " record(s)");
            // Keeps browsing until menu4Collection returns false, which happens on "x" or on an
            // empty answer, since the default is "x".
            while (menu4Collection())
               ;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      return true;
   }
   /**
    * Displays the menu for browsing the fetched records
    * @throws SQLException
    */

   private boolean menu4Collection() throws SQLException, Exception {

      System.out.println("\n");
      System.out.println("Please choose an option:");
      System.out.println("");
      System.out.println("1 -  Show Next Record");
      System.out.println("2 -  Show Previous Record");
      System.out.println("3 -  Show First Record");
      System.out.println("4 -  Show Last Record");
      System.out.println("5 -  Show Record Count");
      System.out.println("x -  Exit");

      String answer = prompt("Your answer: ", "x");
      if (answer.equalsIgnoreCase("x"))
         return false;
      if (answer.equalsIgnoreCase("1")) {
         // When there is no further record, the current one is not printed again.
         if (!next()) {
            System.out.println("No more records");
            return true;
         }
      } else if (answer.equalsIgnoreCase("2")) {
         if (!prev()) {
            System.out.println("No more records");
            return true;
         }
      } else if (answer.equalsIgnoreCase("3")) {
         first();
      } else if (answer.equalsIgnoreCase("4")) {
         last();
      } else if (answer.equalsIgnoreCase("5")) {
         System.out.println("Total record count: " + getCount());
         return true;
      }

      // Any answer not listed above ends up here and reprints the current record.
      getData().print();

      return true;
   }


   /**
    * Displays the prompt on the terminal, reads a line input and returns it
    * 
    * @param s
    *            Message to display on the screen
    * @param def
    *            Value returned when the input line is empty
    * @return the input line
    */
   private static String prompt(String s, String def) {
      String buf = null;
      // The default is shown in brackets, and an empty line returns it.
      if (def.length() > 0)
         System.out.print(s + " [" + def + "]");
      else
         System.out.print(s + " ");
      buf = readLine().trim();
      if (buf.length() == 0)
         buf = def;
      return (buf);

   }
   /**************************************************
    * readLine
    * 
    * Reads one line from the console.
    * 
    **************************************************/
   private static String readLine() {
      String buf = null;
      try {
         BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
         buf = in.readLine();
         // Typing ".." counts as an empty line, so prompt returns its default.
         if ("..".equals(buf)) {
            buf = "";
         }
      } catch (IOException e) {
         System.err.println(e.getMessage());
      }
      return (buf);
   }

}
