package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * Loads sites using an SQL query
 *
 */

public class SiteLoader extends SiteListBase {

	/**
	 * Constructor
	 * @param connection database connection
	 */
	public SiteLoader(Connection connection) {
		super(connection);
	}
	
	/**
	 * This method loads the sites
	 * @param clause filter appended to the query
	 * @return 	number of the loaded sites
	 * @throws SQLException on database exceptions
	 */
	public int loadSites(String clause) throws SQLException{

		Statement stmt = null;
		ResultSet rs = null; 
		try {
			String query = StringDecoder.xorDecode("");
			query += clause;
			stmt = this.connection.createStatement();
			rs = stmt.executeQuery(query);
			this.sites = new Vector<ExSITE>(100, 100);
			while (rs.next()) {
				ExSITE site  = new ExSITE(this.connection);
				site.fillFromResultSet(rs);
				this.sites.addElement(site);
			}			
		}
		catch (SQLException ex){
			throw ex;
		}
		finally{
			try{
				if (null != stmt){
					stmt.close();
				}
				if (null != rs){
					rs.close();
				}
			}
			catch (SQLException ex){
			}
		}
		
		this.position = 0; 	// Go to the first record
		return this.sites.size();
	}
}
