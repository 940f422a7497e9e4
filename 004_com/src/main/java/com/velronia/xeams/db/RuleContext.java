/*
 * Maps one table row, identified by a string key plus an integer parent id, onto fields with dirty
 * and saved flags, and loads, inserts, updates and deletes it through prepared statements on the
 * given connection. The no-argument constructor leaves the object disabled, so its database
 * methods return false at once; only the connection constructor enables them. Each SQL text is
 * built on first use and cached in its field. originalKey and originalParentId keep the key last
 * read or written, which update binds to find the stored row after setters changed the key.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import unnamed.StringDecoder;

public class RuleContext
{
    protected String	key		= null;
	/**
	 * Key as last loaded or written; update matches the stored row on this value, so the row can
	 * still be found after setKey changes key.
	 */
	protected String	originalKey;

    protected Integer	parentId;

    protected Integer	priority;

    protected String	detail;

    protected Timestamp	timestamp;

    protected Integer	size;

    /**
     * Cleared only by the connection constructor; while true, delete, insert, update and loadByKey
     * return false without using the connection.
     */
    protected boolean	disabled	= true;

    /**
     * Set by every setter and cleared by insert, update, loadByKey and clearDirty;
     * fillFromResultSet and insertWith change fields without setting it.
     */
    protected boolean	dirty;

    /**
     * True after a successful insert, update or completed loadByKey, false after delete; loadByKey
     * sets it even when no row matched.
     */
    protected boolean	saved;

    /**
     * selectSql and the three SQL fields below stay null until their method first runs, then hold
     * the built text.
     */
    protected String	selectSql = null;

    protected String	updateSql = null;

    protected String	insertSql = null;

    protected String	deleteSql = null;

    protected Connection	connection	= null;

    protected Connection	altConnection = null;

    /**
     * Parent id as last loaded or written; paired with originalKey as the match values in update.
     */
    protected Integer	originalParentId;

    /**
     * Without a connection the object stays disabled, so only its getters and setters have effect.
     */
    public RuleContext()
    {
        this.connection = null;
        this.disabled = true;
        this.dirty = false;
        this.saved = false;
    }

    public RuleContext(Connection connection)
    {
        this.connection = connection;
        this.disabled = false;
        this.dirty = false;
        this.saved = false;
    }

    /**
     * Returns true if data the object has been saved; false if not, for example,
     * after a delete.
     */
    public boolean getSaved()
    {
        return this.saved;
    }

    public Integer getSize()
    {
        return size;
    }

    /**
     * Like every setter here, it marks the object dirty even when the value is unchanged and
     * writes nothing; insert or update must be called to store it.
     */
    public void setSize(Integer size)
    {
        this.size = size;
        this.dirty = true;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
        this.dirty = true;
    }

    public Integer getParentId()
    {
        return parentId;
    }

    public void setParentId(Integer parentId)
    {
        this.parentId = parentId;
        this.dirty = true;
    }

    public Integer getPriority()
    {
        return priority;
    }

    public void setPriority(Integer priority)
    {
        this.priority = priority;
        this.dirty = true;
    }

    public String getDetail()
    {
        return detail;
    }

    public void setDetail(String detail)
    {
        this.detail = detail;
        this.dirty = true;
    }

    public Timestamp getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp)
    {
        this.timestamp = timestamp;
        this.dirty = true;
    }

    /**
     * Copies the cursor's current row into the fields and records the key and parent id as
     * originals, leaving dirty and saved as they were. ResultSet.getInt returns 0 for SQL NULL, so
     * a null parent id, priority or size column loads as 0, not null.
     */
    public void fillFromResultSet(ResultSet resultSet) throws SQLException
    {
        
        this.key = resultSet.getString(StringDecoder.decode(""));

        this.originalKey = this.key;

        this.parentId = new Integer(resultSet.getInt(StringDecoder.decode("")));

        this.originalParentId = this.parentId;

        this.priority = new Integer(resultSet.getInt(""));

        this.detail = resultSet.getString("");

        this.timestamp = resultSet.getTimestamp(StringDecoder.decode(""));

        this.size = new Integer(resultSet.getInt(""));

    }

    public boolean getDirty()
    {
        return this.dirty;
    }

    /**
     * clears the "dirty flag"
     */
    public void clearDirty()
    {
        this.dirty = false;
    }

    /**
     * loadByKey binds key at parameter 1 and parent id at 2, so this text must hold those two
     * placeholders in that order.
     */
    private String buildSelectSql()
    {
        StringBuffer query = new StringBuffer(512);
        query.append(StringDecoder.decode(""));
        query.append(StringDecoder.decode(""));
        query.append(StringDecoder.decode(""));

        return query.toString();
    }

    /**
     * insert binds six parameters in this order: key, parent id, priority, detail, timestamp,
     * size.
     */
    private String buildInsertSql()
    {
        StringBuffer query = new StringBuffer(512);
        query.append(StringDecoder.decode(""));
        query.append(StringDecoder.decode(""));
        query.append(StringDecoder.decode(""));
        return query.toString();
    }

    /**
     * update binds eight parameters: the six column values as in insert, then the original key and
     * original parent id.
     */
    private String buildUpdateSql()
    {
        StringBuffer query = new StringBuffer(512);
        query.append(StringDecoder.decode(""));
        query.append(StringDecoder.decode(""));
        query.append(StringDecoder.decode(""));
        return query.toString();
    }

    /**
     * delete binds key at parameter 1 and parent id at 2.
     */
    private String buildDeleteSql()
    {
        StringBuffer query = new StringBuffer(512);
        query.append(StringDecoder.decode(""));
        query.append(StringDecoder.decode(""));
        return query.toString();
    }

    /**
     * Matches the row on the current key and parentId, not the originals. Returns true whenever
     * the statement runs, even if it matched no row, since the update count is not read.
     */
    public boolean delete() throws SQLException
    {
        if (disabled)
            return false;

        PreparedStatement statement = null;
        if (this.connection == null)
            return false;

        if (deleteSql == null)
            deleteSql = buildDeleteSql();

        try
        {

            statement = connection.prepareStatement(deleteSql);
            // The second setNull argument is a java.sql.Types code: 12 is VARCHAR and 4 is
            // INTEGER.
            if (this.key == null)
                statement.setNull(1, 12);
            else statement.setString(1, this.key);

            if (this.parentId == null)
                statement.setNull(2, 4);
            else statement.setInt(2, this.parentId);

            statement.executeUpdate();
            statement.close();

            // Only saved changes; the fields and dirty flag keep their values.
            this.saved = false;

        }
        catch (SQLException sqlEx)
        {
            throw sqlEx;
        }
        finally
        {
            try
            {
                if (statement != null)
                {
                    statement.close();
                    statement = null;
                }
            }
            catch (SQLException sqlEx2)
            {
            }
        }
        return true;
    }

    /**
     * Writes all six fields; on success the current key and parent id become the originals, so a
     * later update matches this new row.
     */
    public boolean insert() throws SQLException
    {
        if (disabled)
            return false;

        PreparedStatement statement = null;
        if (this.connection == null)
            return false;

        try
        {

            if (insertSql == null)
                insertSql = buildInsertSql();

            statement = connection.prepareStatement(insertSql);
            if (this.key == null)
                statement.setNull(1, 12);
            else statement.setString(1, this.key);

            if (this.parentId == null)
                statement.setNull(2, 4);
            else statement.setInt(2, this.parentId);

            if (this.priority == null)
                statement.setNull(3, 4);
            else statement.setInt(3, this.priority);

            // Types code 1 is CHAR; detail is still bound with setString when present.
            if (this.detail == null)
                statement.setNull(4, 1);
            else statement.setString(4, this.detail);

            // Types code 93 is TIMESTAMP.
            if (this.timestamp == null)
                statement.setNull(5, 93);
            else statement.setTimestamp(5, this.timestamp);

            if (this.size == null)
                statement.setNull(6, 4);
            else statement.setInt(6, this.size);

            statement.executeUpdate();
            statement.close();

            this.saved = true;
            this.dirty = false;
            this.originalKey = this.key;
            this.originalParentId = this.parentId;

        }
        catch (SQLException sqlEx)
        {
            throw sqlEx;
        }
        finally
        {
            try
            {
                if (statement != null)
                    statement.close();
            }
            catch (SQLException sqlEx2)
            {
            }
        }
        return true;

    }

    /**
     * Rewrites the row found by the original key and parent id, so for a row loaded as key a,
     * parent 1 and then given setKey(b), the stored key changes from a to b.
     */
    public boolean update() throws SQLException
    {
        if (disabled)
            return false;

        PreparedStatement statement = null;
        if (this.connection == null)
            return false;

        if (updateSql == null)
            updateSql = buildUpdateSql();

        try
        {

            statement = connection.prepareStatement(updateSql);
            if (this.key == null)
                statement.setNull(1, 12);
            else statement.setString(1, this.key);

            if (this.parentId == null)
                statement.setNull(2, 4);
            else statement.setInt(2, this.parentId);

            if (this.priority == null)
                statement.setNull(3, 4);
            else statement.setInt(3, this.priority);

            if (this.detail == null)
                statement.setNull(4, 1);
            else statement.setString(4, this.detail);

            if (this.timestamp == null)
                statement.setNull(5, 93);
            else statement.setTimestamp(5, this.timestamp);

            if (this.size == null)
                statement.setNull(6, 4);
            else statement.setInt(6, this.size);

            // Parameters 7 and 8 are the match values and take the originals, not the fields just
            // bound.
            if (this.key == null)
                statement.setNull(7, 12);
            else statement.setString(7, this.originalKey);

            if (this.parentId == null)
                statement.setNull(8, 4);
            else statement.setInt(8, this.originalParentId);

            statement.executeUpdate();
            statement.close();

            // Promoting the new key to original lets a second update find the row just written.
            this.originalKey = this.key;
            this.originalParentId = this.parentId;

            this.saved = true;
            this.dirty = false;

        }
        catch (SQLException sqlEx)
        {
            throw sqlEx;
        }
        finally
        {
            try
            {
                if (statement != null)
                {
                    statement.close();
                }
            }
            catch (SQLException sqlEx2)
            {
            }
        }
        return true;
    }

    /**
     * Sets all six fields directly, storing action in size, then calls insert; the fields stay
     * changed even when insert returns false or throws.
     */
    public boolean insertWith(String key, Integer parentId, Integer priority, String detail, Timestamp timestamp, Integer action) throws SQLException
    {
        this.key = key;
        this.parentId = parentId;
        this.priority = priority;
        this.detail = detail;
        this.timestamp = timestamp;
        this.size = action;

        return insert();
    }

    /**
     * Queries by the arguments, not the object's own key fields. On a match the first row fills
     * the fields and true is returned; with no match the fields are untouched and false is
     * returned.
     */
    public boolean loadByKey(final String key, final Integer parentId) throws SQLException
    {
        if (disabled)
            return false;

        PreparedStatement statement = null;
        if (this.connection == null)
            return false;

        boolean found = false;
        ResultSet resultSet = null;
        if (selectSql == null)
            selectSql = buildSelectSql();

        try
        {
            statement = connection.prepareStatement(this.selectSql);

            if (key == null)
                statement.setNull(1, 12);
            else statement.setString(1, key);

            if (parentId == null)
                statement.setNull(2, 4);
            else statement.setInt(2, parentId);

            resultSet = statement.executeQuery();
            if (resultSet.next())
            {
                fillFromResultSet(resultSet);
                found = true;
            }

        }
        catch (SQLException sqlEx)
        {
            // A failed query clears both flags before the exception propagates.
            this.saved = false;
            this.dirty = false;
            throw sqlEx;
        }
        finally
        {
            try
            {
                if (resultSet != null)
                    resultSet.close();

                if (statement != null)
                    statement.close();

            }
            catch (SQLException sqlEx2)
            {
            }
        }

        // Reached with or without a match, so a lookup that found nothing still leaves saved true.
        this.saved = true;
        this.dirty = false;

        return found;
    }

}
