package com.velronia.commons.util.jdbc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

public abstract class ConsoleBrowser {
    
    protected int position;
    protected final boolean running = true;

    protected Connection connection;
    
    protected Vector items;
        
    private boolean processChoice()
            throws java.sql.SQLException,
            Exception {
                
        String cmd;
        
        System.out.println("\n");
        
        System.out.println(unnamed.F.c(""));
        System.out.println("");
        System.out.println(unnamed.F.c(""));
        System.out.println(unnamed.F.c(""));
        System.out.println(unnamed.F.c(""));
        System.out.println(unnamed.F.c(""));
        System.out.println(unnamed.F.c(""));
        System.out.println(unnamed.F.c(""));
        
        cmd = prompt(unnamed.F.c(""), unnamed.F.c(""));
        
        if (cmd.equalsIgnoreCase(unnamed.F.c(""))) {
            return false;
        }
        
        if (cmd.equalsIgnoreCase("")) {
            if (next()) {
                getCurrent().printRow();
            } else {
                System.out.println(unnamed.F.c(""));
            }
            return true;
        }
        
        if (cmd.equalsIgnoreCase(unnamed.F.c(""))) {
            if (previous()) {
                getCurrent().printRow();
            } else {
                System.out.println(unnamed.F.c(""));
            }
            return true;
        }
        
        if (cmd.equalsIgnoreCase(unnamed.F.c(""))) {
            first();
            getCurrent().printRow();
            return true;
        }
        
        if (cmd.equalsIgnoreCase(unnamed.F.c(""))) {
            last();
            getCurrent().printRow();
            return true;
        }
        
        if (cmd.equalsIgnoreCase(unnamed.F.c(""))) {
            System.out.println(unnamed.F.c("") + getRowCount());
            return true;
        }
        
        // Any other input shows the current row again
        getCurrent().printRow();
        
        return true;
    }
  
    public void setConnection(Connection con) { this.connection = con; }

    public ConsoleBrowser (Connection con) {
 		this.connection = con;
    }
    
