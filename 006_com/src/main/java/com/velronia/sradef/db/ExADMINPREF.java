/*
 * Admin preference record that adds a from-database flag and lets callers drop or attach a
 * connection, switching read-only mode.
 */
package com.velronia.sradef.db;

import java.sql.Connection;

public class ExADMINPREF extends DaoADMINPREF
{
    public static final String USE_FORMATTED_EDITOR = "FormattedEditor";
    protected boolean fromDB;

    public void setFromDB(boolean fromDB)
    {
        this.fromDB = fromDB;
    }

    public boolean isFromDB()
    {
        return fromDB;
    }

    /**
     * Drops the connection and sets read-only; setDbConnection reverses both.
     */
    public void setReadOnly()
    {
        dbConn = null;
        readOnly = true;
    }

    public ExADMINPREF(Connection dbConnection)
    {
        super(dbConnection);
    }

    public ExADMINPREF()
    {
    }

    public void setDbConnection(Connection conn)
    {
        dbConn = conn;
        readOnly = false;
    }
}
