/*
 * Holds an in-memory list of ExFILE_REC rows loaded from the file table, optionally filtered, plus
 * an index into that list. records stays null until loadRecords or loadAll runs, and until then
 * the move methods return false and getCount returns -1. Each loaded record shares the cursor's
 * connection, so it can be posted or deleted on its own. addRecord inserts a row and then appends
 * it to the loaded list.
 */
package com.velronia.syncrify.filecache;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import unnamed.StringDecoder;

public class FileRecordCursor {

    /**
     * Grows in steps of 100 and is replaced by each load.
     */
    protected Vector<ExFILE_REC> records;
    /**
     * Reset to 0 by each load and by rewind; moveNext and movePrevious keep it between 0 and size
     * minus 1.
     */
    protected int position;
    protected Connection connection;
    protected final boolean enabled = true;

    public FileRecordCursor(Connection connection) {
        super();
        this.connection = connection;
    }

    /**
     * Returns the record at position with no bounds check; the result is null only before a load.
     */
    public ExFILE_REC getCurrent() {

        if ( records == null )
            return null;
        return records.elementAt(position);
    }

	public boolean rewind() {
		if ( records == null )
            return false;
        position = 0;
        return true;
	}

	public boolean movePrevious() {
        if ( records == null )
            return false;

        if ( position > 0 ) {
            position --;
            return true;
        }
        return false;
	}

	public boolean moveNext() {

		if ( records == null )
            return false;

        // With three records, position goes 0, 1, 2, and the next call returns false with position
        // left at 2.
        if ( position < records.size() - 1 ) {
            position ++;
            return true;
        }
        return false;
	}

	public boolean moveLast() {

		if ( records == null )
            return false;
        // On an empty list this sets position to -1.
        position = records.size() - 1;
        return true;
	}

	/**
	 *
	 * @return -1 if records have not been loaded; the size otherwise
	 */
	public int getCount() {
		if ( records == null )
            return -1;
        return records.size();
	}

    /**
     * whereClause must not be null; when it has any non-blank text it is appended as raw SQL after
     * a fixed keyword rather than bound as a parameter. Returns the number of rows loaded.
     */
    public int loadRecords(String whereClause) throws SQLException {
        Statement stmt = null;
        ResultSet rs = null;

        String query = StringDecoder.xorDecode("");

        if ( whereClause.trim().length() > 0 )
            query += StringDecoder.xorDecode("") + whereClause;

        try {
            stmt = connection.createStatement();
            rs = stmt.executeQuery(query);

            // The list is replaced only after executeQuery succeeds, so a failing query leaves the
            // earlier list and position as they were.
            records = new Vector<>(100, 100);
            while(rs.next()){
                ExFILE_REC rec = new ExFILE_REC(connection);
                rec.fillFromResultSet(rs);
                records.addElement(rec);
            }
        }catch(SQLException sqle){
            throw sqle;
        }finally{
            try{
                if (stmt != null){
                    stmt.close();
                }
                if (rs != null){
                    rs.close();
                }
            }catch(SQLException sqle){

            }
        }
		position = 0;
        return records.size();
    }

    /**
     * An empty clause skips the filter, so every row is loaded.
     */
    public int loadAll() throws SQLException {
        return loadRecords("");
    }

    /**
     * The row is inserted before the list is touched, so loadRecords or loadAll must have run
     * first; the record is appended only when insert returns true.
     */
    public boolean addRecord(String value0, String value1, Long value2, Long value3, String value4, Short value5, Timestamp md5Time) throws SQLException {
		ExFILE_REC rec = new ExFILE_REC(connection);
		if(rec.insert(value0,value1,value2,value3,value4,value5,md5Time) ){
			records.addElement(rec);
			return true;
		}else
			return false;

    }


}
