/*
 * Interactive console that walks a list of AbstractDbAccess entries in statements by means of a
 * cursor. main reads a class name, a driver class, a JDBC URL and credentials from standard input.
 * It creates the named DbConsole subclass by reflection, opens a connection through DriverManager
 * and hands it to showMenu. showMenu either leaves, or calls runCurrent once and then loops
 * runCommand, which moves the cursor on the user's choice and closes the entry it lands on. The
 * navigation methods throw when statements is null, so a subclass must fill it before they are
 * used.
 */
package com.velronia.jdbc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

public abstract class DbConsole {
	protected Connection connection;
	/**
	 * A raw Vector, but current() casts each element to AbstractDbAccess, so only such entries may
	 * be stored.
	 */
	protected Vector statements;
	/**
	 * Zero-based index into statements, while seek takes a one-based position.
	 */
	protected int cursor;
	protected final boolean interactive	= true;
	
	public abstract int execute(String  sql) throws Exception;
	public abstract int runCurrent()throws Exception;
	
	/**
	  * This method retrieves a string from the std in prompting the user for input.
	  *
	  * @return string containing the users input.
	  */
	private static  String prompt(String  prompt, String  def){
		Object theLogger = null;
		
		String str = null;
		// def must not be null, since its length is read here.
		if (def.length() > 0){
			str = prompt + unnamed.b.g("") + def + unnamed.b.g("");
		}else{
			str = prompt + unnamed.b.g("");
		}
		
		String strRet;
		System.out.print(str);
		// Blank input after trimming falls back to def, so pressing Enter accepts the default.
		strRet = readLine2().trim();
		if (strRet.length() == 0){
			return def;
		}
		
		return strRet;
	}

	/**
	 * Converts a one-based position to the zero-based cursor, so seek(3) sets cursor to 2.
	 * Positions past the list size are refused with false, and positions below 1 are not checked.
	 */
	public boolean seek(int position){
		if(position > statements.size()){
			return false;
		}
		
		cursor = position -1;
		return true;
	}
	
	public boolean moveNext() throws Exception{
		if(statements == null){
			throw new Exception(unnamed.b.g(""));
		}
	
		// Stops at the last entry: with 4 entries the cursor rises to 3, and the next call returns
		// false without moving.
		if(cursor < statements.size() - 1){
			cursor++;
			return true;
		}else{
			return false;
		}
	}
	
	
	public void moveFirst()throws Exception{
		if(statements == null){
			throw new Exception(unnamed.b.g(""));
		}
		
		cursor = 0;
	}

	public void moveLast()throws Exception{
		if(statements == null){
			throw new Exception(unnamed.b.g(""));
		}
		
		cursor = statements.size()-1;
	}

	public int count() throws Exception{
		if(statements == null){
			throw new Exception(unnamed.b.g(""));
		}
		
		return statements.size();		
	}

	
	/**
	 * Uses the cursor as it stands, so it must lie between 0 and size minus 1 for elementAt to
	 * succeed.
	 */
	public AbstractDbAccess current() throws SQLException, Exception{
		if(statements == null){
			throw new Exception(unnamed.b.g(""));
		}

		AbstractDbAccess stmt = (AbstractDbAccess)statements.elementAt(cursor);
		return stmt;
	}

