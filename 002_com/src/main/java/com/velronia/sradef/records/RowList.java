package com.velronia.sradef.records;

import unnamed.StringDecoder;

import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

/**
 *  Manages rows as a rollable list<br>
 *  This class works with StoredRecord
 */
public class RowList {
    protected int position;
    protected Vector rows;
    protected final boolean ready = true;
    protected java.sql.Connection connection;

    /**
     *  Gets the numnber of rows from query
     */
    public int getSize() {
        if (this.rows == null) {
            return -1;
        } else {
            return this.rows.size();
        }
    }

    /**
     *  Moves the list sub-cursor to the previous item
     */
    public boolean previous() {
        if (this.rows == null) {
            return false;
        }

        if (this.position > 0) {
            this.position--;
            return true;
        } else {
            return false;
        }

    }

    /**
     *  Runs a query and populates the rows vector
     */
    public int queryAll() throws java.sql.SQLException {
        return this.query("");
    }

    /**
     *  Runs a query and populates the rows vector
     */
    public int query(final String where) throws java.sql.SQLException {

        ResultSet rs = null;
        Statement st = null;

        String query = StringDecoder.decode("");
        if (where.trim().length() > 0) {
            query = query + StringDecoder.decode("") + where;
        }

        try {
            st = this.connection.createStatement();
            rs = st.executeQuery(query);

            this.rows = new java.util.Vector(100, 100);

            for (; rs.next();) {
                final StoredRecord row = new StoredRecord(this.connection);
                row.populate(rs);
                this.rows.addElement(row);
            }

        } catch (final java.sql.SQLException se) {
            throw se;
        } finally // free system resources
        {
            try {
                if (st != null) {
                    st.close();
                }

                if (rs != null) {
                    rs.close();
                }

            } catch (final java.sql.SQLException se) {
                // Ignored if an error occurs when freeing sources, but pass other exceptions as they may be significant

            }

        }

        this.position = 0;
        return this.rows.size();
    }

    /**
     *  Gets the record under the cursor
     */
    public StoredRecord current() {
        if (this.rows == null) {
            return null;
        }

        return (StoredRecord) this.rows.elementAt(this.position);
    }

    /**
     *  Moves the list sub-cursor to the next item
     */
    public boolean next() {
        if (this.rows == null) {
            return false;
        }

        if (this.position < this.rows.size() - 1) {
            this.position++;
            return true;
        } else {
            return false;
        }

    }

    /**
     *  Places cursor on last row
     */
    public boolean last() {
        if (this.rows == null) {
            return false;
        }

        this.position = this.rows.size() - 1;
        return true;
    }

    /**
     *  Places cursor on first row
     */
    public boolean first() {
        if (this.rows == null) {
            return false;
        }

        this.position = 0;
        return true;
    }

    /**
     *  Add row to row list
     */
    public boolean addRow(final String owner, final String name, final String description, final Integer position, final Timestamp timestamp) throws java.sql.SQLException {
        final StoredRecord row = new StoredRecord(this.connection);
        if (row.setValues(owner, name, description, position, timestamp)) {
            this.rows.addElement(row);
            return true;
        }

        return false;
    }

    /**
     *  Constructor
     */
    public RowList(final java.sql.Connection connection) {
        this.connection = connection;
    }

}
