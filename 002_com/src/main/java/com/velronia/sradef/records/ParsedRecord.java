/*
 * Moves a five-field record (id, name, description, code, value) between delimited text and fields
 * inherited from DataRecord, and loads one row by query. parse and toDelimited use the same field
 * order, and a marker token stands for null, so a record written by toDelimited can be read back
 * by parse. find appends the normalized code to a fixed SQL prefix, binds name and value as
 * parameters, and copies the first matching row into this object through readRow.
 */
package com.velronia.sradef.records;

import com.velronia.sradef.backup.PageProcessor;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.Tokenizer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class ParsedRecord extends DataRecord {

    /**
     * Returns null on success. With fewer than five tokens it returns an error text and leaves
     * every field unchanged.
     */
    public String parse(String aSource, String aDelim) {
        String buffer = null;
        Tokenizer tokenizer = new Tokenizer(aSource, aDelim, true);
        if (tokenizer.countTokens() < 5) {
            return unnamed.b.g("") + aSource;
        }

        // A token equal to this marker becomes null in the matching field.
        String empty = unnamed.b.g("");
        // A non-empty id token that is not a number throws NumberFormatException.
        this.id = tokenizer.tokenAt(0).equals(empty) ? null : new Integer(tokenizer.tokenAt(0));
        this.name = tokenizer.tokenAt(1).equals(empty) ? null : tokenizer.tokenAt(1);
        this.description = tokenizer.tokenAt(2).equals(empty) ? null : tokenizer.tokenAt(2);
        this.code = tokenizer.tokenAt(3).equals(empty) ? null : tokenizer.tokenAt(3);
        this.value = tokenizer.tokenAt(4).equals(empty) ? null : tokenizer.tokenAt(4);

        return buffer;
    }

    /**
     * Each of the five fields is followed by the delimiter, trailing one included, so five fields
     * always give five delimiters; a null field is written as the same marker that parse turns
     * back into null.
     */
    public String toDelimited(final String aDelim) {
        StringBuffer stringBuffer = new StringBuffer();
        final String empty = unnamed.b.g("");

        stringBuffer.append(this.id == null ? empty : this.id.toString()).append(aDelim);
        stringBuffer.append(this.name == null ? empty : this.name).append(aDelim);
        stringBuffer.append(this.description == null ? empty : this.description).append(aDelim);
        stringBuffer.append(this.code == null ? empty : this.code).append(aDelim);
        stringBuffer.append(this.value == null ? empty : this.value.toString()).append(aDelim);

        return stringBuffer.toString();
    }

    /**
     * Returns false without querying when the record is closed or has no connection.
     */
    public boolean find(String aName, String aCode, String aValue) {

        boolean result = false;
        ResultSet resultSet = null;
        PreparedStatement preparedStatement = null;

        String sql = unnamed.b.g("");
        if (this.closed)
            return false;

        // The code becomes part of the SQL text after PageProcessor.normalize, while name and
        // value are bound as parameters 1 and 2.
        sql += PageProcessor.normalize(aCode);

        if (this.connection == null) {
            return false;
        }
        try {
            preparedStatement = this.connection.prepareStatement(sql);
            if (aName == null) {
                preparedStatement.setNull(1, Types.VARCHAR);
            } else {
                preparedStatement.setString(1, aName);
            }
            if (aValue == null) {
                preparedStatement.setNull(2, Types.VARCHAR);
            } else {
                preparedStatement.setString(2, aValue);
            }

            resultSet = preparedStatement.executeQuery();
            // Only the first row is read, even when several match.
            if (resultSet.next()) {
                readRow(resultSet);
                result = true;
            }
        } catch (SQLException e) {
            // On an SQL error the flags are cleared and the error is logged, and result stays
            // false.
            exists = false;
            loaded = false;
            LoggingFW.log(40000, this, e.getMessage(), e);
        } finally {
            try {
                if (resultSet != null)
                    resultSet.close();
                if (preparedStatement != null)
                    preparedStatement.close();
            } catch (SQLException e) {
            }
        }
        this.exists = true;
        this.loaded = false;
        return result;
    }

    public ParsedRecord(Connection aConnection) {
        super(aConnection);
    }

    public ParsedRecord() {
        super();
    }

}
