package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * This class contains CATEGORY table as well as a set of methods to access it.
 * 
 */

public class CategoryList {

	protected Connection	connection;
	protected final boolean	active = true;
	protected int			index;
	protected Vector		categories;
	
	/**
	 * Constructor
	 * @param conn database connection associated with the object
	 */
	public CategoryList(Connection conn){
		this.connection = conn;
	}
	
	/**
	 * Returns a reference to current category
	 * @return current category or null 
	 * 			if the categories are not loaded
	 */
	public ExCATEGORY current(){
		if (null == this.categories)
			return null;
		return (ExCATEGORY)this.categories.elementAt(this.index);
	}
	
	/**
	 * Adds new category into the list
	 * @param catId category id
	 * @param name category name
	 * @param description category description
	 * @param parentTree full tree to the category
	 * @return true if the category was inserted
	 * @throws SQLException on database exceptions
	 */
	public boolean addCategory(Integer catId, String name, String description,
			String parentTree) throws SQLException{
		ExCATEGORY category = new ExCATEGORY(this.connection);
		if (category.insert(catId, name, description, parentTree)){
			this.categories.addElement(category);
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Returns full number of categories in the list
	 * @return number of categories or -1 if the categories
	 * 			are not loaded
	 */
	public int count(){
		if (null == this.categories)
				return -1;
		else
			return this.categories.size();
	}
	/**
	 * Moves the current position to the first category
	 * @return true if the categories are loaded
	 */
	public boolean moveFirst(){
		if (null == this.categories)
			return false;
		this.index = 0;
		return true;
	}

	/**
	 * Moves the current position to the last category
	 * @return true if the categories are loaded
	 */
	public boolean moveLast(){
		if (null == this.categories)
			return false;
		this.index = this.categories.size() - 1;
		return true;
	}

	/**
	 * Moves the current position to the previous category
	 * @return true if the position was moved
	 */
	public boolean movePrevious(){
		if (null == this.categories)
			return false;
		if (this.index > 0){
			this.index -= 1;
			return true;
		}
		else
			return false;
	}	

	/**
	 * Moves the current position to the next category
	 * @return true if the position was moved
	 */
	public boolean moveNext(){
		if (null == this.categories)
			return false;
		if (this.index < this.categories.size() - 1){
			this.index += 1;
			return true;
		}
		else
			return false;
	}	
	
	/**
	 * Loads all the categories
	 * @return 	number of rows loaded
	 * @throws SQLException on database exceptions
	 */
	public int loadAll() throws SQLException{
		return this.loadCategories("");
	}
	
	/**
	 * Loads the categories into CategoryList
	 * @param clause filter appended to the query, ignored if blank
	 * @return 	number of rows loaded
	 * @throws SQLException on database exceptions
	 */
	public int loadCategories(String clause) throws SQLException{
		Statement stmt = null;
		ResultSet rs = null; 
		
		String query = StringDecoder.xorDecode("");
		if (clause.trim().length() > 0)
			query += StringDecoder.xorDecode("") + clause;

		try {
			stmt = this.connection.createStatement();
			rs = stmt.executeQuery(query);
			this.categories = new Vector(100, 100);
			while (rs.next()) {
				ExCATEGORY category  = new ExCATEGORY(this.connection);
				category.fillFromResultSet(rs);
				this.categories.addElement(category);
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
		
		this.index = 0; 	// Go to the first record
		return this.categories.size();
	}

}
