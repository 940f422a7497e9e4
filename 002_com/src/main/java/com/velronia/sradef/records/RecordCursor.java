package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class RecordCursor {
    protected final boolean enabled = true;
    protected Connection connection;
    protected Vector rows;
    protected int position;

    public int loadAll() throws SQLException {
        return load("");
    }

    /**
     * Moves forward one record in the result set.
     */
    public boolean moveNext() {
        if (rows == null)
            return false;

        if (position < rows.size() - 1) {
            position++;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the current record in the result set.
     */
    public EditableRow current() {
        if (rows == null)
            return null;

        return (EditableRow) rows.elementAt(position);
    }

    /**
     * Creates a cursor that uses the given connection.
     * 
     * @param aConnection
     */
    public RecordCursor(Connection aConnection) {
        this.connection = aConnection;
    }

    /**
     * Brings the cursor to the beginning
     */
    public boolean moveFirst() {
        if (rows == null)
            return false;

        position = 0;
        return true;
    }

    /**
     * Returns current size of this cursor, or -1 when nothing was loaded.
     */
    public int size() {
        if (rows == null)
            return -1;

        return rows.size();
    }

    /**
     * Creates a row with the given values and adds it to this cursor when that succeeds.
     * 
     * @param id
     * @param datatype
     * @param length
     * @throws SQLException
     */
    public boolean addRow(Integer id, String datatype, String length) throws SQLException {
        EditableRow cell = new EditableRow(connection);
        if (cell.save(id, datatype, length)) {
            rows.addElement(cell);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves previous one record in the result set.
     */
    public boolean movePrevious() {
        if (rows == null)
            return false;

        if (position > 0) {
            position--;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads the cursor with a query, extended by the passed in text when it is not blank.
     * 
     * @param statement
     * @return int
     * @throws SQLException
     */
    public int load(String statement) throws SQLException {
        Statement prepared = null;
        ResultSet resultSet = null;

        String sql = unnamed.b.g("");
        if (statement.trim().length() > 0) {
            sql += unnamed.b.g("") + statement;
        }

        try {
            prepared = connection.createStatement();
            resultSet = prepared.executeQuery(sql);

            rows = new Vector<EditableRow>(100, 100);
            EditableRow cell;
            while (resultSet.next()) {
                cell = new EditableRow(connection);
                cell.readRow(resultSet);
                rows.addElement(cell);
            }
        } catch (SQLException ex) {
            throw ex;
        } finally {
            try {
                if (prepared != null)
                    prepared.close();
                if (resultSet != null)
                    resultSet.close();
            } catch (SQLException ex) {
            }
        }

        position = 0;
        return rows.size();
    }

    /**
     * Sets the position to the last record in the set.
     */
    public boolean isLast() {
        if (rows == null)
            return false;

        position = rows.size() - 1;
        return true;
    }
}
