/*
 * Stores manager groups in a table named by AppConfig, keeping the manager password encrypted in
 * the database and plain in memory. insert and post encrypt it only for the inherited write and
 * then restore it, and fillFromResultSet decrypts it after each read. createTableIfNecessary adds
 * the default group only when it has just created the table.
 */
package com.velronia.syncrify.api.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.users.DefaultUserGroupHolder;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public class Exsynusrgroups extends Daosynusrgroups{
	
	/**
	 * Returns 0 if the table exists and 1 after creating it and adding the default group. Returns
	 * -1 on any SQLException, including one thrown by addDefaultGroup after the table was created.
	 */
	public int createTableIfNecessary(){
		try {
			if (tableExists())
				return 0;
			else {
				StringBuffer sql = new StringBuffer(170);

				sql.append(StringDecoder.decode("")).append("\r\n");
				sql.append(StringDecoder.decode("")).append("\r\n");
				sql.append(StringDecoder.decode(""))
				  .append("\r\n");
				sql.append(StringDecoder.decode(""))
						.append("\r\n");
				sql.append(StringDecoder.decode(""))
						.append("\r\n");
				sql.append(StringDecoder.decode("")).append("\r\n");
				sql.append(StringDecoder.decode("")).append("\r\n");
				Statement st = dbConn.createStatement();
				st.executeUpdate(sql.toString());
				st.close();
				addDefaultGroup();
				return 1;
			}
		} catch (SQLException ex) {
			LoggingFW.log(40000, this,
					StringDecoder.decode(""));
		}
		return -1;
	}

	/**
	 * Only the email is bound as a parameter. The password is compared afterwards with the
	 * decrypted value that fillFromResultSet stores, and a null managerPassword skips the
	 * comparison, so any matching email counts as found. Returns false without querying when
	 * readOnly or dbConn is null.
	 */
	public boolean fetchByPk(String managerEmail, String managerPassword) throws SQLException {
		if (readOnly)
			return false;

		PreparedStatement sqlFetchByPK = null;
		ResultSet rs = null;
		boolean found = false;

		// insure our connection isn't null
		if (dbConn == null)
			return false;

		try {
			StringBuffer sql = new StringBuffer(512);
			sql.append(StringDecoder.decode(""));
			sql.append(StringDecoder.decode(""));
			sql.append(StringDecoder.decode(""));

			sqlFetchByPK = dbConn.prepareStatement(sql.toString());
			sqlFetchByPK.setString(1, managerEmail);
			rs = sqlFetchByPK.executeQuery();

			// Fill from dataset
			if (rs.next()) {
				fillFromResultSet(rs);
				found = true;
			}
			
			// Compare passwords
			if(managerPassword!=null) {
				if(!managerPassword.equals(this.getMGRPASSWORD())) {
					found = false;
				}
			}
		} catch (SQLException e) {
			// The object is marked not valid and not dirty before the exception is rethrown, and
			// the finally block still closes both resources.
			valid = false;
			dirty = false;
			throw e;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (sqlFetchByPK != null)
					sqlFetchByPK.close();
			} catch (SQLException e2) {
			}
		}
		valid = true;
		dirty = false;
		return found;
	}
	
	/**
	 * Override super.insert() to encrypt the password before insering in DB 
	 */
	@Override
	public boolean insert() throws SQLException {
		// Keeps the plain value so the object holds it again after super.insert writes the
		// encrypted one.
		String s =  MGRPASSWORD;
		MGRPASSWORD = PasswordCipher.getInstance().encrypt(MGRPASSWORD);
		boolean ret = super.insert();
		MGRPASSWORD = s;
		return ret;
	}
	public Exsynusrgroups(Connection conn) {
		super(conn);
	}

	public Exsynusrgroups() {
	}

	/**
	 * Return the table name from the application configuration
	 */
	public String getTableName() {
		return AppConfig.getInstance().getStringValue(StringDecoder.decode(""), StringDecoder.decode(""));
	}
	
	/**
	 * Override super.post() to encrypt the password before posting to DB 
	 */
	@Override
	public boolean post() throws SQLException {
		String s =  MGRPASSWORD;
		MGRPASSWORD = PasswordCipher.getInstance().encrypt(MGRPASSWORD);
		boolean ret = super.post();
		MGRPASSWORD = s;
		return ret;
	}
	
	public boolean tableExists() throws SQLException {
		String[] names = {StringDecoder.decode(""), StringDecoder.decode("")};
		DatabaseMetaData dbmd = dbConn.getMetaData();
		// The name is used as a JDBC table-name pattern with null catalog and schema, and any row
		// returned counts as existing.
		ResultSet rs = dbmd.getTables(null, null, getTableName(), names);
		if(rs.next()) {
			LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(getTableName()).append(StringDecoder.decode("")).toString());
			return true;
		} else {
			return false;
		}
	}
	
	public void addDefaultGroup() throws SQLException {
		// Add default group
		insert(0, DefaultUserGroupHolder.DEFAULT_GROUP_NAME, AppConfig.getInstance().getStringValue(""), FileUtil.randomString(20),StringDecoder.decode(""));
	}
	
	/**
	 * Override super.fillFromResultSet() to decrypt the password after fetching from DB 
	 */
	@Override
	public void fillFromResultSet(ResultSet rs) throws SQLException {
		super.fillFromResultSet(rs);
		// A null password stays null. Any other value is decrypted, so the in-memory value is
		// plain.
		if(MGRPASSWORD!=null) {
			MGRPASSWORD = PasswordCipher.getInstance().decrypt(MGRPASSWORD);
		}
	}

}
