/*
 * Maps one database row onto the inherited fields DID, SITENAME, HOSTNAME and CREATEDON, and
 * reads, inserts, updates or deletes that row over the JDBC connection given to the constructor.
 * Each operation builds its statement text once through a get*String method, caches it in a field,
 * binds fields by position and closes statements in finally blocks. insert runs inside a manual
 * transaction and reads the new key back into DID, while post updates the row keyed by org_DID.
 * The valid and dirty flags record whether the fields mirror a stored row and have unsaved
 * changes.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import unnamed.StringDecoder;

public class DaoDOMAINS extends VODOMAINS {

  /**
   * Cached statement texts, built on first use by the matching get*String method and reused for
   * every later call on this instance.
   */
  protected String selectSQLString = null;
    protected String insertSQLString = null;
    protected String updateSQLString = null;
    protected String deleteSQLString = null;
    protected Connection dbConn = null;
    /**
     * Stays true for the no-argument constructor, so delete, fetchByPk, insert and post all return
     * false there without touching the database.
     */
    protected boolean readOnly = true;
    protected boolean valid = false;

    /**
     * Detached instance with no connection; it can hold values but every database operation
     * returns false.
     */
    public DaoDOMAINS() {
        dirty = false;
    }

    /**
     * Only this constructor clears readOnly, so a row can be loaded or written only through an
     * instance built with a connection.
     */
    public DaoDOMAINS( Connection pConn ) {
        dbConn = pConn;
        readOnly = false;
        dirty = false;
    }

    /**
     * Removes the row keyed by the current DID, binding SQL NULL when DID is null, and returns
     * true once the statement has run, even if it matched no row.
     */
    public boolean delete() throws SQLException {
        if( readOnly ) {
            return( false );
        }
        if( dbConn == null ) {
            return( false );
        }
        if( deleteSQLString == null ) {
            deleteSQLString = getDeleteString();
        }
        PreparedStatement pstmt = null;
        try {
            pstmt = dbConn.prepareStatement( deleteSQLString );
            if( DID == null ) {
                pstmt.setNull( 1, Types.INTEGER );
            } else {
                pstmt.setInt( 1, DID.intValue() );
            }
            pstmt.executeUpdate();
            pstmt.close();

            // The fields keep their values, but valid now reports that they no longer mirror a
            // stored row.
            valid = false;
        } catch( SQLException exc ) {
            throw(exc );
        } finally {
            try {
                if( pstmt != null ) {
                    pstmt.close();
                }
            } catch( SQLException exc ) {
                // do nothing
            }
        }
        return( true );
    }

    /**
     * The parameter shadows the field DID, so the key bound is the argument; the field changes
     * only through fillFromResultSet when a row is found.
     */
    public boolean fetchByPk( Integer DID ) throws SQLException {
        if( readOnly ) {
            return( false );
        }
        if( dbConn == null ) {
            return( false );
        }
        if( selectSQLString == null ) {
            selectSQLString = getSelectString();
        }
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        boolean blnFound = false;
        try {
            pstmt = dbConn.prepareStatement( selectSQLString );
            if( DID == null ) {
                    pstmt.setNull( 1, Types.INTEGER );
                } else {
                    pstmt.setInt( 1, DID.intValue() );
                }
            rs = pstmt.executeQuery();
            // Only the first row is read; if none comes back the fields keep their old values and
            // false is returned.
            if( rs.next() ) {
                fillFromResultSet( rs );
                blnFound = true;
            }
        } catch( SQLException exc ) {
            // On failure both flags are cleared before rethrowing.
            valid = false;
            dirty = false;
            throw( exc);
        } finally {
            try {
                if( rs != null ) {
                    rs.close();
                }
                if( pstmt != null ) {
                    pstmt.close();
                }
            } catch( SQLException exc1 ) {
                // do nothing
            }

        }
        // Reached whether or not a row was found, so valid is true even when the result is false.
        valid = true;
        dirty = false;
        return( blnFound );
    }

    /**
     * Inserts the current fields, then reads the generated key into DID within the same
     * transaction.
     */
    public boolean insert() throws SQLException {
        if( readOnly ) {
            return( false );
        }
        if( dbConn == null ) {
            return( false );
        }
        PreparedStatement pstmt = null;
        try {
            // Auto-commit is off so that the insert and the key read-back commit together or are
            // rolled back together.
            dbConn.setAutoCommit(false);

            if( insertSQLString == null ) {
                insertSQLString = getInsertString();
            }
            pstmt = dbConn.prepareStatement( insertSQLString );

            if( SITENAME == null ) {
                pstmt.setNull( 1, Types.VARCHAR );
            } else {
                pstmt.setString( 1, SITENAME );
            }

            if( HOSTNAME == null ) {
                pstmt.setNull( 2, Types.VARCHAR );
            } else {
                pstmt.setString( 2, HOSTNAME );
            }

            if( CREATEDON == null ) {
                pstmt.setNull( 3, Types.TIMESTAMP );
            } else {
                        pstmt.setTimestamp( 3, CREATEDON );
            }

            pstmt.executeUpdate();
            pstmt.close();
            // Flags are set before the commit, so they stay set if the read-back or the commit
            // later fails.
            valid = true;
            dirty = false;

            // Get it back...
            String sql =  StringDecoder.decode( "" );

            Statement stmt = dbConn.createStatement();
            ResultSet rs = stmt.executeQuery(  sql );
            // With no result row, DID keeps whatever value it held before the insert.
            if ( rs.next() )
              DID = new Integer( rs.getInt( 1) );

            rs.close();
            stmt.close();

            // org_DID records the key of the stored row, which post uses to target its update.
            this.org_DID = this.DID;

            dbConn.commit();
            dbConn.setAutoCommit(true);

        } catch( SQLException exc ) {
            // Rolls back the partial insert and restores auto-commit before rethrowing the
            // original exception.
            dbConn.rollback();
            dbConn.setAutoCommit(true);
            throw( exc );
        } finally {
            try {
                if( pstmt != null ) {
                    pstmt.close();
                }
            } catch( SQLException exc ) {
                // do nothing
            }
        }
        return( true );
    }

    /**
     * Copies the arguments into the fields before delegating, so they stay set even when insert
     * returns false.
     */
    public boolean insert(
               String pSITENAME,
               String pHOSTNAME,
               java.sql.Timestamp pCREATEDON) throws SQLException {
        this.SITENAME = pSITENAME;
        this.HOSTNAME = pHOSTNAME;
        this.CREATEDON = pCREATEDON;
         return insert();
    }

    /**
     * Writes the three data fields to the row identified by org_DID and returns true after the
     * update runs, whether or not a row matched.
     */
    public boolean post() throws SQLException {
        if( readOnly ) {
            return( false );
        }
        if( dbConn == null ) {
            return( false );
        }
        if( updateSQLString == null ) {
            updateSQLString = getUpdateString();
        }
        PreparedStatement pstmt = null;
        try {
            pstmt = dbConn.prepareStatement( updateSQLString );

            if( SITENAME == null ) {
                pstmt.setNull( 1, Types.VARCHAR );
            } else {
                pstmt.setString( 1, SITENAME );
            }

            if( HOSTNAME == null ) {
                pstmt.setNull( 2, Types.VARCHAR );
            } else {
                pstmt.setString( 2, HOSTNAME );
            }

            if( CREATEDON == null ) {
                pstmt.setNull( 3, Types.TIMESTAMP );
            } else {
                        pstmt.setTimestamp( 3, CREATEDON );
            }

            // The key parameter is NULL when DID is null; otherwise it comes from org_DID, the key
            // last loaded or inserted, not from DID itself.
            if( DID == null ) {
                        pstmt.setNull( 4, Types.INTEGER );
                    } else {
                        pstmt.setInt( 4, org_DID.intValue() );
                    }

            pstmt.executeUpdate();
            pstmt.close();
        } catch( SQLException exc ) {
            throw( exc );
        } finally {
            try {
                if( pstmt != null ) {
                    pstmt.close();
                }
            } catch( SQLException exc ) {
                // do nothing
            }
        }
        // After a successful update, the current DID becomes the key that the next post will
        // target.
        this.org_DID = this.DID;
        valid = true;
        dirty = false;
        return( true );
    }

    public boolean isValid() {
        return( valid );
    }

    @Override
    public boolean isDirty() {
        return( dirty );
    }

    /**
     * Reads columns by name rather than position, so the result set only needs to contain those
     * four columns; org_DID is reset so post targets this row.
     */
    public void fillFromResultSet( ResultSet rs ) throws SQLException {
        DID  = new Integer( rs.getInt( StringDecoder.decode( "" ) ) );
        org_DID = DID;
        SITENAME  = rs.getString(StringDecoder.decode( "" ) );
        HOSTNAME  = rs.getString(StringDecoder.decode( "" ) );
        CREATEDON  = rs.getTimestamp(StringDecoder.decode( "" ) );
    }

    /**
     * Statement text for fetchByPk, with one parameter, the key.
     */
    protected String getSelectString() {
        StringBuffer buf = new StringBuffer( 512 );
        buf.append( StringDecoder.decode( "" ) );
        buf.append( StringDecoder.decode( "" ) );
        buf.append( StringDecoder.decode( "" ) );

        return( buf.toString() );
    }

    /**
     * Statement text for insert, with parameters 1 to 3 bound as SITENAME, HOSTNAME and CREATEDON.
     */
    protected String getInsertString() {
        StringBuffer buf = new StringBuffer( 512 );
        buf.append( StringDecoder.decode( "" ) );
        buf.append( StringDecoder.decode( "" ) );
        buf.append( StringDecoder.decode( "" ) );
        return( buf.toString() );
    }

    /**
     * Statement text for post, with the three data fields as parameters 1 to 3 and the key as
     * parameter 4.
     */
    protected String getUpdateString() {
        StringBuffer buf = new StringBuffer( 512 );
        buf.append( StringDecoder.decode( "" ) );
        buf.append( StringDecoder.decode( "" ) );
        buf.append( StringDecoder.decode( "" ) );
        return( buf.toString() );
    }

    /**
     * Statement text for delete, with the key as its single parameter.
     */
    protected String getDeleteString() {
        StringBuffer buf = new StringBuffer( 512 );
        buf.append( StringDecoder.decode( "" ) );
        buf.append( StringDecoder.decode( "" ) );
        return( buf.toString() );
    }
}
