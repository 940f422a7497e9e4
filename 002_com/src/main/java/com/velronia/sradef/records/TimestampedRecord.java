/*
 * Handles a four-field record (id, code, label, timestamp) on top of TimestampedRecordDao. parse
 * and toDelimited convert between fields and delimited text in the same order. A marker token
 * stands for null in both directions, and the timestamp token goes through FileUtils.parseDate.
 * insert fills in a missing timestamp before delegating. findByKey builds its SQL from the key,
 * binds the region, maps the first row and sets the persisted and dirty flags.
 */
package com.velronia.sradef.records;

import com.velronia.sradef.backup.PageProcessor;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.Tokenizer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class TimestampedRecord extends TimestampedRecordDao {

    /**
     * Returns null on success; with fewer than four tokens it returns an error text and changes no
     * field.
     */
    public Object parse(String aSource, String aDelim) {

        String buffer = null;
        Tokenizer tokenizer = new Tokenizer(aSource, aDelim);
        if (tokenizer.countTokens() < 4) {
            return unnamed.b.g("") + aSource;
        }

        String empty = unnamed.b.g("");
        this.id = tokenizer.tokenAt(0).equals(empty) ? null : new Integer(tokenizer.tokenAt(0));

        this.code = tokenizer.tokenAt(1).equals(empty) ? null : tokenizer.tokenAt(1);
        this.label = tokenizer.tokenAt(2).equals(empty) ? null : tokenizer.tokenAt(2);
        // FileUtils.parseDate supplies the value from which the Timestamp is built; a marker token
        // leaves the timestamp null.
        this.timestamp = tokenizer.tokenAt(3).equals(empty) ? null : new Timestamp(FileUtils.parseDate(tokenizer.tokenAt(3)));

        return buffer;
    }

    public TimestampedRecord(Connection aConnection) {
        super(aConnection);
    }

    /**
     * Only a null timestamp is replaced with the current time, so a timestamp that is already set
     * is kept. An SQLException from the superclass is logged and reported as false.
     */
    @Override
    public boolean insert() {
        try {
            if (timestamp == null) {
                timestamp = new Timestamp(System.currentTimeMillis());
            }
            return super.insert();
        } catch (SQLException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
        }
        return false;
    }

    public TimestampedRecord() {
        super();
    }

    /**
     * Returns false when closed or without a connection. A null or empty key selects one fixed SQL
     * suffix; otherwise the normalized key is put into the SQL text. The region is bound as
     * parameter 1, as SQL NULL when it is null.
     */
    public boolean findByKey(String key, String region) throws SQLException {
        String PERFORMANCE = unnamed.b.g("");
        boolean result = false;

        ResultSet rs = null;
        PreparedStatement ps = null;

        if (closed)
            return false;

        String sql = PERFORMANCE;
        if (key == null || key.isEmpty()) {
            sql += unnamed.b.g("");
        } else {
            sql += unnamed.b.g("") + PageProcessor.normalize(key) + "";
        }

        if (connection == null) {
            return false;
        }
        try {
            ps = connection.prepareStatement(sql);
            if (region == null) {
                ps.setNull(1, Types.VARCHAR);
            } else {
                ps.setString(1, region);
            }

            rs = ps.executeQuery();
            // Only the first matching row is mapped into this object.
            if (rs.next()) {
                mapRow(rs);
                result = true;
            }
        } catch (SQLException e) {
            // Flags are cleared before the exception is rethrown to the caller.
            persisted = false;
            dirty = false;
            throw e;
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (ps != null)
                    ps.close();
            } catch (SQLException ex) {
            }
        }
        // Reached after any query that ran without error, so persisted is set true even when no
        // row matched.
        this.persisted = true;
        this.dirty = false;
        return result;
    }

    /**
     * Writes id, code, label and timestamp, each followed by the delimiter; the timestamp uses
     * Timestamp.toString.
     */
    public String toDelimited(final String aDelim) {
        StringBuffer stringBuffer = new StringBuffer();
        final String empty = unnamed.b.g("");

        stringBuffer.append(this.id == null ? empty : this.id.toString()).append(aDelim);
        stringBuffer.append(this.code == null ? empty : this.code).append(aDelim);
        stringBuffer.append(this.label == null ? empty : this.label).append(aDelim);

        stringBuffer.append(this.timestamp == null ? empty : this.timestamp.toString()).append(aDelim);

        return stringBuffer.toString();
    }
}
