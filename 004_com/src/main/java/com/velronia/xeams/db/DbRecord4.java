/*
 * Holds one row of fifteen fields and moves it to and from a JDBC connection through prepared
 * statements whose SQL text is built lazily and cached per instance. loadByKey fills the fields
 * from the first matching row, while insert, update and delete write them back, binding parameters
 * by position. Setters mark the record dirty, a successful load, insert or update clears that flag
 * and sets saved, and delete clears saved. An instance made with the no-arg constructor is
 * disabled, and every database method on it returns false without touching the connection.
 */
package com.velronia.xeams.db;

import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class DbRecord4 {
	protected String key;
	protected Integer recordId;
	protected String description;
	protected String label;
	protected String email;
	protected String phone;
	protected String name;
	protected String owner;
	protected String city;
	protected String address;
	protected Integer status;
	protected String title;
	protected String comment;
	protected Timestamp modifiedTime;
	protected Integer rank;
	/**
	 * Identity from the last load, insert or update; insert binds these as parameters 16 and 17.
	 */
	protected String originalKey;
	protected Integer originalId;
	/**
	 * Each stays null until the matching method first runs, which then builds and keeps the text
	 * for later calls.
	 */
	protected String selectSql = null;
	protected String updateSql = null;
	protected String insertSql = null;
	protected String deleteSql = null;
	protected Connection connection = null;
	protected Connection spareConnection = null;
	/**
	 * Set only by the no-arg constructor; a disabled instance answers false from every database
	 * method.
	 */
	protected boolean disabled = false;
	/**
	 * Raised by every setter even when the value is unchanged, and cleared by a load, insert,
	 * update or clearDirty.
	 */
	protected boolean dirty = false;
	/**
	 * True after a load (including one that matched no row), insert or update; false after delete
	 * or a failed load.
	 */
	protected boolean saved = false;
	/**
	 * With no connection the record is disabled, so it can hold values but never reach the
	 * database.
	 */
	public DbRecord4 () {
		this.connection = null;
		this.disabled = true;
		this.dirty = false;
		this.saved = false;
	}	
	/**
	 * A null connection here leaves the record enabled, but each database method still returns
	 * false on the null check.
	 */
	public DbRecord4 (Connection connection) {
		this.connection = connection;
		this.disabled = false;
		this.dirty = false;
		this.saved = false;
	}
	/**
	 * Concatenates decoded fragments into the statement text; callers cache the result, so it runs
	 * once per instance.
	 */
	private String buildSelectSql(){
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return(sb.toString());
	}
	private String buildUpdateSql(){
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return(sb.toString());
	}
	private String buildInsertSql(){
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return(sb.toString());
	}
	private String buildDeleteSql(){
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return(sb.toString());
	}
	/**
	 * Binds key as parameter 1 and recordId as parameter 2, using SQL NULL for Java nulls, and
	 * returns true only when a row came back. The result set and statement are closed in finally,
	 * and errors from closing are swallowed so they cannot hide the query outcome.
	 */
	public boolean loadByKey(String key, Integer recordId) throws SQLException{
		if (disabled)
			return false;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		if (connection == null)
			return false;
		if (selectSql == null)
			selectSql = buildSelectSql();
		boolean bRet = false;
		try{
		stmt = connection.prepareStatement(selectSql);
		if(key==null) stmt.setNull(1,Types.VARCHAR);
		else stmt.setString(1,key);
		if(recordId==null) stmt.setNull(2,Types.INTEGER);
		else stmt.setInt(2,recordId.intValue());
		rs = stmt.executeQuery();
		// Only the first row is read; any further matches are ignored.
		if(rs.next()){
			loadFromResultSet(rs);
			bRet = true;
		}
		}
		catch (SQLException e) {
			// On a failed query the flags are cleared before rethrowing, so callers see an
			// unsaved, clean record.
			saved= false;
			dirty = false;
			throw e;
		}
		finally{
			try {if(rs!=null) rs.close();if(stmt!=null) stmt.close();
				} catch (SQLException e) {}
		}
		// Reached whether or not a row matched, so a miss still leaves saved true and dirty false.
		saved= true;
		dirty = false;
		return bRet;
	}
	/**
	 * Binds all fifteen fields in order as parameters 1 to 15. Phone, title and comment are bound
	 * as CHAR when null and the other strings as VARCHAR. Returns true once the statement
	 * executes, without checking how many rows changed.
	 */
	public boolean update() throws SQLException{
		if (disabled)
			return false;
		PreparedStatement stmt = null;
		if (connection == null)
			return false;
		try{
			if (updateSql == null)
				updateSql = buildUpdateSql();
			stmt = connection.prepareStatement(updateSql);
			if(key==null) stmt.setNull(1,Types.VARCHAR);
			else stmt.setString(1,key);
			if(recordId==null) stmt.setNull(2,Types.INTEGER);
			else stmt.setInt(2,recordId.intValue());
			if(description==null) stmt.setNull(3,Types.VARCHAR);
			else stmt.setString(3,description);
			if(label==null) stmt.setNull(4,Types.VARCHAR);
			else stmt.setString(4,label);
			if(email==null) stmt.setNull(5,Types.VARCHAR);
			else stmt.setString(5,email);
			if(phone==null) stmt.setNull(6,Types.CHAR);
			else stmt.setString(6,phone);
			if(name==null) stmt.setNull(7,Types.VARCHAR);
			else stmt.setString(7,name);
			if(owner==null) stmt.setNull(8,Types.VARCHAR);
			else stmt.setString(8,owner);
			if(city==null) stmt.setNull(9,Types.VARCHAR);
			else stmt.setString(9,city);
			if(address==null) stmt.setNull(10,Types.VARCHAR);
			else stmt.setString(10,address);
			if(status==null) stmt.setNull(11,Types.INTEGER);
			else stmt.setInt(11,status.intValue());
			if(title==null) stmt.setNull(12,Types.CHAR);
			else stmt.setString(12,title);
			if(comment==null) stmt.setNull(13,Types.CHAR);
			else stmt.setString(13,comment);
			if(modifiedTime==null) stmt.setNull(14,Types.TIMESTAMP);
			else stmt.setTimestamp(14,modifiedTime);
			if(rank==null) stmt.setNull(15,Types.INTEGER);
			else stmt.setInt(15,rank.intValue());
			stmt.executeUpdate();
			stmt.close();
			saved= true;
			dirty = false;
			// After a successful write the stored identity follows the current key and recordId.
			originalKey = key;
			originalId = recordId;
			}
		catch (SQLException e) {
			throw e;
		}
		finally{
			try {if(stmt!=null) stmt.close();} catch (SQLException e) {}
		}
		return true;
	}
	/**
	 * Binds only key and recordId; dirty and the original identity are left as they were, only
	 * saved drops to false.
	 */
	public boolean delete() throws SQLException{
		if (disabled)
			return false;
		PreparedStatement stmt = null;
		if (connection == null)
			return false;
		try{
		if (deleteSql == null)
			deleteSql = buildDeleteSql();
		stmt = connection.prepareStatement(deleteSql);
		if(key==null) stmt.setNull(1,Types.VARCHAR);
		else stmt.setString(1,key);
		if(recordId==null) stmt.setNull(2,Types.INTEGER);
		else stmt.setInt(2,recordId.intValue());
		stmt.executeUpdate();
		stmt.close();
		saved= false;
		}
		catch (SQLException e) {
			throw e;
		}
		finally{
			try {if(stmt!=null) stmt.close();} catch (SQLException e) {}
		}
		return true;
	}	
	/**
	 * Binds the same fifteen fields as update in the same positions, then adds the stored identity
	 * as parameters 16 and 17.
	 */
	public boolean insert() throws SQLException{
		if (disabled)
			return false;
		PreparedStatement stmt = null;
		if (connection == null)
			return false;
		try{
		if (insertSql == null)
			insertSql = buildInsertSql();
		stmt = connection.prepareStatement(insertSql);
		if(key==null) stmt.setNull(1,Types.VARCHAR);
		else stmt.setString(1,key);
		if(recordId==null) stmt.setNull(2,Types.INTEGER);
		else stmt.setInt(2,recordId.intValue());
		if(description==null) stmt.setNull(3,Types.VARCHAR);
		else stmt.setString(3,description);
		if(label==null) stmt.setNull(4,Types.VARCHAR);
		else stmt.setString(4,label);
		if(email==null) stmt.setNull(5,Types.VARCHAR);
		else stmt.setString(5,email);
		if(phone==null) stmt.setNull(6,Types.CHAR);
		else stmt.setString(6,phone);
		if(name==null) stmt.setNull(7,Types.VARCHAR);
		else stmt.setString(7,name);
		if(owner==null) stmt.setNull(8,Types.VARCHAR);
		else stmt.setString(8,owner);
		if(city==null) stmt.setNull(9,Types.VARCHAR);
		else stmt.setString(9,city);
		if(address==null) stmt.setNull(10,Types.VARCHAR);
		else stmt.setString(10,address);
		if(status==null) stmt.setNull(11,Types.INTEGER);
		else stmt.setInt(11,status.intValue());
		if(title==null) stmt.setNull(12,Types.CHAR);
		else stmt.setString(12,title);
		if(comment==null) stmt.setNull(13,Types.CHAR);
		else stmt.setString(13,comment);
		if(modifiedTime==null) stmt.setNull(14,Types.TIMESTAMP);
		else stmt.setTimestamp(14,modifiedTime);
		if(rank==null) stmt.setNull(15,Types.INTEGER);
		else stmt.setInt(15,rank.intValue());
		if(key==null) stmt.setNull(16,Types.VARCHAR);
		else stmt.setString(16,originalKey);
		if(recordId==null) stmt.setNull(17,Types.INTEGER);
		else stmt.setInt(17,originalId.intValue());
		stmt.executeUpdate();
		stmt.close();
		// Only after the statement succeeds does the stored identity take the current key and
		// recordId.
		originalKey = key;
		originalId = recordId;
		saved = true;
		dirty = false;
		}
		catch (SQLException e) {
			throw e;
		}
		finally{
			try {if(stmt!=null) stmt.close();} catch (SQLException e) {}
		}
		return true;
	}
	/**
	 * Assigns all fifteen fields directly, without raising dirty, then writes them with update. If
	 * the record is disabled or has no connection, the fields are still replaced but the call
	 * returns false.
	 */
	public boolean populateAndUpdate(String key,Integer recordId,String description,String label,String email,String phone,String name,String owner,String city,String address,Integer status,String title,String comment,Timestamp modifiedTime,Integer rank) throws SQLException{
		this.key = key;
		this.recordId = recordId;
		this.description = description;
		this.label = label;
		this.email = email;
		this.phone = phone;
		this.name = name;
		this.owner = owner;
		this.city = city;
		this.address = address;
		this.status = status;
		this.title = title;
		this.comment = comment;
		this.modifiedTime = modifiedTime;
		this.rank = rank;
		return update();
	}
	public String getKey() {
		return key;
	}
	public Integer getRecordId() {
		return recordId;
	}
	public String getDescription() {
		return description;
	}
	public String getLabel() {
		return label;
	}
	public String getEmail() {
		return email;
	}
	public String getPhone() {
		return phone;
	}
	public String getName() {
		return name;
	}
	public String getOwner() {
		return owner;
	}
	public String getCity() {
		return city;
	}
	public String getAddress() {
		return address;
	}
	public Integer getStatus() {
		return status;
	}
	public String getTitle() {
		return title;
	}
	public String getComment() {
		return comment;
	}
	public Timestamp getModifiedTime() {
		return modifiedTime;
	}
	public Integer getRank() {
		return rank;
	}
	/**
	 * Each setter only assigns and flags the record dirty; nothing is written until insert or
	 * update.
	 */
	public void setKey(String key) {
		this.key = key;
		this.dirty = true;
	}
	public void setRecordId(Integer recordId) {
		this.recordId = recordId;
		this.dirty = true;
	}
	public void setDescription(String description) {
		this.description = description;
		this.dirty = true;
	}
	public void setLabel(String label) {
		this.label = label;
		this.dirty = true;
	}
	public void setEmail(String email) {
		this.email = email;
		this.dirty = true;
	}
	public void setPhone(String phone) {
		this.phone = phone;
		this.dirty = true;
	}
	public void setName(String name) {
		this.name = name;
		this.dirty = true;
	}
	public void setOwner(String owner) {
		this.owner = owner;
		this.dirty = true;
	}
	public void setCity(String city) {
		this.city = city;
		this.dirty = true;
	}
	public void setAddress(String address) {
		this.address = address;
		this.dirty = true;
	}
	public void setStatus(Integer status) {
		this.status = status;
		this.dirty = true;
	}
	public void setTitle(String title) {
		this.title = title;
		this.dirty = true;
	}
	public void setComment(String comment) {
		this.comment = comment;
		this.dirty = true;
	}
	public void setModifiedTime(Timestamp modifiedTime) {
		this.modifiedTime = modifiedTime;
		this.dirty = true;
	}
	public void setRank(Integer rank) {
		this.rank = rank;
		this.dirty = true;
	}
	public boolean isDirty() {
		return dirty;
	}
	/**
	 * Reads the current row by column name and also resets the stored identity to the loaded key
	 * and id. JDBC getInt returns 0 for SQL NULL, so a null recordId, status or rank column
	 * arrives here as Integer 0, not null. Leaves dirty and saved alone; loadByKey sets them
	 * afterwards.
	 */
	public void loadFromResultSet(ResultSet rs) throws SQLException{
		this.key=rs.getString(StringDecoder.decode(""));
		this.originalKey=key;
		this.recordId=new Integer(rs.getInt(StringDecoder.decode("")));
		this.originalId=recordId;
		this.description=rs.getString("");
		this.label=rs.getString(StringDecoder.decode(""));
		this.email=rs.getString("");
		this.phone=rs.getString(StringDecoder.decode(""));
		this.name=rs.getString(StringDecoder.decode(""));
		this.owner=rs.getString(StringDecoder.decode(""));
		this.city=rs.getString(StringDecoder.decode(""));
		this.address=rs.getString(StringDecoder.decode(""));
		this.status=new Integer(rs.getInt(""));
		this.title=rs.getString(StringDecoder.decode(""));
		this.comment=rs.getString("");
		this.modifiedTime=rs.getTimestamp(StringDecoder.decode(""));
		this.rank=new Integer(rs.getInt(""));
	}
	/**
	 * Marks the record clean without writing anything, so later setter changes are the only ones
	 * isDirty reports.
	 */
	public void clearDirty(){
		dirty = false;
	}
	public boolean isSaved() {
		return saved;
	}
}
