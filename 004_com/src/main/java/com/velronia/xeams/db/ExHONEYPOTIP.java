package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public class ExHONEYPOTIP extends DaoHONEYPOTIP {
	
	public ExHONEYPOTIP () {
		super();
	}

    public ExHONEYPOTIP(Connection connection) {
		super(connection);
	}

	/** 
	 * Retrieves a single record for the given IP address.
	 *
	 * @param  IP the IP address to look up
	 * @return boolean true if the item exists else false.
	 */
	public boolean fetchByIP(String IP) {
		if (readOnly)				// Bean flagged read only.
			return false;

		ResultSet rset 		= null;
		Statement stmt 		= null;
		boolean fetchStatus = false;

        if (dbConn == null)
            return false;

        IP	=  StringDecoder.decode("") + IP + "";

        try {

            stmt 	= dbConn.createStatement();
            rset	= stmt.executeQuery(IP);
            if (rset.next()) {
                fillFromResultSet(rset);
                fetchStatus = true;
            }

        } catch (SQLException exp) {

        		// Mark the bean invalid and log the failure.
            valid 	= false;
            dirty 	= false;

            LoggingFW.log(40000, this, StringDecoder.decode("") + IP + StringDecoder.decode("") + exp.getMessage(), exp);

        } finally {


            try {
                if (rset != null)
                    rset.close();
                if (stmt != null)
                    stmt.close();
            } catch (SQLException exp) {
                ; 	// Ops! Ignore this exception.
            }

        }

        valid 	= true;
        dirty 	= false;
        return fetchStatus;
    }


    /** 

     * Insert Bean without first fetching it.
     * The caller expects that the bean has all the required values set for
     * the insert to be successful.
     *
     * PreparedStatement.executeUpdate() is used.
     *
     */
	public boolean insertWithoutFetch() throws SQLException {

		if (readOnly)				// Bean flagged read only.
			return false;

		PreparedStatement pstmt = null;
		boolean insertStatus 	= false;

        if (dbConn == null)
            return false;

		try {

			if (insertSQLString == null)
				insertSQLString = getInsertString();

			pstmt = dbConn.prepareStatement(insertSQLString);
			if (IPADDRESS == null) {
				pstmt.setNull(1,java.sql.Types.VARCHAR);
			} else {
				pstmt.setString(1,IPADDRESS);
			}
			if (REASON == null) {
				pstmt.setNull(2,java.sql.Types.VARCHAR);
			} else {
				pstmt.setString(2,REASON);
			}
			if (SCORE == null) {
				pstmt.setNull(3,java.sql.Types.INTEGER);
			} else {
				pstmt.setInt(3,SCORE.intValue());
			}
			if (LASTUPDATED == null) {
				pstmt.setNull(4,java.sql.Types.TIMESTAMP);
			} else {
				pstmt.setTimestamp(4,LASTUPDATED);
			}
			if (PROFILEID == null) {
				pstmt.setNull(5,java.sql.Types.INTEGER);
			} else {
				pstmt.setInt(5,PROFILEID.intValue());
			}
			pstmt.executeUpdate();
			pstmt.close();

			// All set, Update instance variables and return.
			insertStatus = true;
			valid = true;
			dirty = false;

        } catch (SQLException exp) {
            throw exp;

        } finally {

            try {
                if (pstmt != null)
                    pstmt.close();
            } catch (SQLException exp) {
                ; 	// Ops! Ignore this exception.
            }
        }

        return insertStatus;
    }
}
