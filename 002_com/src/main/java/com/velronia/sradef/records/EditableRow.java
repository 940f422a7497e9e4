package com.velronia.sradef.records;

import java.sql.Connection;

public class EditableRow extends JdbcEntity {
    protected boolean modified;

    public static final String FORMATTED_EDITOR = "FormattedEditor";

    /**
     * Sets a new connection and marks this object as open.
     * 
     * @param aConnection
     */

    public void setConnection(Connection aConnection) {
        this.connection = aConnection;
        this.closed = false;
    }

    /**
     * Drops the connection and marks this object as closed.
     */

    public void disconnect() {
        this.connection = null;
        this.closed = true;
    }

    /** Parameterized Constructor */

    public EditableRow(Connection aConnection) {
        super(aConnection);
    }

    /** Initialization Constructor */

    public EditableRow() {
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean aModified) {
        modified = aModified;
    }

}
