package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import unnamed.StringDecoder;

public class MappingTable
    {
    protected Connection connection;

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
    public ExMAPPING current()
        {
        if ( rows == null )
            return null;

        return (ExMAPPING)rows.elementAt(position);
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
                ExMAPPING row;
                row = new ExMAPPING(connection);
                row.fillFromResultSet (resultSet);
                rows.addElement(row);
                }
            } finally {
                try {
                    if (statement != null)
                        statement.close();
                    if (resultSet != null)
                        resultSet.close();
                } catch (SQLException ex) {
                }
            }

        //  set this to the first element
        position = 0;
        return rows.size();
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


    /**
     * Insert a record. No intermediate buffering is done.
     *
     * @param  FROMSITE
     * @param  TOSITE
     * @param  V4HTTP
     * @param  SAFILEPATHC
     * @param  PRIORITY
     * @param  STATUS
     * @param  XREF
     * @param  LASTUPDATED
     * @param  CREATEDON
     * @param  SAID
     * @param  FROMPATH
     * @return            True on success, false otherwise
     */
    public boolean insertRow(
            String FROMSITE, 
            String TOSITE, 
            String V4HTTP, 
            String SAFILEPATHC, 
            Integer PRIORITY, 
            String STATUS, 
            String XREF, 
            Timestamp LASTUPDATED, 
            Timestamp CREATEDON, 
            Integer SAID, 
            String FROMPATH             ) throws SQLException
        {
        ExMAPPING vo = new ExMAPPING (connection);

        if ( vo.insert (FROMSITE, TOSITE, V4HTTP, SAFILEPATHC, PRIORITY, STATUS, XREF, LASTUPDATED, CREATEDON, SAID, FROMPATH ))
            {
            rows.addElement(vo);
            return true;
            }

        return false;
        }
        
    protected final boolean valid = true;

    /**
     * A vector of all the rows loaded into memory.
     */
    protected Vector rows;

    /**
     * Current position of row array.
     */
    protected int position;



   /**
    * Constructor
    */
    public MappingTable( Connection connection )
        {
        this.connection = connection;

        }


    }
