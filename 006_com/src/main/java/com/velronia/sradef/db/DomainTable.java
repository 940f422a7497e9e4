package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import unnamed.StringDecoder;

public class DomainTable
    {
    protected Connection connection;
    protected Vector rows;
    protected int position;
    protected final boolean valid = true;
    


    /**
     * Constructor
     */
    public DomainTable( Connection connection  )
        {

        this.connection = connection;
        }



    /**
     * Load a row-set to the vector
     * @return Number of rows loaded
     */
    public int load() throws SQLException
        {
        return loadWhere("");
        }


    /**
     * Move to first element on row-set loaded
     * @return True if successful, false otherwise
     */
    public boolean first()
        {
        if ( rows == null )
            return false;

        position = 0;
        return true;
        }


    /**
     * Move to last element on row-set loaded
     * @return True if successful, false otherwise
     */
    public boolean last()
        {
        if ( rows == null )
            return false;

        position = rows.size() -1 ;
        return true ;
        }


    /**
     * Navigate to previous record
     * @return True if successful, false otherwise
     */
    public boolean previous()
        {
        if ( rows == null )
            return false;

        if ( position > 0 )
            {
            position--;
            return true;
            }

        return false;
        }


    /**
     * Navigate to next record
     * @return True if successful, false otherwise
     */
    public boolean next()
        {
        if ( rows == null )
            return false;

        if ( position < rows.size()-1 )
            {
            position++;
            return true;
            }

        return false;
        }


    /**
     * Fetch the record at the current row array position.
     * @return Current record
     */
    public ExDOMAINS current()
        {
        if ( rows == null )
            return null;

        return (ExDOMAINS)rows.elementAt(position);
        }


    /**
     * Load a row-set filtered by WhereClause
     * @param filter  WHERE clause
     * @return Number of rows loaded
     */
    public int loadWhere (String filter) throws SQLException
        {
        Statement statement = null;

        ResultSet resultSet = null;

        // base query; a non-empty filter is appended
        String token = StringDecoder.decode("");  // hard coded.
        String query = token ;

        if ( filter.trim().length() > 0 )
            query += StringDecoder.decode("")  // hard coded.
                    + filter;

        try {
            statement = connection.createStatement();

            resultSet = statement.executeQuery (query);

            rows = new Vector(100,100);
            while (resultSet.next())
                {
                ExDOMAINS row;
                row = new ExDOMAINS( connection );
                row.fillFromResultSet (resultSet);
                rows.addElement(row);
                }

            } finally {
                try {
                    if (statement != null)
                        statement.close();
                    if (resultSet != null)
                        resultSet.close ();
                    } catch (SQLException ex) {}
                }

        //  set this to the first element
        position = 0;
        return rows.size();
        }


    /**
     * Insert a record. No intermediate buffering is done.
     *
     * @param  DIRNAME
     * @param  DISPLAYNAME
     * @param  LASTUPDATED
     * @return            True on success, false otherwise
     */
    public boolean insertRow(
            String DIRNAME, 
            String DISPLAYNAME, 
            Timestamp LASTUPDATED            ) throws SQLException
        {
        ExDOMAINS vo = new ExDOMAINS (connection);

        if ( vo.insert (DIRNAME, DISPLAYNAME, LASTUPDATED))
            {
            rows.addElement(vo);
            return true;
            }

        return false;
        }


    /**
     * Number of rows loaded.
     * @return Number of rows, or -1 if nothing has been loaded
     */
    public int count()
        {
        if ( rows == null )
            return -1;

        return rows.size();
        }

    }
