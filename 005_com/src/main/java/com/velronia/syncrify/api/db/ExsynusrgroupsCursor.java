/*
 * Holds a list of Exsynusrgroups records loaded by query or fetchAll and moves an index over that
 * list. Until a query runs, groups is null: the navigation methods return false, current returns
 * null and size returns -1. Each query replaces the list and resets position to 0.
 */
package com.velronia.syncrify.api.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * A simple readable and writeable cursor.
 */
public class ExsynusrgroupsCursor {

    protected Connection dbConn;
    /**
     * Null until the first query; addGroup needs it loaded because it appends to it.
     */
    protected List<Exsynusrgroups> groups;
    protected int position;

    protected final boolean enabled = true;
    public ExsynusrgroupsCursor(Connection dbConn) {
		this.dbConn = dbConn;
	}

    public boolean addGroup( Integer groupId, String groupName, String password, String repRecipient, String repPath ) throws SQLException {
    	Exsynusrgroups grp = new Exsynusrgroups( dbConn );
    	// Only a successful insert adds the record to the loaded list.
    	if ( grp.insert( groupId, groupName, password, repRecipient, repPath ) ) {
    		groups.add( grp );
    		return true;
    	} else {
    		return false;
    	}
    	
    }    
    
    public Exsynusrgroups current() {
        if (groups == null) {
            return null;
        }
        // On an empty loaded list, position 0 is out of range, so get throws
        // IndexOutOfBoundsException.
        return groups.get(position);
    }
    
    public int fetchAll() throws SQLException {
        // An empty clause adds nothing to the base statement, so every row is read.
        return query("");
    }

    public boolean first() {
        if (groups == null) {
            return false;
        }
        position = 0;
        return true;
    }
    
    public boolean previous() {
        if (groups == null) {
            return false;
        }

        if (position > 0) {
            position--;
            return true;
        } else {
            return false;
        }
    }
    public boolean last() {
        if (groups == null) {
            return false;
        }
        // On an empty list this leaves position at -1.
        position = groups.size()-1;
        return true;
    }
    public boolean next() {
        if (groups == null) {
            return false;
        }

        // Stops at the last index and returns false there, leaving position unchanged.
        if (position < groups.size()-1) {
            position++;
            return true;
        } else {
            return false;
        }
    }
    

    public int query(String sqlWhereClause) throws SQLException {
        
        ResultSet rs = null;

        Statement stmt = null;
        
        String sql = StringDecoder.decode("");
        // sqlWhereClause must be non-null because trim is called on it; blank text leaves the base
        // statement as it is.
        if ( sqlWhereClause.trim().length() > 0 ) sql += StringDecoder.decode("") + sqlWhereClause;
        try {
	        stmt = dbConn.createStatement();
	        rs =  stmt.executeQuery(sql);
	        // If createStatement or executeQuery fails, the previous list stays in place.
	        groups =  new Vector<Exsynusrgroups>(100, 100);
	        while( rs.next() ) {
	            Exsynusrgroups rec = new Exsynusrgroups(dbConn);
	            rec.fillFromResultSet(rs);
	            groups .add( rec );
	        }
        } catch ( SQLException ex ) {
            throw ex;
        } finally {
        	try {
	        	if ( stmt != null ) stmt.close();
	        	if ( rs != null ) rs.close();
        	} catch ( SQLException e2 ) {}

        }
        position = 0;
        return groups.size();
    }
    
    public int size() {
        
        // -1 marks a cursor that was never loaded, as distinct from an empty result of 0.
        if (groups == null) return -1;
        return groups.size();
        
    }
}
