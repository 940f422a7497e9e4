/*
 * Loads folder rows into an in-memory list of ExCFOLDERS objects that share one connection, and
 * walks that list with a position index. loadWhere or loadAll must run first. Until then the list
 * is null, so count returns -1, getCurrent returns null and the moves return false. addFolder
 * inserts a new row and appends it to the loaded list.
 */
package com.velronia.syncrify.cloud;

import java.sql.Connection;
import java.util.Vector;

import unnamed.StringDecoder;

public class FolderCursor {

	protected Vector<ExCFOLDERS> folders;
	protected final boolean enabled = true;
	protected int position;
	protected Connection connection;

	public FolderCursor (Connection itsConnection) {
		super();
		this.connection = itsConnection;
	}

	public int loadWhere (String itsWhere) throws java.sql.SQLException {
		String sqlString;
		java.sql.Statement  selectStmt         = null;
		java.sql.ResultSet  result             = null;
		ExCFOLDERS         newFolder;

		sqlString = StringDecoder.xorDecode("");

		// append the condition when one is given
		if (itsWhere.trim().length() > 0)  {
			// A blank or whitespace-only condition leaves the base query unchanged. A non-blank
			// one is appended to it as raw SQL text.
			sqlString = sqlString + StringDecoder.xorDecode("")+itsWhere;
		}

		try {
			selectStmt  = connection.createStatement();
			result      = selectStmt.executeQuery(sqlString);
			//create storage for records
			folders  = new Vector<ExCFOLDERS>(100, 100); // grows by 100 objects at a time
			while(result.next())
			{
				newFolder = new ExCFOLDERS(connection);
				newFolder.fillFromResultSet(result);
				folders.addElement(newFolder);
			}
		} finally {
			try {
				if (selectStmt != null) selectStmt.close();
				if (result != null) result.close();
			}
			catch(java.sql.SQLException sqlexc)  {  }
		}
		position = 0;
		return folders.size();
	}

	public int loadAll () throws java.sql.SQLException {
		return loadWhere ("");
	}

	public int count() {
		if (folders == null)
			return -1;
		return folders.size();
	}

	public ExCFOLDERS getCurrent () {
		if (folders == null)
			return null;
		return folders.elementAt(position);
	}

	public boolean first() {
		if (folders == null)
			return false;
		position = 0;
		return true;
	}

	public boolean last() {
		if (folders == null)
			return false;
		position = folders.size() - 1;
		return true;
	}

	public boolean previous() {
		if (folders == null)
			return false;
		if (position > 0) {
			position--;
			return true;
		}
		return false;
	}

	public boolean next() {
		if (folders == null)
			return false;
		// Stops at the last index. With 3 folders, next from position 2 returns false and leaves
		// the position at 2.
		if (position < (folders.size()-1)) {
			position++;
			return true;
		}
		return false;
	}

	public boolean addFolder (String itsRelPath) throws java.sql.SQLException {
		ExCFOLDERS newFolder = new ExCFOLDERS (connection);
		// The folder is appended only when insert reports success. Insert returns false for a
		// read-only object or a null connection, and on success it has already read back the
		// generated FOLDERID.
		if (newFolder.insert(itsRelPath)) {
			folders.addElement(newFolder);
			return true;
		}
		return false;
	}


}
