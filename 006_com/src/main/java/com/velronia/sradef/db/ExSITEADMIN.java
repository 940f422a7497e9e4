package com.velronia.sradef.db;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

public class ExSITEADMIN extends DaoSITEADMIN
{
	private MxHost preferences;

	@Override
	public boolean insert() {
		try {
			return super.insert();
		}
		catch (SQLException e) {
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode("")+e.getMessage(),e);
			return false;
		}
	}

	public ExSITEADMIN(Connection dbConn) {
		super(dbConn);
	}

	protected void loadPreferences(){
		MxHost h = new MxHost(dbConn);
		try {
			if(SAID == null)
				h.loadWhere(unnamed.StringDecoder.decode(""));
			else
				h.loadWhere(unnamed.StringDecoder.decode("") + SAID.intValue());

			preferences = h;

			if(preferences.count() <= 0)
				return;

			do {
				preferences.getCurrent().setReadOnly();
			}
			while(preferences.moveNext());
		}
		catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(),e);
		}
	}

	public String getAccessLevelString() {
		StringBuffer out = new StringBuffer();
		int dbAccessLevel = this.ACCESSLEVEL == null? 0 : this.ACCESSLEVEL.intValue();
		if((dbAccessLevel & 4) > 0) {
			out.append(unnamed.StringDecoder.decode(""));
		}
		if((dbAccessLevel & 2) > 0) {
			if(out.length()>0)
				out.append("");
			out.append(unnamed.StringDecoder.decode(""));
		}
		if((dbAccessLevel & 0x10) > 0) {
			if(out.length()>0)
				out.append("");
			out.append(unnamed.StringDecoder.decode(""));
		}
		return out.toString();
	}

	/**
	* Takes a string and "inflates" it to a bunch of member variables
	* depending on the delimiter passed. Could return null or an error
	* message as a string depending on the string, delimiter, and valid
	* value extracted from the string.
	*
	* @param input String to convert and have member variables populated
	* @param delimiter Character that represents the break point between values
	*/
	public String inflate(String input, String delimiter) {
		// Get all values from the string and populate member variables
		Tokenizer condensor = new Tokenizer(input, delimiter, true);
		if(condensor.countTokens() < 6)
			return unnamed.StringDecoder.decode("") + input;

		String nullValue = unnamed.StringDecoder.decode("");

		SAID = condensor.getToken(0).equals(nullValue) ? null : new Integer(condensor.getToken(0));
		SITENAME = condensor.getToken(1).equals(nullValue) ? null : condensor.getToken(1);
		LOGIN = condensor.getToken(2).equals(nullValue) ? null : condensor.getToken(2);
		PASSWORD = condensor.getToken(3).equals(nullValue) ? null : condensor.getToken(3);
		ACCESSLEVEL = condensor.getToken(4).equals(nullValue) ? null : new Integer(condensor.getToken(4));
		CREATEDON = condensor.getToken(5).equals(nullValue) ? null : new Timestamp(FileUtils.parseTimestamp(condensor.getToken(5)));

		return null;
	}

	/**
	* Loads the record matching the given login ID and password
	*
	* @param strLoginID Login ID to look for
	* @param strPasswordRaw Password of the login
	* @return true if a matching record was found, otherwise false
	*/
	public boolean fetchByLoginID(String strLoginID,String strPasswordRaw){
		if(readOnly)
			return false;

		if(strLoginID == null || strPasswordRaw == null)
			return false;

		java.sql.PreparedStatement ps   = null;
		java.sql.ResultSet rs =  null;
		boolean  result = false;

		if( dbConn == null )
			return false;

		//  Construct the SQL statement.
		StringBuffer strSQL = new StringBuffer();

		strSQL.append(unnamed.StringDecoder.decode(""));

		//  Populate the RecordSet by executing the statement.
		try{
			ps = dbConn.prepareStatement(strSQL.toString());
			ps.setString(1, strPasswordRaw);
			ps.setString(2, strLoginID);

			rs = ps.executeQuery();
			if(rs.next()){
				this.fillFromResultSet(rs);
				result = true;
			}

			rs.close();
			ps.close();

			rs = null;
			ps = null;

			// Get the preferences
			this.loadPreferences();
		}
		catch(SQLException e){
			valid = false;
			dirty = false;
			LoggingFW.log(40000, this, e.getMessage(), e);
		} finally {
			try {
				if(rs != null)
					rs.close();
				if(ps != null)
					ps.close();
			}
			catch (SQLException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}

		//  Set the state of valid.
		valid = true;
		dirty = false;

		return(result);
	}

	public ExSITEADMIN(){
	}

	public void setReadOnly(){
		dbConn = null;
		readOnly = true;
	}

	public MxHost getPreferences(){
		return preferences;
	}

	/**
	* Take the current object and generate a flat-file record in which
	* values are separated by the field separator character passed to
	* the routine.
	*
	* @param fieldSep Character that should separate the records
	*/
	public String flattenRecord(String fieldSep) {

		StringBuffer strRC = new StringBuffer();
		String nullValue = unnamed.StringDecoder.decode("");

		strRC.append(this.SAID == null? nullValue : this.SAID.toString()).append(fieldSep);
		strRC.append(this.SITENAME == null? nullValue : this.SITENAME).append(fieldSep);
		strRC.append(this.LOGIN == null? nullValue : this.LOGIN).append(fieldSep);
		strRC.append(this.PASSWORD == null? nullValue : this.PASSWORD).append(fieldSep);
		strRC.append(this.ACCESSLEVEL == null? nullValue : this.ACCESSLEVEL.toString()).append(fieldSep);
		strRC.append(this.CREATEDON == null? nullValue : this.CREATEDON.toString()).append(fieldSep);

		return(strRC.toString());
	}

	public boolean fetchByLoginID(String strLoginID, String passwordRaw, String siteName){
		if(readOnly)
			return false;

		if(strLoginID == null ||  siteName==null || passwordRaw == null)
			return false;

		java.sql.PreparedStatement ps   = null;
		java.sql.ResultSet rs =  null;
		boolean  result = false;

		if( dbConn == null )
			return false;

		//  Construct the SQL statement.
		StringBuffer strSQL = new StringBuffer();
		strSQL.append(unnamed.StringDecoder.decode(""));

		//  Populate the RecordSet by executing the statement.
		try{
			ps = dbConn.prepareStatement(strSQL.toString());

			ps.setString(1, siteName);
			ps.setString(2, strLoginID);
			ps.setString(3, passwordRaw);

			rs = ps.executeQuery();
			if(rs.next()){
				this.fillFromResultSet(rs);
				result = true;
			}

			rs.close();
			ps.close();

			rs = null;
			ps = null;

			// Get the preferences
			this.loadPreferences();
		}
		catch(SQLException e){
			valid = false;
			dirty = false;
			LoggingFW.log(40000, this, e.getMessage(), e);
		} finally {
			try {
				if(rs != null)
					rs.close();
				if(ps != null)
					ps.close();
			}
			catch (SQLException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}

		//  Set the state of valid.
		valid = true;
		dirty = false;

		return(result);
	}
	
}
