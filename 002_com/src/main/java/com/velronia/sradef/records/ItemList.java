package com.velronia.sradef.records;

import unnamed.StringDecoder;

import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

/**
 *  List of items with a cursor
 */
public class ItemList {
    protected int position;
    protected Vector rows;
    protected final boolean ready = true;
    protected java.sql.Connection connection;

    /**
     *  Returns the number of items in the list
     */
    public int getSize() {
        if (this.rows == null) {
            return -1;
        } else {
            return this.rows.size();
        }
    }

    /**
     *  Goes to the previous item or returns false if it can't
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
     *  Goes to the next item or returns false if it can't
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
     *  Goes to the very last item. Returns false if it can't
     */
    public boolean last() {
        if (this.rows == null) {
            return false;
        }

        this.position = this.rows.size() - 1;
        return true;
    }

    /**
     *  Item under the cursor or null if no cursor
     */
    public Document2 current() {
        if (this.rows == null) {
            return null;
        }

        return (Document2) this.rows.elementAt(this.position);
    }

    /**
     *  Goes to the first item. Returns false if it can't
     */
    public boolean first() {
        if (this.rows == null) {
            return false;
        }

        this.position = 0;
        return true;
    }

    /**
     * Executes a query to get all documents<br>
     */
    public int queryAll() throws java.sql.SQLException {
        return this.query("");
    }

    /**
     * Executes a query and loads the rows
     *
     * @param where
     *            Filter condition
     * @return Count of Rows retrieved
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
                final Document2 row = new Document2(this.connection);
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
     *  Adds a new item at the end of the list
     */
    public boolean addRow(final String owner, final String title, final String description, final String name, final Integer version, final String documentLabel, final String documentName, final Timestamp createdDate, final Timestamp updatedTime, final Integer size, final String status) throws java.sql.SQLException {
        final Document2 row = new Document2(this.connection);
        if (row.addRow(owner, title, description, name, version, documentLabel, documentName, createdDate, updatedTime, size, status)) {
            this.rows.addElement(row);
            return true;
        }

        return false;
    }

    /**
     *  Constructor
     */
    public ItemList(final java.sql.Connection connection) {
        this.connection = connection;
    }

}
