package com.velronia.syncrify.api.db;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.users.DefaultUserGroupHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public class Exsynusrgroups extends Daosynusrgroups {

	public void addDefaultGroup() throws SQLException {
		insert( 0 , DefaultUserGroupHolder.DEFAULT_GROUP_NAME, 
					AppConfig.getInstance().getStringValue(""), 
					CommonUtil.randomAlphanumeric( 20 ), 
					StringDecoder.decode("") );		
	}
	
	
	
	@Override
	public void fillFromResultSet(ResultSet rs) throws SQLException {
		super.fillFromResultSet(rs);
		if ( MGRPASSWORD != null ) {
			MGRPASSWORD = PasswordCipher.getInstance().decrypt( MGRPASSWORD );
		}
	}
	
	
	
	// Stores the manager password encrypted and restores the plain value afterwards
	@Override
	public boolean post() throws SQLException {
		String epassword = MGRPASSWORD;
		MGRPASSWORD = PasswordCipher.getInstance().encrypt( MGRPASSWORD );
		boolean result = super.post();
		MGRPASSWORD = epassword;
		return result;
	}
	
	
	
	@Override
	public boolean insert() throws SQLException {
		String epassword = MGRPASSWORD;
		MGRPASSWORD = PasswordCipher.getInstance().encrypt( MGRPASSWORD );
		boolean result = super.insert();
		MGRPASSWORD = epassword;
		return result;
	}

	
	
	/**
	 * If the password is null it will be ignored.  
	 * @param userId
	 * @param optionalPassword Ignored if null.
	 * @return True if found, false otherwise. Even if the user ID is found if the password is supplied and it does't match, it will return false.
	 * @throws SQLException
	 */
	public boolean fetchByPk( String userId, String optionalPassword ) throws SQLException {
		if ( readOnly ) return false;

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean result = false;

		if (dbConn == null ) return result; 
		
		// Build the select statement
		StringBuffer buf = new StringBuffer(512);
		buf.append( StringDecoder.decode("") );
		buf.append( StringDecoder.decode("") );
		buf.append( StringDecoder.decode("") );

		try {
			pstmt = dbConn.prepareStatement( buf.toString() );
			pstmt.setString(1, userId);
			rs = pstmt.executeQuery();
	
			if (rs.next()) {
				fillFromResultSet(rs);
				result = true;
			}
			
			// User ID and password must match
			if ( optionalPassword != null && !optionalPassword.equals( getMGRPASSWORD() ) ) {
				result = false;
			}
			
		} catch (SQLException ex){
		    // Mark the record invalid before rethrowing
		    valid = false;
		    dirty = false;			
		    throw ex;
		
		} finally {
			try {
				if ( rs != null ) rs.close();
				if ( pstmt != null ) pstmt.close();
			} catch( SQLException ex1 ) {}
		}
		
	    
		valid = true;
	    dirty = false;			
	    
	    return result;
	}


	
	public Exsynusrgroups(Connection conn) { super(conn); }
	
	public Exsynusrgroups() {	super();	}

	public boolean tableExists() throws SQLException {

		String[] types = { StringDecoder.decode(""), StringDecoder.decode("") };
		
		ResultSet resultSet = dbConn.getMetaData().getTables(null, null, getTableName(), types);
		// A returned row means the table already exists
		if ( resultSet.next() ) {
			LoggingFW.log(10000, this, StringDecoder.decode("") + getTableName() + StringDecoder.decode(""));
			return true;
		}
		return false;		
	}

	
	/**
	 * Creates the user group table if it does not exist yet and adds the default group to it.
	 * @return 1 if the table was created, 0 if it already exists, -1 on error
	 */
	public int createTableIfNecessary() {
		try {
			// Already exists!
			if ( tableExists() ) return 0;
		
			// Create the table
			StringBuffer sql = new StringBuffer(170);
			sql.append( StringDecoder.decode("") ).append( "\r\n" );
			sql.append( StringDecoder.decode("") ).append( "\r\n" );
			sql.append( StringDecoder.decode("") ).append( "\r\n" );
			sql.append( StringDecoder.decode("") ).append( "\r\n" );
			sql.append( StringDecoder.decode("") ).append( "\r\n" );
			sql.append( StringDecoder.decode("") ).append( "\r\n" );
			sql.append( StringDecoder.decode("") ).append( "\r\n" );
		    
			Statement st = dbConn.createStatement();
			st.executeUpdate(sql.toString());
			st.close();
			
			addDefaultGroup(); // Will create the default group in the newly created table
			
			return 1;
		} catch ( SQLException e ) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return -1;
		}
	}

	
	/**
	 * Returns the table name set in the configuration properties.
	 * @return The table name.
	 */
	public String getTableName() {
		return AppConfig.getInstance().getStringValue( StringDecoder.decode(""), StringDecoder.decode("") ); 
	}
}
