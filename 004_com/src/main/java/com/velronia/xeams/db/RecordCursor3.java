/*
 * Loads TimestampedStore rows from one JDBC connection into a vector and moves a position index
 * over them. The list is null until loadRecords or loadAll runs, and in that state the move
 * methods return false, getCount returns -1 and getCurrent returns null. Each load builds a new
 * list and sets the position to 0. addRecord inserts through a new TimestampedStore and appends it
 * to the list only if the insert succeeds.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class RecordCursor3{
	
	/**
	 * Null before the first load, then filled with TimestampedStore objects in result-set order.
	 */
	protected Vector records;
	/**
	 * Zero-based position used by getCurrent and changed by the move methods.
	 */
	protected int index;
	protected Connection connection;
	protected final boolean cached = true;
	
	public boolean moveNext(){			
	    if (records == null){
	        return false;
	    }
	
	    // With 4 rows the index can rise to 3 at most; a call at 3 returns false and leaves the
	    // index where it was.
	    if (index < records.size() - 1){
	        index++;
	        return true;
	    }else{
	        return false;
	    }
	}
	public boolean moveLast(){
		if (records == null){
		    return false;
		}
		
		index = records.size() - 1;
		return true;
	}
	
	public int loadRecords(String criteria) throws SQLException{
	    	Statement st = null;
	    	ResultSet rs = null;
	    	
	
		String sql = unnamed.StringDecoder.decode("");
	
		// Criteria are added only when non-blank, which is how loadAll, passing an empty string,
		// gets the unfiltered query.
		if (criteria.trim().length() > 0){
		    sql += unnamed.StringDecoder.decode("") + criteria;
		}
	
		try{	        
	            st = connection.createStatement();
	            rs = st.executeQuery(sql);
	
	            // Each load starts a fresh vector, so earlier entries, including ones added by
	            // addRecord, are dropped.
	            records = new Vector(100, 100);
	    
	            while (rs.next()){
	                TimestampedStore obj = new TimestampedStore(connection);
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
	
	public TimestampedStore getCurrent(){			
		if (records == null){
		    return null;
		}
		
		return (TimestampedStore) records.elementAt(index);
	}
	public boolean moveFirst(){
		if (records == null){
		    return false;
		}
		
		index = 0;
		return true;
	}
	public int getCount(){
		if (records == null){
		    return -1;
		}
		
		return records.size();
	}
	public int loadAll() throws SQLException{
	    	return loadRecords("");
	}
	public boolean addRecord(java.lang.String k,
							 Integer v,
							 java.lang.String p,
							 java.lang.String S,
							 java.lang.String A,
							 java.lang.String n,
							 java.lang.String c,
							 java.lang.String C,
							 java.lang.String c2,
							 java.lang.String ro,
							 Integer r,
							 java.lang.String ap,
							 java.lang.String apu,
							 java.sql.Timestamp vu,
							 Integer c3) throws SQLException{
		
		TimestampedStore value = new TimestampedStore(connection);
		
		// All fifteen values go to setFieldsAndInsert in the order received, and the list changes
		// only when it returns true.
		if (value.setFieldsAndInsert(k,v,p,S,A,n,c,C,c2,ro,r,ap,apu,vu,c3)){
		    records.addElement(value);
		    return true;
		}else{
		    return false;
		}
		
				
	}
	public RecordCursor3(Connection connection_arg) {
		super();
		connection = connection_arg;
	}
}
