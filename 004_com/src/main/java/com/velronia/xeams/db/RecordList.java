package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import unnamed.StringDecoder;

public class RecordList {

	// Record rows
	protected Vector rows;

    // The connection for all records.
    protected Connection connection;

    // Lists can be disabled and then no updates will be allowed.
    // This flag represents the state.
    protected final boolean enabled = true;

    // Current position in the vector
    protected int position;


	public RecordList(Connection connection) {
		this.connection = connection;
	}

    /**
     * loadWhere
     *
     * This method loads the current list with records based on a select where
     * clause.
     *
     * @param   where    The where clause
     * @return  int      the number of loaded rows
     */
    public int loadWhere(String where) throws SQLException {
        ResultSet rset = null;
       	Statement stmt = null;


        // Preparing SQL here. If where clause is defined or not will determine this
        String sql 	 = StringDecoder.decode("");
        if (where.trim().length() > 0)
         	sql	+= StringDecoder.decode("") + where;

        try {
        	stmt 	= connection.createStatement();
        	rset	= stmt.executeQuery(sql);

            // The vector starts with a capacity of 100 and grows by 100.
        	rows	= new Vector(100,100);

        	while (rset.next()) {

            	RecordRow row = new RecordRow(connection);
            	row.fillFromResultSet(rset);

                //Add to record list
                rows.addElement(row);
        	} //end-while

        } catch (SQLException e) {
    		throw e;
    	} finally {

            try {
                if (stmt != null)
                    stmt.close();

                if (rset != null)
                    rset.close();
            } catch (SQLException e) {
            }
        }// end-finally

		// Set position to zero.
		position = 0;
   		return rows.size();

    }


    /**
     * Load
     *
     * This method is a wrapper for loadWhere function. It loads the entire
     * list to memory.
     *
     * @return  int         Total number of matching rows.
     */
    public int load() throws SQLException {
        return loadWhere("");
    }


	/**
     * insert
     *
     * Method to insert a new record.
     *
     */
	public boolean insert(Integer PROFILEID, String AUTHORS, String SUBJECTS, Integer RECDATE) throws SQLException {
        RecordRow row       = null;

		if (!enabled)
        	return false;

		row = new RecordRow(connection);
        if (row.insert(PROFILEID, AUTHORS, SUBJECTS, RECDATE)) {
        	rows.addElement(row);
        	return true;
        }

        return false;
    }


    /**
     * moveFirst
     *
     * Move cursor to first row.
     *
     */
	public boolean moveFirst() {
    	if (rows == null)
			return false;

    	position = 0;
		return true;
    }

    /**
     * moveNext
     *
     * Move cursor to next row.
     *
     */
	public boolean moveNext() {
    	if (rows == null)
			return false;

    	if (position < rows.size()-1) {
			position++;
           	return true;
		}

		return false;
    }


    /**
     * moveLast
     *
     * Move cursor to last row.
     *
     */
	public boolean moveLast() {
    	if (rows == null)
			return false;

    	position = rows.size()-1;
		return true;
    }


    /**
     * movePrevious
     *
     * Move cursor to previous row.
     *
     */
	public boolean movePrevious() {
    	if (rows == null)
			return false;

    	if (position > 0) {
			position--;
           	return true;
		}

		return false;
    }

    public int getCount() {
		if (rows == null)
			return -1;

		return rows.size();
    }

    public RecordRow getCurrent() {
		if (rows == null)
			return null;

		return (RecordRow) rows.elementAt(position);
    }


}