	public boolean movePrevious() throws Exception{
		if(statements == null){
			throw new Exception(unnamed.b.g(""));
		}
	
		// Mirror of moveNext: at index 0 the cursor stays put and false is returned.
		if(cursor > 0){
			cursor--;
			return true;
		}else{
			return false;
		}
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public DbConsole(Connection connection){
		this.connection = connection;
	}
	
	public DbConsole(){
		this.connection = null;
	}

	/**
	 * Reads one line from standard input through a new BufferedReader. If readLine throws an
	 * IOException, the message goes to stderr and null is returned.
	 */
	private static String readLine2(){
		String strRet = null;
		BufferedReader in = null;
		try {
				    in = new BufferedReader(new InputStreamReader(System.in));
				    strRet = in.readLine();
				    if(strRet!="") {
				    	return strRet;
				    }
		} catch (IOException ioe){
			System.err.println(ioe.getMessage());
			return strRet;
		}

		strRet = "";
		return strRet;		
	}
	

	private boolean showMenu() {

		System.out.println("\n");
		System.out.println(unnamed.b.g(""));
		System.out.println("");
		System.out.println(unnamed.b.g(""));
		System.out.println(unnamed.b.g(""));


		// The literal empty-string test in the next branch can match only when the user enters
		// nothing and the default is also empty, because prompt returns the default for blank
		// input.
		String strOption = prompt(unnamed.b.g(""), unnamed.b.g(""));
		if (strOption.equalsIgnoreCase(unnamed.b.g(""))){

			return false;


		} else if (strOption.equalsIgnoreCase("")){

			try {

				// Runs the current entry once and prints its return value, then keeps offering the
				// command menu until runCommand returns false.
				int ret = runCurrent();
				System.out.println(unnamed.b.g("") + ret + unnamed.b.g(""));

				while(runCommand()){
				}

			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}



		return true;
	}

	
	private boolean runCommand() throws SQLException, Exception {

		System.out.println("\n");
		System.out.println(unnamed.b.g(""));
		System.out.println("");
		System.out.println(unnamed.b.g(""));
		System.out.println(unnamed.b.g(""));
		System.out.println(unnamed.b.g(""));
		System.out.println(unnamed.b.g(""));
		System.out.println(unnamed.b.g(""));
		System.out.println(unnamed.b.g(""));

		String strQuestion = unnamed.b.g("");
		String strOption = prompt(strQuestion, unnamed.b.g(""));
		// Each option either moves the cursor or prints the count. When a move fails, a message is
		// printed and true is returned without touching the current entry.
		if (strOption.equalsIgnoreCase(unnamed.b.g(""))){
			return false;
		} else if (strOption.equalsIgnoreCase("")){
			if(!moveNext()) {
				System.out.println(unnamed.b.g(""));
				return true;
			}
		} else if (strOption.equalsIgnoreCase(unnamed.b.g(""))){
			if(!movePrevious()) {
				System.out.println(unnamed.b.g(""));
				return true;
			}
		} else if (strOption.equalsIgnoreCase(unnamed.b.g(""))){
			this.moveFirst();
		} else if (strOption.equalsIgnoreCase(unnamed.b.g(""))){
			this.moveLast();
		}else if (strOption.equalsIgnoreCase(unnamed.b.g(""))){
			System.out.println(unnamed.b.g("") + this.count() );
			return true;
		}

		// After a successful move, or an answer that matches no option, the entry at the cursor is
		// closed before the menu repeats.
		AbstractDbAccess stmt1 = this.current();
		stmt1.close();
		return true;

	}

	
   public static void main(String[] args) { 

	    DbConsole dbm = null;
	    String strDriverClassName = null;
	    String strUrl = null;
	    String strLogin = "";
	    String strPassword = "";
	 
	    
	    strDriverClassName = prompt(unnamed.b.g(""), unnamed.b.g(""));
	    try{
		    // The first answer names the console subclass, which is created with its no-argument
		    // constructor; the cast throws ClassCastException if that class is not a DbConsole.
		    dbm = (DbConsole)Class.forName(strDriverClassName).newInstance();
		    strDriverClassName = prompt(unnamed.b.g(""), unnamed.b.g(""));
            // Loading the driver class lets it register with DriverManager before getConnection is
            // called.
            Class.forName(strDriverClassName);
            strUrl = prompt(unnamed.b.g(""), unnamed.b.g(""));
            strLogin = prompt(unnamed.b.g(""), unnamed.b.g(""));
            // The password prompt has an empty default, so a blank answer connects with an empty
            // password.
            strPassword = prompt(unnamed.b.g(""), "");

            Connection con = DriverManager.getConnection(strUrl,strLogin,strPassword);

	        dbm.setConnection(con);

		    dbm.showMenu();
	    }
	    catch(ClassNotFoundException e){
	    	System.err.println(e.getMessage());
	    }	    
	    catch(IllegalAccessException e){
	    	System.err.println(e.getMessage());
	    }
	    catch(InstantiationException e){
	    	System.err.println(unnamed.b.g("")+e.getMessage());
	    }
	    catch(SQLException e){
	    	System.err.println(unnamed.b.g("")+e.getMessage());
	    }
    }	
}