    private boolean runMenu() {
        
        String choice;
        
        System.out.println("\n");
        
        System.out.println(unnamed.F.c(""));
        System.out.println("");
        System.out.println(unnamed.F.c(""));
        System.out.println(unnamed.F.c(""));
        
        choice = prompt(unnamed.F.c(""), unnamed.F.c(""));
        
        if (choice.equalsIgnoreCase(unnamed.F.c(""))) {
            return false;
        }
        
        if (choice.equalsIgnoreCase("")) {
            
            try {
                
                int i = countRows();
                System.out.println(unnamed.F.c("") + i + unnamed.F.c(""));
                
                while (processChoice()) {
                    ;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }
    
    
    public SqlStatementBase getCurrent()
            throws SQLException, Exception {
                if (items == null) {
                    throw new Exception ( unnamed.F.c(""));
                }
                return (SqlStatementBase) items.elementAt (position);
            }
    
    
    public int getRowCount()
            throws Exception {
                if (items == null) {
                    throw new Exception ( unnamed.F.c(""));
                }
                return items.size();
            }
    

    /**
     * Prompts on the console for the following values and then runs the menu:
     *
     *        Implementing class -  Name of the class implementing ConsoleBrowser. The class must have
     *          a non-parameterized constructor.
     *
     *        Driver - A JDBC driver to locate the JDBC source.
     *
     *        URL - JDBC Source, where interaction is to be performed
     *
     *        Username - JDBC Source Username
     *
     *        Password - JDBC Source password
     *
     */
    
    public static void main(String[] args) {
        
        Connection con;
    
        String className = prompt(unnamed.F.c(""),
                unnamed.F.c(""));
        
        try {
        ConsoleBrowser cb = (ConsoleBrowser) Class.forName(className).newInstance();
		
        Class.forName(prompt(unnamed.F.c(""), unnamed.F.c("")));
            
        con = DriverManager.getConnection(
                    
                prompt(unnamed.F.c(""), unnamed.F.c("")),
                prompt(unnamed.F.c(""),unnamed.F.c("")),
                prompt(unnamed.F.c(""),"")
            );
            
            cb.setConnection(con);
            
            cb.runMenu();
        }
        catch (ClassNotFoundException e) {
            System.err.println( e.getMessage() );
        }
        catch (IllegalAccessException e) {
            System.err.println( e.getMessage() );
        }
        catch (InstantiationException e) {
            System.err.println( unnamed.F.c("") + e.getMessage() );
        }
        catch (java.sql.SQLException e) {            
            System.err.println( unnamed.F.c("") + e.getMessage() );
        }        
    }
    
    /**
     * Counts number of rows available on the database
     *
     * @return Number of rows that can be retrieved from the database.
     */
	
	public abstract int countRows()
		throws Exception;
	
    /**
     * Convenience (private) method for getting on screen input
     *
     * @param promptMessage Prompt string shown to the user asking to enter some input
     * @param defaultKey If the user simply hits enter (without typing anything) then the value
     *          of 'defaultKey' is returned. Make sure you use a meaningful value here since
     *          'defaultKey' may be returned.
     *
     */
    private static String prompt(String promptMessage, String defaultKey) {
        
        String key = null;
        
        if (defaultKey.length() > 0)
            System.out.print (promptMessage + unnamed.F.c("") + defaultKey + unnamed.F.c(""));
        else
            System.out.print (promptMessage + " " );
        
        key = readInput().trim();
        
        if (key.length() == 0)
            key = defaultKey;
        
        return key;
    }

    
    /**
     * Takes user command and translates into a numeric position.
     * The returned value can be later used in a 'goTo' call to reset
     * position of the console.
     *
     * @param cmd The user command
     *
     * @return The numeric position equivalent of 'cmd'
     *
     */
	public abstract int resolveCommand (String cmd)
		throws Exception;

    /**
     * Moves the current position (i.e. cursor) to the specified position
     *
     * @param position New position to set the cursor
     *
     * @return True if the position could be set, false otherwise
     */    
    public boolean goTo (int position) {
        if (position <= items.size()) {
            this.position = position - 1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates the browser without a connection
     *
     */
    
    public ConsoleBrowser () {
        connection = null;
    }    
    
    /**
     * Moves position to last record. A subsequent call to getCurrent () will return the last rec.
     * @exception Exception If no 'items' have been set yet
     */    
    public void last()  throws Exception {
        if (items == null) {
            throw new Exception ( unnamed.F.c(""));
        }
        this.position = items.size() - 1;
    }
    
    /**
     * Moves position to first record. A subsequent call to getCurrent () will return the first rec.
     * @exception Exception If no 'items' have been set yet
     */    
    public void first() throws Exception {
        if (items == null) {
            throw new Exception ( unnamed.F.c(""));
        }
        this.position = 0;
    }
    
    /**
     * Decrements position by one. A subsequent call to getCurrent () will return the row position at earlier index.
     * @exception Exception If no 'items' have been set yet
     * @return True if there is a record before the current position, false otherwise
     */
    public boolean previous() throws Exception {
        if (items == null) {
            throw new Exception ( unnamed.F.c(""));
        }
        if (position > 0) {
            position --;
            return true;
        } else {
            return false;
        }
    }

    /** 
     * Reads a line from standard input
     * @return The line entered by the user
    */
    
    private static String readInput() {
        String input = null;
        try {
            BufferedReader br = new BufferedReader (new InputStreamReader(System.in));
            if ( (input = br.readLine()) != "") {
                return input;
            }
        } catch (IOException e) {
            System.err.println(e.getMessage());
            return null;
        }
        
        input = "";
        return input;
    }
    
    /**
     * Increments position by one. A subsequent call to getCurrent () will return the next row position.
     * @exception Exception If no 'items' have been set yet
     * @return True if there is a record beyond the current position, false otherwise
     */
    public boolean next() throws Exception {
        if (items == null) {
            throw new Exception ( unnamed.F.c(""));
        }
        if (position < items.size() - 1) {
            position ++;
            return true;
        } else {
            return false;
        }
    }
}
