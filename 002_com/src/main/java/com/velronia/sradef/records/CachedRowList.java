package com.velronia.sradef.records;

/**
 *  Manages rows as a rollable list<br>
 *  This class works with StoredRecord
 */
public class CachedRowList extends com.velronia.sradef.records.RowList {
    /**
     *  Gets the row at a specified index in the vector
     */
    public StoredRecord rowAt(final int position) {
        if (this.rows == null) {
            return null;
        }

        return (StoredRecord) this.rows.elementAt(position);
    }

    /**
     *  Drops the connection and closes all rows in the vector
     */
    public void closeAll() {
        this.connection = null;

        if (this.rows == null) {
            return;
        }

        for (int i = 0; i < this.rows.size(); i++) {
            ((StoredRecord) this.rows.elementAt(i)).close();
        }

    }

    /**
     *  Constructor
     */
    public CachedRowList(final java.sql.Connection connection) {
        super(connection);
    }

}
