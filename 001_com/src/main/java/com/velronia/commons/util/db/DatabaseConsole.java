package com.velronia.commons.util.db;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * This abstract class provides a database console application. Some convenience
 * methods are provided to make handling result sets easier.
 */
public abstract class DatabaseConsole {
	protected int rowIndex;

	/**
	 * Cursors (result sets)
	 */
	protected Vector cursors;

	/**
	 * Database connection
	 */
	protected Connection connection;
	
	/**
	 * Echo flag; always true
	 */
	protected final boolean echo = true;

	public DatabaseConsole() {
		connection = null;
	}

	public DatabaseConsole(Connection connection) {
		this.connection = connection;
	}

	public int getCursorCount() throws Exception {
		if (cursors == null)
			throw new Exception(StringDecoder.decode(""));

		return cursors.size();
	}

	public void moveFirst() throws Exception {
		if (cursors == null)
			throw new Exception(StringDecoder.decode(""));

		rowIndex = 0;
	}

	public boolean moveNext() throws Exception {
		if (cursors == null)
			throw new Exception(StringDecoder.decode(""));

		if (rowIndex < cursors.size() - 1) {
			rowIndex ++;
			return true;
		}

		return false;
	}

	public boolean movePrevious() throws Exception {
		if (cursors == null)
			throw new Exception(StringDecoder.decode(""));

		if (rowIndex > 0) {
			rowIndex --;
			return true;
		}

		return false;
	}

	public DbCursor getCurrentCursor() throws SQLException, Exception {
		if (cursors == null)
			throw new Exception(StringDecoder.decode(""));

		return (DbCursor) cursors.elementAt(rowIndex);
	}

	public void moveLast() throws Exception {
		if (cursors == null)
			throw new Exception(StringDecoder.decode(""));

		rowIndex = cursors.size() - 1;
	}

	public boolean moveTo(int rowIndex_) {
		if (rowIndex_ <= cursors.size()) {
			rowIndex = rowIndex_ - 1;
			return true;
		}

		return false;
	}

	private static String readInput() {
		String result = null;
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new InputStreamReader(System.in));
			if ((result = reader.readLine()) == "")
				result = "";
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}

		return result;
	}

	private static String prompt(String prompt, String defaultValue) {
		String result = null;
		String input = null;

		if (defaultValue.length() > 0)
			System.out.print(prompt + StringDecoder.decode("") + defaultValue + StringDecoder.decode(""));
		else
			System.out.print(prompt + StringDecoder.decode(""));

		input = readInput().trim();
		if (input.length() == 0)
			result = defaultValue;
		else
			result = input;

		return result;
	}

	/**
	 * Runs an interactive database console.
	 */
	private boolean runInteractive() {
		String action = "";
		int cursorCount = 0;

		System.out.println("\n");
		System.out.println(StringDecoder.decode(""));
		System.out.println("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));

		action = prompt(StringDecoder.decode(""), StringDecoder.decode(""));
		if (action.equalsIgnoreCase(StringDecoder.decode("")))
			return false;
		else if (action.equalsIgnoreCase("")) {
			try {
				cursorCount = getRowCount();
				System.out.println(StringDecoder.decode("") + cursorCount + StringDecoder.decode(""));
				while (processCommand ());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return true;
	}

	private boolean processCommand() throws SQLException, Exception {
		String action = "";

		System.out.println("\n");
		System.out.println(StringDecoder.decode(""));
		System.out.println("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));

		action = prompt(StringDecoder.decode(""), StringDecoder.decode(""));
		if (action.equalsIgnoreCase(StringDecoder.decode("")))
			return false;

		if (action.equalsIgnoreCase("")) {
			if (moveNext() == false) {
				System.out.println(StringDecoder.decode(""));
				return true;
			}
		}
		else if (action.equalsIgnoreCase(StringDecoder.decode(""))) {
			if (movePrevious() == false) {
				System.out.println(StringDecoder.decode(""));
				return true;
			}
		}
		else if (action.equalsIgnoreCase(StringDecoder.decode("")))
			moveFirst();
		else if (action.equalsIgnoreCase(StringDecoder.decode("")))
			moveLast();
		else if (action.equalsIgnoreCase(StringDecoder.decode(""))) {
			System.out.println(StringDecoder.decode("") + getCursorCount());
			return true;
		}

		getCurrentCursor().close();

		return true;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public abstract int getRowCount() throws Exception;

	public abstract int executeUpdate(String sql) throws Exception;

	public static void main(String[] args) {
		try {
			DatabaseConsole dbConsole;

			String dbConsoleClassName = prompt(StringDecoder.decode(""), StringDecoder.decode(""));
			dbConsole = (DatabaseConsole) Class.forName(dbConsoleClassName).newInstance();

			String dbEngine = prompt(StringDecoder.decode(""), StringDecoder.decode(""));
			Class.forName(dbEngine);

			String dbUrl = prompt(StringDecoder.decode(""), StringDecoder.decode(""));
			String dbUser = prompt(StringDecoder.decode(""), StringDecoder.decode(""));
			String dbPassword = prompt(StringDecoder.decode(""), "");
			dbConsole.setConnection(DriverManager.getConnection(dbUrl, dbUser, dbPassword));
			dbConsole.runInteractive();
		}
		catch (ClassNotFoundException e) {
			System.err.println(e.getMessage());
		}
		catch (IllegalAccessException e) {
			System.err.println(e.getMessage());
		}
		catch (InstantiationException e) {
			System.err.println(StringDecoder.decode("") + e.getMessage());
		}
		catch (SQLException e) {
			System.err.println(StringDecoder.decode("") + e.getMessage());
		}
	}
}
