package com.velronia.commons.util.query;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * This class handles the task of executing a database query and providing the
 * results back to the caller in the form of a command line console.
 */
public abstract class QueryConsole {

   protected Connection connection;	
	
   protected Vector results;
   protected final boolean open = true;
   protected int index;

   /**
    * Moves to the previous result
    * 
    * @return - <code>true</code> if the position changed
   * @throws Exception if there are no results
    */
   public boolean previous() throws Exception {
	   if (results == null ) {
		   throw new Exception(StringDecoder.decode(""));
	   }
       if (index > 0) {
           index--;
           return true;
       }
       return false; // Repeated calls to this will have the same effect
   }

   /**
    * Moves to the next result
    * 
    * @return - <code>true</code> if the position changed
   * @throws Exception if there are no results
    */
   public boolean next() throws Exception {
	   if (results == null ) {
		   throw new Exception(StringDecoder.decode(""));
	   }
       if (index < results.size() - 1) {
           index++;
           return true;
       }
       return false; // Repeated calls to this will have the same effect
   }

   /**
    * Reads one command from the console and acts on it
    * 
    * @return - <code>false</code> if the user chose to quit
   * @throws Exception 
   * @throws SQLException 
    */
   private boolean processCommand() throws SQLException, Exception {
       System.out.println("\n");
       System.out.println(StringDecoder.decode(""));
       System.out.println("");
       System.out.println(StringDecoder.decode("")); 
       System.out.println(StringDecoder.decode(""));
       System.out.println(StringDecoder.decode(""));      
       System.out.println(StringDecoder.decode(""));
       System.out.println(StringDecoder.decode(""));
       System.out.println(StringDecoder.decode(""));
       String sCommand = prompt(StringDecoder.decode(""),StringDecoder.decode(""));
       
       if (sCommand.equalsIgnoreCase(StringDecoder.decode(""))) {
          return false;
       }

       if (sCommand.equalsIgnoreCase(""))  {
          if (!next()) {
              System.out.println(StringDecoder.decode(""));
              return true;
          }
       } else if (sCommand.equalsIgnoreCase(StringDecoder.decode(""))) {
           if (!previous()) {
               System.out.println(StringDecoder.decode(""));
               return true;
           }
       } else if (sCommand.equalsIgnoreCase(StringDecoder.decode("")))  {
           moveToFirst();
       } else if (sCommand.equalsIgnoreCase(StringDecoder.decode("")))  {
           moveToLast();
       } else if (sCommand.equalsIgnoreCase(StringDecoder.decode("")))  {
           System.out.println(StringDecoder.decode("")  + size());
           return true;
       }
       current().display();
       return true;       
   } // end of processCommand()

   /**
    * Moves to the last result
   * @throws Exception if there are no results
    */
   public void moveToLast() throws Exception {
	   if (results == null ) {
		   throw new Exception(StringDecoder.decode(""));
	   }
	   index = results.size() - 1;
   }
   
   public abstract int computeCount(String inQuery) throws Exception;

   /**
    * Use the setConnection method to set this up.
    */
   public QueryConsole()  {
	   connection = null;
  }
   
   /**
    * Returns the query at the current position
    * 
    * @return - the current query
   * @throws SQLException 
   * @throws Exception if there are no results
    */
   public AbstractQuery current() throws SQLException, Exception  {
	   if (results == null ) {
		   throw new Exception(StringDecoder.decode(""));
	   }
	   return (AbstractQuery) results.elementAt(index);
   }

   /**
    * This method sets the cursor to the requested resultset (1 based)
    */
   public boolean seek(int inPosition) {
       if (inPosition <= results.size()) {
           index = inPosition - 1;
           return true;
       }
       return false;
   }

