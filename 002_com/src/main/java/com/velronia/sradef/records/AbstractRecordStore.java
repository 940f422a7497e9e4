/*
 * Abstract base for a record store that holds a JDBC connection plus load, freshness, detach and
 * error state, leaving refresh, flush, validate and reset to subclasses. The no-argument
 * constructor leaves the connection null and marks the store fresh, while the connection
 * constructor marks it not fresh; both start attached and unloaded.
 */
package com.velronia.sradef.records;

import java.sql.Connection;

public abstract class AbstractRecordStore {

    protected boolean loaded;

    protected boolean fresh;

    protected int retryCount;

    protected boolean detached;

    protected int maxRows;

    protected int timeout;

    /**
     * These names are static, so one value is shared by every instance of every subclass, and
     * setting it from one store changes it for all.
     */
    protected static String tableName=null;
    protected static String schemaName=null;
    protected static String keyName=null;

    protected Connection connection; // the database connection to use for database access

    protected int errorCode;

    protected String lastError;

    public boolean isDetached() { return detached;}

    public abstract boolean refresh() throws Exception;

    public boolean isLoaded() { return loaded; }

    /** Default constructor */
    public AbstractRecordStore() {
        this.connection= null;
        fresh= true;
        detached= false;
        loaded= false;
    }

    public abstract void flush() throws Exception;

    public abstract boolean validate() throws Exception;

    /**
     * Constructor that accepts the database connection
     * @param connection is the database connection
     */
    public AbstractRecordStore(Connection connection) {
        this.connection= connection;
        fresh= false;
        detached= false;
        loaded= false;
    }

    public abstract void reset();
}
