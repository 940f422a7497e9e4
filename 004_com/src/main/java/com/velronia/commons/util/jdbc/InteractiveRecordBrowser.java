/*
 * Console tool and base class for stepping through records held in a Vector at a zero-based
 * position. main reads a subclass name, a driver class, a URL, a user and a password from standard
 * input, loads the driver, connects, and starts the menu loop. runInteractive calls countRecords
 * and then repeats handleChoice until it returns false. The navigation methods stop at either end
 * and return false there, and they all throw if records is null. Nothing in this class assigns
 * records.
 */
package com.velronia.commons.util.jdbc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * This class provides a set of facilities to scroll through a record set. It keeps an internal collection of records and position is a class-level variable.
 */
public abstract class InteractiveRecordBrowser {

	/**
	 * current() casts each element to DbStatementBase, and position indexes into this Vector.
	 */
	protected Vector records;
	protected final boolean enabled = true;
	protected Connection connection;
	protected int position;

	/** This method prompts the user and returns input */
	private static String prompt(String text, String defaultVal) {
		String retVal = null;
		if (defaultVal.length() > 0) {
			System.out.print(text + StringDecoder.decode("") + defaultVal + StringDecoder.decode(""));
		} else {
			System.out.print(text + " ");
		}
		retVal = readInput().trim();
		if (retVal.length() == 0) {
			retVal = defaultVal;
		} 
		return retVal;
	}
	
	/** This method implements the choice made by the user. */ 
	private boolean handleChoice() throws SQLException, Exception {
		String retVal;
		
		System.out.println("\n");
		
		System.out.println(StringDecoder.decode(""));
		System.out.println("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		
		retVal = prompt(StringDecoder.decode(""), StringDecoder.decode(""));
		if (retVal.equalsIgnoreCase(StringDecoder.decode(""))) {
			return false;
		} else if (retVal.equalsIgnoreCase("")) {
			if (!moveNext()) {
				System.out.println(StringDecoder.decode(""));
				return true;
			}
		} else if (retVal.equalsIgnoreCase("")) {
			if (!previous()) {
				System.out.println(StringDecoder.decode(""));
				return true;
			}
		} else if (retVal.equalsIgnoreCase("")) {
			this.moveFirst();
		} else if (retVal.equalsIgnoreCase(StringDecoder.decode(""))) {
			this.moveToLast();
		} else if (retVal.equalsIgnoreCase(StringDecoder.decode(""))) {
			System.out.println(StringDecoder.decode("") + this.size());
			return true;
		}
		
		// Runs after a successful next or previous move, after first and last, and after
		// unrecognised input, always on the record at the new position.
		current().reset();
	
		return true;		
	}
	
	/**
	 * Takes a 1-based n and stores n-1, so moveTo(3) sets position 2. It reads records without the
	 * null check the other methods use.
	 */
	public boolean moveTo(int n) {
		if (n <= records.size()) {
			position = n-1;
			return true;
		} else {
			return false;
		}
	}
	
	public abstract int countRecords() throws Exception;
	
	/** This method runs the main program loop and gives choices to the user */
	private boolean runInteractive() {
		String retVal = null;
		
		System.out.println("\n");
	
		System.out.println(StringDecoder.decode(""));
		System.out.println("");
		
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		retVal = prompt(StringDecoder.decode(""), StringDecoder.decode(""));
		if (retVal.equalsIgnoreCase(StringDecoder.decode(""))) {
			return false;
		} else if (retVal.equalsIgnoreCase("")) {
			try {
				int n = countRecords();
				System.out.println(StringDecoder.decode("") + n + StringDecoder.decode(""));
				// The loop body is empty because handleChoice does the work and its result alone
				// decides whether to continue.
				while (handleChoice()) {
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	
	/**
	 * The browser is created before any connection exists and gets it later through setConnection.
	 * The driver class is loaded before DriverManager.getConnection so that it can register first.
	 * Only the four listed checked exceptions are caught here.
	 */
	public static void main(String[] args) {
		String className = prompt(StringDecoder.decode(""), StringDecoder.decode(""));
		InteractiveRecordBrowser ib;
		try {
			// newInstance needs an accessible no-arg constructor, and a class that is not a
			// subclass fails the cast with an uncaught ClassCastException.
			ib = (InteractiveRecordBrowser) Class.forName(className).newInstance();
			Class.forName(prompt(StringDecoder.decode(""), StringDecoder.decode("")));
			String location = prompt(StringDecoder.decode(""), StringDecoder.decode(""));
			String user = prompt(StringDecoder.decode(""), "");
			String password = prompt(StringDecoder.decode(""), "");
			
			ib.setConnection(DriverManager.getConnection(location, user, password));
			ib.runInteractive();
			
		} catch (ClassNotFoundException cnf) {
			System.err.println(cnf.getMessage());
		} catch (IllegalAccessException iae) {
			System.err.println(iae.getMessage());
		} catch (InstantiationException ie) {
			System.err.println(StringDecoder.decode("") + ie.getMessage());
		} catch (SQLException e) {
			System.err.println(StringDecoder.decode("") + e.getMessage());
		}
		
	}
	
	/** The method reads text from command line */
	private static String readInput() {
		String retVal = null;
		BufferedReader r;
		try {
			r = new BufferedReader(new InputStreamReader(System.in));
			retVal = r.readLine();
			if (retVal == "") {
				retVal = "";
			}
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
		return retVal;
	}
	
	public abstract int findIndex(String columnValue) throws Exception;

	public InteractiveRecordBrowser(Connection connection) {
		this.connection = connection;
	}

	public InteractiveRecordBrowser() {
		this(null);
	}
	
	/**
	 * Returns the record at the current position.
	 */
	public DbStatementBase current() throws SQLException, Exception {
		if (records == null) {
			throw new Exception(StringDecoder.decode(""));
		}
		return ((DbStatementBase) records.elementAt(position));
	}
	
	/** Moves to the next record */
	public boolean moveNext() throws Exception {
		if (records == null) {
			throw new Exception(StringDecoder.decode(""));
		}
		// Stops at index size-1: with 5 records, a call at position 4 returns false and leaves the
		// position unchanged.
		if (position < records.size() - 1) {
			position++;
		} else {
			return false;
		}
		return true;
	}
	
	/** Moves to the previous record */
	public boolean previous() throws Exception {
		if (records == null) {
			throw new Exception(StringDecoder.decode(""));
		}
		if (position > 0) {
			position--;
		} else {
			return false;
		}
		return true;
	}
	
	/** Moves to the first record */
	public void moveFirst() throws Exception {
		if (records == null) {
			throw new Exception(StringDecoder.decode(""));
		}
		position = 0;
	}
	
	/** Moves to the last record */
	public void moveToLast() throws Exception {
		if (records == null) {
			throw new Exception(StringDecoder.decode(""));
		}
		// On an empty Vector this sets position to -1.
		position = records.size() - 1;
	}

	public int size() throws Exception {
		if (records == null) {
			throw new Exception(StringDecoder.decode(""));
		}
		return records.size();
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}
	
}
