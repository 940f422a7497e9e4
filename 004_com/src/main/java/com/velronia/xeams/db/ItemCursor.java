/*
 * Keeps an in-memory list of LicenseManager rows read through one JDBC connection and walks it
 * with a position index. loadRecords or loadAll must run first: until then records is null, so the
 * move methods return false, getCount returns -1 and getCurrent returns null. Loading replaces the
 * list and puts the position on the first row. addItem writes a new row to the database and
 * appends it to the list without moving the position.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class ItemCursor{
	

	/**
	 * Null until the first load; afterwards it holds LicenseManager objects in the order the query
	 * returned them.
	 */
	protected Vector records;
	/**
	 * Zero-based position in records that getCurrent reads.
	 */
	protected int index;
	protected Connection connection;
	protected final boolean cached = true;
	
	public ItemCursor(Connection connection_arg) {
		super();
		connection = connection_arg;
	}
	public boolean moveNext(){			
	    if (records == null){
	        return false;
	    }
	
	    // Stops at the last element: with 3 rows the index goes 0, 1, 2, and the next call returns
	    // false and leaves it at 2.
	    if (index < records.size() - 1){
	        index++;
	        return true;
	    }else{
	        return false;
	    }
	}
	public boolean moveFirst(){
		if (records == null){
		    return false;
		}
		
		index = 0;
		return true;
	}
	public boolean movePrevious(){
		if (records == null){
		    return false;
		}
		
		if (index > 0){
		    index--;
		    return true;
		}else{
		    return false;
		 }
	}
	public int loadRecords(String criteria) throws SQLException{
    	Statement st = null;
    	ResultSet rs = null;
    	
	
		String sql = unnamed.StringDecoder.decode("");
	
		// Criteria are appended only when they hold non-blank text; loadAll passes an empty
		// string, so no criteria are added.
		if (criteria.trim().length() > 0){
		    sql += unnamed.StringDecoder.decode("") + criteria;
		}
	
		try{	        
            st = connection.createStatement();
            rs = st.executeQuery(sql);

            // A new vector replaces any earlier list, so a reload drops items that addItem
            // appended before.
            records = new Vector(100, 100);
    
            while (rs.next()){
            	LicenseManager obj = new LicenseManager(connection);
                obj.loadFromResultSet(rs);
                records.addElement(obj);
            }
		} catch (SQLException e){
		    throw e;
		} finally {
		    try{
		        if (st != null) st.close();
		        if (rs != null) rs.close();
		    }catch(SQLException e){}
		}

        index = 0;
        return records.size();
	
	}
	public int getCount(){
		if (records == null){
		    return -1;
		}
		
		return records.size();
	}
	public boolean moveLast(){
		if (records == null){
		    return false;
		}
		
		index = records.size() - 1;
		return true;
	}
	public int loadAll() throws SQLException{
    	return loadRecords("");
	}
	
    public LicenseManager getCurrent(){			
		if (records == null){
		    return null;
		}
		
		return (LicenseManager) records.elementAt(index);
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////////////
//  Create functions           
///////////////////////////////////////////////////////////////////////////////////////////////////////////////    
	public boolean addItem(java.lang.String id,
						 Integer mailboxId,
						 Integer expiresAfter,
						 java.lang.String expireOnDate,
						 java.sql.Timestamp addedOn,
						 Integer userCount) throws SQLException{
		LicenseManager item = new LicenseManager(connection);		
		// The item joins the list only when setFieldsAndInsert reports success.
		if (item.setFieldsAndInsert(id, mailboxId, expiresAfter, expireOnDate, addedOn, userCount)){
		    records.addElement(item);
		    return true;
		}
		return false;					
	}	    
   
}
