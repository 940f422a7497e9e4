/*
 * Loads rows of the users table into memory as ExSynusers objects and walks through them with a
 * position index. loadRows or loadAll must run first, because it creates the rows list.
 * insertSynuser appends to that list, and every navigation method checks it for null. Each row
 * object keeps the cursor's connection.
 */
package com.velronia.syncrify.api.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import unnamed.StringDecoder;

public class SynusersCursor {
    protected Connection connection;
    /**
     * Null until loadRows runs; each successful load replaces it.
     */
    protected Vector<ExSynusers> rows;
    /**
     * Index into rows that stays within 0..size-1, except after moveToLast on an empty list, where
     * it becomes -1.
     */
    protected int position;
    protected final boolean ready = true;

	public SynusersCursor(Connection con) {
		super();
		connection=con;
	}
	/**
	 * Builds a new ExSynusers on the same connection and appends it only when its insert reports
	 * success; rows starts null, so a load must come first.
	 */
	public boolean insertSynuser(String login, String password, String full, String rep, String mgr, String active, Integer quota, Integer drdays, Timestamp ct, String sel, String allow, Integer day, Long count, String recipient, Integer ver) throws SQLException {
		ExSynusers user=new ExSynusers(connection);
		if ( user.insert(login, password, full, rep, mgr, active, quota, drdays, ct, sel, allow, day, count, recipient, ver) ){
			rows.addElement(user);
			return true;		
		}else {
			return false;
		}
	}

	public int loadRows(String where) throws SQLException{
        Statement stm=null;
        ResultSet rs=null;

		DaoSynusers dao=new DaoSynusers(connection);
        
        String tab = dao.getTableName();
        // An extra fragment goes between the query parts only when DaoSynusers reports that the
        // altered field exists.
        String alt = ( dao.doesAlteredFieldExist() ) ? StringDecoder.decode("") : "";
        String sql = StringDecoder.decode("")+alt+StringDecoder.decode("")+tab;
       
        // where is a raw SQL condition appended to the query
        if ( where.trim().length() > 0 ) {
            sql += StringDecoder.decode("")+where;
        }
        
        try {
            // do a query to get the data from the database.
            stm=connection.createStatement();
            rs=stm.executeQuery(sql);
            // Created only after the query succeeds, so a failing query leaves the previous rows
            // in place; it starts with capacity 100 and grows by 100.
            rows=new Vector<ExSynusers>(100,100);
            
            while(rs.next()){
            	ExSynusers newObject = new ExSynusers(connection);
            	newObject.fillFromResultSet(rs);                
                rows.addElement(newObject);
            }
        } catch(SQLException se){
            throw se;
        } finally {
            try {
                // Close failures are ignored so they cannot replace the load result or the
                // exception being thrown.
                if ( stm != null) stm.close();
                if ( rs != null) rs.close();
            }catch (SQLException se){}
            finally {
                stm=null;
                rs=null;
            }
        }
        // Each load puts the position back on the first row.
        position = 0;
        return rows.size();
    }

	public int loadAll() throws SQLException {
    
		return loadRows("");

	}

    public boolean moveToFirst(){
        if (rows==null){
            return false;
        }
        position=0;
        return true;
    }

    public boolean moveToLast(){
        if (rows==null){
            return false;
        }
        // With three rows this sets position 2; with none it sets -1.
        position=rows.size()-1;
        return true;
    }

    public boolean moveNext(){
        if (rows==null){
            return false;
        }
        
        // Stops at the last index without moving: with three rows, moves from 0 and 1 succeed, and
        // a move from 2 returns false.
        if ( position < rows.size()-1 ){
            position++;
            return true;
        }
        else {
            return false;
        }    
    }

    public boolean movePrevious(){
        if (rows==null){
            return false;
        }
        if (position > 0){
            position--;
            return true;
        }
        else {
            return false;
        }
    }

    public ExSynusers getCurrent(){
        if (rows==null){
            return null;
        }else {
            // elementAt throws when rows is empty or position is -1, so check getRowCount first.
            return (ExSynusers)rows.elementAt(position);
        }
    }

    public int getRowCount(){
        if (rows==null){
            // -1 means nothing was loaded yet, which is distinct from an empty load returning 0.
            return -1;
        }else{
            return rows.size(); 
        }
    }

}