   /**
    * Prints a prompt and reads the answer from the console
    * 
    * @param inPrompt
    *           - text to show
    * @param inDefault
    *           - value used when the answer is empty
    * @return - the answer
    */
   private static String prompt(String inPrompt, String inDefault) {
       final String l_nl = null;
       String sResponse = l_nl;
       if (inDefault.length() > 0) {
           System.out.print(inPrompt  + StringDecoder.decode("")  + inDefault  + StringDecoder.decode(""));
       } else {
           System.out.print(inPrompt  + StringDecoder.decode(""));
       }
       sResponse = readLine2().trim();
       if (sResponse.length() == 0) {
           sResponse = inDefault;
       }
       return sResponse;
   }

   /**
    * Entry point of the console
    * 
    * @param inArgs
    *           - not used
    */
   public static void main(String[] inArgs) {
       QueryConsole oConsole = null;
       String sClassName = prompt(StringDecoder.decode(""),StringDecoder.decode(""));
       try {
    	   oConsole = (QueryConsole) Class.forName(sClassName).newInstance();
           /* sConnectionDriver used merely as a container here to store driver info */
           String sConnectionDriver = prompt(StringDecoder.decode(""),StringDecoder.decode(""));
           Class.forName(sConnectionDriver);
           String sConnectionURL = prompt(StringDecoder.decode(""),StringDecoder.decode(""));
           String sUserName = prompt(StringDecoder.decode(""),StringDecoder.decode(""));
           String sPassword = prompt(StringDecoder.decode(""),"");
           Connection conn = DriverManager.getConnection(sConnectionURL, sUserName, sPassword);

           oConsole.setConnection(conn);
           oConsole.runInteractive();
       } catch (ClassNotFoundException ce) {
           System.err.println(ce.getMessage());
       } catch (IllegalAccessException ae) {
           System.err.println(ae.getMessage());
       } catch (InstantiationException ie) {
           System.err.println(StringDecoder.decode("") + ie.getMessage());
       } catch (SQLException se) {
           System.err.println(StringDecoder.decode("") + se.getMessage());
       }
   }

   /**
    * Runs the interactive session
    * 
    * @return - <code>false</code> if the user chose to quit
    */
   private boolean runInteractive() {
       System.out.println("\n");
       System.out.println(StringDecoder.decode("")); 
       System.out.println("");
       System.out.println(StringDecoder.decode(""));
       System.out.println(StringDecoder.decode(""));      

       String sCommand = prompt(StringDecoder.decode(""),StringDecoder.decode(""));

       if (sCommand.equalsIgnoreCase(StringDecoder.decode(""))) {
           return false;
       } else if (sCommand.equalsIgnoreCase("")) {
           try {
               int c = initialCount();
               System.out.println(StringDecoder.decode("")  + c  + StringDecoder.decode(""));

               while (processCommand()) {
               }
           } catch (Exception e) {
               e.printStackTrace();
           }
       }
       return true;
   }

   /**
    * This method reads a line off the standard input. The line is read in as a
    * command.
    */
   private static String readLine2() {
       String sUserInput = null;
       try {
           BufferedReader oReader = new BufferedReader(new InputStreamReader(System.in));
           if ((sUserInput = oReader.readLine()) == "") {
               sUserInput = "";
           }
       } catch (IOException e) {
           System.err.println(e.getMessage());
       }
       return sUserInput;
   }

   /**
    * Returns the number of results
   * @throws Exception if there are no results
    */
   public int size() throws Exception {
	   if (results == null ) {
		   throw new Exception(StringDecoder.decode(""));
	   }
	   return results.size();
   }

   /**
    * Creates a console that uses the given connection
    * 
    * @param inConnection -
    *           Connection object supporting query
    */
   public QueryConsole(Connection inConnection) {
       connection = inConnection;
   }

   /**
    * Moves to the first result
    * @throws Exception if there are no results
    */
   public void moveToFirst() throws Exception {
	   if (results == null ) {
		   throw new Exception(StringDecoder.decode(""));
	   }
       index = 0;
   }

   public abstract int initialCount() throws Exception;

  
   /**
	 * Sets the connection that this class will use, to connect to the database
	 * @param inConn - The DB connection that needs to be used
	 */
	public void setConnection(Connection inConn) {
		connection = inConn;
	}		   
}
