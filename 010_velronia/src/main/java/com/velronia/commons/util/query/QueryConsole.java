/*
 * Abstract console that lets a user step through a Vector of BaseQuery objects, printing the one
 * at the current index. main reads a console class name, a JDBC driver, a URL, a user and a
 * password from standard input, instantiates the class reflectively, opens a connection and starts
 * the interactive loop. runInteractive shows the count from the subclass's countRows, then repeats
 * handleMenu until it returns false. Subclasses must fill queries, because the navigation methods
 * other than moveToIndex throw a plain Exception while it is null.
 */
package com.velronia.commons.util.query;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

/** Base class of query consoles */
public abstract class QueryConsole {
	/**
	 * Not assigned in this class; getCurrentQuery casts each element to BaseQuery.
	 */
	protected Vector queries;
	/**
	 * Zero-based position in queries; moveToIndex takes a one-based value and subtracts 1.
	 */
	protected int index;
	protected Connection connection;

	protected final boolean interactive = true;

	// Prompt the user for input
	private static String prompt(String msg, String deflt) {
		String str = null;
		if (deflt.length() > 0) {
			System.out.print(msg + "" + deflt + "" );
		} else {
			System.out.print(msg + " ");
		}
		str = readLine2().trim();
		// A reply that is blank after trimming yields the default instead.
		if (str.length() == 0) {
			str = deflt;
		}
		return str;
	}

	public QueryConsole() {
		connection = null;
	}

	public QueryConsole(Connection conn) {
		connection = conn;
	}

	public void setConnection(Connection conn) {
		connection = conn;
	}

	public int getQueryCount() throws Exception {
		if (queries == null) {
			throw new Exception("");
		}
		return queries.size();
	}

	public BaseQuery getCurrentQuery() throws SQLException, Exception {
		if (queries == null) {
			throw new Exception("");
		}
		return (BaseQuery) queries.elementAt(index);
	}

	/**
	 * Move one query backward
	 * 
	 * @throws Exception
	 */
	public boolean moveToPrevious() throws Exception {
		if (queries == null) {
			throw new Exception("");
		}
		if (index > 0) {
			index--;
			return true;
		}
		return false;
	}

	/**
	 * Move one query forward
	 * 
	 * @throws Exception
	 */
	public boolean moveToNext() throws Exception {
		if (queries == null) {
			throw new Exception("");
		}
		// With 3 queries, index stops at 2; at the end the method returns false and leaves index
		// unchanged.
		if (index < (queries.size() - 1)) {
			index++;
			return true;
		}
		return false;
	}

	/**
	 * Move to a particular index; the first query is at index 1.
	 */
	public boolean moveToIndex(int indx) {
		// With 4 queries, moveToIndex(4) sets index to 3, while moveToIndex(5) returns false and
		// leaves index as it was.
		if (indx <= queries.size()) {
			index = indx - 1;
			return true;
		}
		return false;
	}

	/** Move to the first query */
	public void moveToFirst() throws Exception {
		if (queries == null) {
			throw new Exception("");
		}
		index = 0;
	}

	/** Move to the last query */
	public void moveToLast() throws Exception {
		if (queries == null) {
			throw new Exception("");
		}
		index = queries.size() - 1;
	}

	public abstract int runStatement(String statement) throws Exception;

	/** Interactive Console Mode */
	private boolean runInteractive() {
		String name = null;
		System.out.println("\n");
		System.out.println("");
		System.out.println("");
		System.out.println("");
		System.out.println("");
		name = prompt("", "");
		if (name.equalsIgnoreCase("")) {
			return false;
		}

		if (name.equalsIgnoreCase("")) {
			try {
				// The count is printed once before the menu loop. An exception from countRows or
				// the menu ends the loop and is printed, and the method still returns true.
				int count = countRows();
				System.out.println("" + count + "");
				while (handleMenu()) {
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/** Read text from the command line during Interactive mode */
	private static String readLine2() {

		String line = null;
		try {
			// Each call wraps System.in in a new reader; on IOException the message goes to
			// standard error and null is returned.
			BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
			line = reader.readLine();
			if (line == "") {
				line = "";
			}
		} catch (IOException ioe) {
			System.err.println(ioe.getMessage());
		}
		return line;
	}	

	public abstract int countRows() throws Exception;

	/**
	 * @return Returns true if another menu option needs to be displayed false otherwise
	 */
	private boolean handleMenu() throws SQLException, Exception {
		System.out.println("\n");
		System.out.println("");
		System.out.println("");
		System.out.println("");
		System.out.println("");
		System.out.println("");
		System.out.println("");
		System.out.println("");
		System.out.println("");

		String option = prompt("", "");

		// Returns false to leave the menu
		if (option.equalsIgnoreCase("")) {
			return false;
		}

		// Next
		if (option.equalsIgnoreCase("")) {
			// At either end, navigation prints a message and keeps the menu open without
			// reprinting a query.
			if (!moveToNext()) {
				System.out.println("");
				return true;
			}
			getCurrentQuery().print();

		} else if (option.equalsIgnoreCase("")) { // Previous
			if (!moveToPrevious()) {
				System.out.println("");
				return true;
			}
			getCurrentQuery().print();

		} else if (option.equalsIgnoreCase("")) { // First
			moveToFirst();
			getCurrentQuery().print();

		} else if (option.equalsIgnoreCase("")) { // Last
			moveToLast();
			getCurrentQuery().print();

		} else if (option.equalsIgnoreCase("")) { // Count
			System.out.println("" + getQueryCount());

		} else {
			// Any unrecognised option reprints the current query.
			getCurrentQuery().print();
		}

		return true;
	}

	public static void main(String[] args) {
		QueryConsole console = null;

		String cls = QueryConsole.prompt("", "");
		try {
			// The named class needs an accessible no-argument constructor and must extend
			// QueryConsole, or instantiation or the cast fails.
			console = (QueryConsole) Class.forName(cls).newInstance();

			String driver = QueryConsole.prompt("", "");
			// Loading the driver class lets it register with DriverManager before getConnection
			// runs.
			Class.forName(driver);

			String url = QueryConsole.prompt("", "");
			String uid = QueryConsole.prompt("", "");
			String pwd = QueryConsole.prompt("", "");
			// Db Connection
			console.setConnection(DriverManager.getConnection(url, uid, pwd));

			console.runInteractive();
			return;
		} catch (ClassNotFoundException cnfe) {
			System.err.println(cnfe.getMessage());
		} catch (IllegalAccessException iae) {
			System.err.println(iae.getMessage());
		} catch (InstantiationException ie) {
			// Class could not be instantiated
			System.err.println("" + ie.getMessage());
		} catch (SQLException sqle) {
			System.err.println("" + sqle.getMessage());
		}
	}
}
