/*
 * Holds ExREPORTSUMMARY rows in memory and walks them with a cursor. loadWhere runs a query,
 * optionally extended by a caller's condition, builds one ExREPORTSUMMARY per result row sharing
 * the list's connection, and resets the cursor to zero; load calls it with an empty condition. The
 * move methods return false until a load has run. insert2 writes a new summary through
 * ExREPORTSUMMARY.insert and appends it to the loaded rows, so a load must come first.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import unnamed.StringDecoder;

public class SummaryList {

	// Record rows
	protected Vector rows;
    /**
     * Always true, so the guard in insert2 never stops an insert.
     */
    protected final boolean enabled = true;

    // Current position in the vector
    protected int position;
	protected Connection connection;

	/**
     * moveNext
     *
     * Move cursor to next row.
     *
     */
	public boolean moveNext() {
    	if (rows == null)
			return false;

    	// Stops at the last index: with 3 rows, position 2 stays put and false is returned.
    	if (position < rows.size()-1) {
			position++;
           	return true;
		}

		return false;
    }

	public boolean movePrevious() {
    	if (rows == null)
			return false;

    	if (position > 0) {
			position--;
           	return true;
		}

		return false;

    }

	/**
	 * Needs at least one row; after loading zero rows position is 0 and elementAt throws.
	 */
	public ExREPORTSUMMARY getCurrent() {
		if (rows == null)
			return null;

		return (ExREPORTSUMMARY) rows.elementAt(position);

    }


    public int load() throws SQLException {
        return loadWhere("");
    }

    public int loadWhere(String where) throws SQLException {
       	ResultSet rset = null;
       	Statement stmt = null;

        // Preparing SQL here. If where clause is defined or not will determine this
        String sql 	 = StringDecoder.decode("");
        // where must be non-null; a blank one leaves the base query unchanged.
        if (where.trim().length() > 0)
         	sql	+= StringDecoder.decode("") + where;

        try {
        	stmt 	= connection.createStatement();
        	rset	= stmt.executeQuery(sql);

            // The vector starts with a capacity of 100 and grows by 100.
        	rows	= new Vector(100,100);
        	while (rset.next()) {
            	ExREPORTSUMMARY summary = new ExREPORTSUMMARY(connection);
            	summary.fillFromResultSet(rset);

                //Add to record list
                rows.addElement(summary);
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


    public boolean moveLast() {
    	if (rows == null)
			return false;

    	// On an empty list this sets position to -1.
    	position = rows.size()-1;
		return true;
    }

	public SummaryList(Connection connection) {
		this.connection = connection;
	}

    /**
     * -1 means not yet loaded, distinct from 0 for an empty result.
     */
    public int getCount() {
		if (rows == null)
			return -1;

		return rows.size();
    }

    public boolean moveFirst() {
    	if (rows == null)
			return false;

    	position = 0;
		return true;
    }

    public boolean insert2( Integer PROFILEID,  Integer REPORTID,  Integer YEARNUM,  Integer DAYNUM,
							Integer COUNTNUM,  Integer SIZENUM) throws SQLException {
        ExREPORTSUMMARY summary  		= null;

		if (!enabled)
        	return false;

		summary 	= new ExREPORTSUMMARY(connection);
        if (summary.insert(PROFILEID, REPORTID, YEARNUM, DAYNUM, COUNTNUM, SIZENUM)) {
    		rows.addElement(summary);
    		return true;
    	}

        return false;
    }

}
