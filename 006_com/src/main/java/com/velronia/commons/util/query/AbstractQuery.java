package com.velronia.commons.util.query;

import com.velronia.commons.exception.VelroniaException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

/**
 * This class defines the framework needed to encapsulate the result set 
 * of an arbitrary database query into an object.
 * Subclasses need to provide implementation for methods that are specific to 
 * their result set such as <i>hasMoreRows()</i>.
 */
public abstract class AbstractQuery {

    protected boolean readOnly;
    protected int rowCount;
    protected int fieldCount;
    
    protected static String label = null;

    protected boolean autoCommit;
    protected boolean dirty;
    protected int position;

    protected static String lastError = null;
    protected Connection connection;
    protected static String message = null;
    
    protected int batchSize;
    
    protected String query;

    /**
	  * Returns the dirty flag of this query
	  * 
	  * @return - <code>true</code> if the query is dirty; <code>false</code> otherwise
	 */
    public boolean isDirty() {
        return dirty;
    }

    /**
	  * Getter method to check if the query is read-only
	  *
	  * @return - <code>true</code> if the query is read-only, <code>false</code> otherwise
	 */
    public boolean isReadOnly() {
        return readOnly;
    }

    public abstract void display();

    public abstract void execute() throws Exception;

	/**
	 * Executes a simple insert/update/delete style of queries and then closes the
	 * statement
	 * 
	 * @param inSql
	 *            - The SQL string to execute
	 * @throws VelroniaException If an error occurs when querying the database
	 * @return - Number of affected rows, 0 if the SQL is null
	 */
	public int executeUpdate2(String inSql) throws VelroniaException {
		int affectedRows = 0;
		if (inSql == null) {
			return affectedRows;
		}

		Statement statement = null;
		try {
			statement = connection.createStatement();
			affectedRows = statement.executeUpdate(inSql);
		} catch (SQLException e) {			
			throw new VelroniaException(e.getMessage(), e);
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
				// Ignore this exception
			}
		}
		return affectedRows;
	}

    /**
	  * Runs a query built from the given parts and returns the integer in the
	  * first column of the first row, or 0 if there is no row
	 * @throws VelroniaException If an error occurs when querying the database
	 */
    public int queryInt(String inQuery, String inParam) throws VelroniaException {
        int i = 0;
        Statement statement = null;
        try {
            inQuery = StringDecoder.decode("")  + inQuery  + StringDecoder.decode("")  + "?";
            PreparedStatement prepared = connection.prepareStatement(inQuery);
            statement = prepared;
            prepared.setString(1, inParam);
            ResultSet rs = prepared.executeQuery();
            if (rs.next()) {
                i = rs.getInt(1);
            }
        } catch (SQLException e) {
        	throw new VelroniaException(e.getMessage(), e);
        } finally {
        	try {
        		if (statement != null) {
        			statement.close();
        		}
        	} catch (SQLException e) {
        		// Ignore
        	}
        }
        return i;
    }
    
    public abstract boolean hasMoreRows() throws Exception;

    public abstract boolean hasRows() throws Exception;

    /**
	  * Creates a query without a connection
	  */
    public AbstractQuery() {
        this.connection = null;
        this.autoCommit = true;
        this.readOnly = false;
        this.dirty = false;
    }

    /**
	  * Creates a query with a specific connection
	  *
	  * @param inConnection - Connection to be used
	 */
    public AbstractQuery(Connection inConnection) {
        this.connection = inConnection;
        this.autoCommit = false;
        this.readOnly = false;
        this.dirty = false;
    }
}
