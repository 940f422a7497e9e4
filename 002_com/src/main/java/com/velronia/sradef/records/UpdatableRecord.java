/*
 * Wraps a SqlRecord whose parentId and key are exposed as id and name, and whose setters mark the
 * record dirty. It moves parentId, position, key, value and path to and from delimited text.
 * loadByKey fills the record from the first row a query returns. joinAll collects the values of
 * records whose ids are listed in this record's value. count asks a ColumnList for entries tied to
 * the id. delete runs a statement built from the id before the superclass delete. markClosed
 * detaches the connection and sets disabled, after which loadByKey returns false.
 */
package com.velronia.sradef.records;

import com.velronia.sradef.backup.PageProcessor;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.Tokenizer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class UpdatableRecord extends SqlRecord {

    public static final String EMPTY = "";

    /**
     * The row's id, kept where SqlRecord reads and writes it.
     */
    public Integer getId() {
        return parentId;
    }

    /**
     * Marks the record dirty so the change is seen as unsaved.
     */
    public void setId(Integer id) {
        this.parentId = id;
        dirty = true;
    }

    /**
     * The row's name, kept in its key.
     */
    public String getName() {
        return key;
    }

    public void setName(String name) {
        this.key = name;
        dirty = true;
    }

    /**
     * Initialization Constructor
     */
    public UpdatableRecord() {
        super();
    }

    /**
     * Counts the entries that belong to this record's id.
     */
    public int count() {
        ColumnList columnList = new ColumnList(connection);
        try {
            // parentId must be set; a null id throws NullPointerException, which is not caught
            // here, while SQL errors are logged and give 0.
            return columnList.query(unnamed.b.g("") + parentId.intValue());
        } catch (SQLException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Returns this record's fields, each followed by the delimiter.
     * @param aDelim
     * @return String
     */
    public String toLine(String aDelim) {
        StringBuffer result = new StringBuffer();

        final String empty = unnamed.b.g("");

        result.append(parentId == null ? empty : parentId.toString()).append(aDelim);
        // An empty position read by parseRow comes back as -1. For example, parseRow on fields 3,
        // empty, k, v, p with delimiter | gives "3|-1|k|v|p|" here.
        result.append(position == null ? empty : position.toString()).append(aDelim);

        result.append(key == null ? empty : key.toString()).append(aDelim);
        result.append(value == null ? empty : value).append(aDelim);
        result.append(path == null ? empty : path.toString()).append(aDelim);

        return result.toString();
    }

    /**
     * Returns false when disabled or without a connection. The normalized region is put into the
     * SQL text, and the key is bound in lower case, so "Foo" and "foo" bind the same value.
     */
    public boolean loadByKey(String key, String aRegion) throws SQLException {
        final String PERFORMANCE = unnamed.b.g("");
        boolean result = false;

        ResultSet resultSet = null;
        PreparedStatement preparedStatement = null;

        if (this.disabled) {
            return false;
        }

        if (connection == null) {
            return false;
        }

        String sql = PERFORMANCE + PageProcessor.normalize(aRegion);
        try {
            preparedStatement = connection.prepareStatement(sql);
            if (key == null) {
                preparedStatement.setNull(1, Types.VARCHAR);
            } else {
                preparedStatement.setString(1, key.toLowerCase());
            }

            resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                readRow(resultSet);
                result = true;
            }
        } catch (SQLException e) {
            // Flags are cleared before the exception goes back to the caller.
            saved = false;
            dirty = false;
            throw e;
        } finally {
            try {
                if (resultSet != null)
                    resultSet.close();
                if (preparedStatement != null)
                    preparedStatement.close();
            } catch (SQLException ex) {
            }
        }
        // Set after any query that ran without error, so saved is true even when no row matched.
        this.saved = true;
        this.dirty = false;
        return result;
    }

    /**
     * Loads the records whose ids follow the first token of the description and joins their text, followed by this record's
     * text, with the delimiter.
     * 
     * @param aDelim
     */
    public String joinAll(String aDelim) {
        StringBuffer stringBuffer = new StringBuffer();
        // Token 0 is skipped. With tokens t0, 4 and 9, records 4 and 9 are loaded, and with
        // delimiter ";" the result is "v4;v9;own". Ids that are not found are skipped, SQL errors
        // are logged and skipped, and a non-numeric token throws NumberFormatException.
        Tokenizer tokenizer = new Tokenizer(value, unnamed.b.g(""));

        for (int i = 1; i < tokenizer.countTokens(); i++) {
            UpdatableRecord parsedRecord = new UpdatableRecord(connection);
            try {
                if (parsedRecord.loadById(new Integer(tokenizer.tokenAt(i)))) {
                    if (stringBuffer.length() > 0) {
                        stringBuffer.append(aDelim);
                    }
                    stringBuffer.append(parsedRecord.getValue());
                }
            } catch (SQLException e) {
                LoggingFW.log(40000, this, e.getMessage(), e);
            }
        }

        // A delimiter is added only when earlier values exist, so a record with no loaded
        // references returns just its own value.
        if (stringBuffer.length() > 0) {
            stringBuffer.append(aDelim);
        }
        stringBuffer.append(this.getValue());

        return stringBuffer.toString();
    }

    /**
     * Sets the fields from a delimited line; returns an error text when the line has too few fields.
     * 
     * @param aSource
     * @param aDelim
     */
    public String parseRow(String aSource, String aDelim) {

        String buffer = null;
        // Returns null on success; with fewer than five tokens it returns an error text and leaves
        // the fields unchanged.
        Tokenizer tokenizer = new Tokenizer(aSource, aDelim, true);
        if (tokenizer.countTokens() < 5) {
            return unnamed.b.g("") + aSource;
        }

        String empty = unnamed.b.g("");
        this.parentId = tokenizer.tokenAt(0).equals(empty) ? null : new Integer(tokenizer.tokenAt(0));
        // Unlike the other fields, an empty position becomes -1 rather than null.
        this.position = tokenizer.tokenAt(1).equals(empty) ? new Integer(-1) : new Integer(tokenizer.tokenAt(1));
        this.key = tokenizer.tokenAt(2).equals(empty) ? null : tokenizer.tokenAt(2);
        this.value = tokenizer.tokenAt(3).equals(empty) ? null : tokenizer.tokenAt(3);

        this.path = tokenizer.tokenAt(4).equals(empty) ? null : tokenizer.tokenAt(4);

        return buffer;
    }

    /**
     * Runs an update statement built from this record's id, then calls <code>super.delete()</code>.
     * 
     * @return the result of <code>super.delete()</code>
     */
    @Override
    public boolean delete() throws SQLException {

        // parentId must be set, or this line throws NullPointerException before anything runs.
        String id = unnamed.b.g("") + this.parentId.intValue();

        Statement statement = connection.createStatement();
        statement.executeUpdate(id);
        statement.close();

        // Reached only when the statement above ran without throwing.
        return super.delete();
    }

    /**
     * After this, loadByKey returns false because disabled is set.
     */
    public void markClosed() {
        this.connection = null;
        this.disabled = true;
    }

    /**
     * Extended constructor
     * 
     * @param aConnection
     */
    public UpdatableRecord(Connection aConnection) {
        super(aConnection);
    }

}
