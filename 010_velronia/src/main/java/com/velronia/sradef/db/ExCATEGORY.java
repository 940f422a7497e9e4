/*
 * Extends the CATEGORY data access object with tree-aware helpers and text serialization.
 * getFullQualifiedName reads ancestor ids from PARENTTREE, loads each one with a separate object
 * on the same connection, and joins their descriptions ahead of this record's own. delete runs a
 * decoded statement keyed by CATID and then calls the parent delete. getPageCount runs a decoded
 * integer query keyed by CATID. fetchByCategoryName repeats the inherited fetch flow but matches
 * on the category name within a site. flattenRecord and inflate convert the five fields to and
 * from one separated string.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.TemplateRenderer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import unnamed.StringDecoder;

/**
 * Extended business object: CATEGORY
 *
 */

public class ExCATEGORY  extends DaoCATEGORY 
{
	public ExCATEGORY(Connection dbConn1) 
	{
		super ( dbConn1);
	}

	public String getFullQualifiedName (String separator)
	{
		StringBuffer sb = new StringBuffer();
		
		// The loop starts at token 1, so token 0 of the split PARENTTREE is never looked up.
		CommandLine cmdLine = new CommandLine ( PARENTTREE, StringDecoder.decode(""));
		for ( int i = 1; i < cmdLine.getTokenCount(); i++)
		{
			try
			{
				// A new object for each ancestor leaves this record's fields untouched; an
				// ancestor that is missing or fails to load is skipped and the loop moves on.
				ExCATEGORY cat = new ExCATEGORY (dbConn);
				if ( cat.fetchByPk ( new Integer ( cmdLine.getToken ( i))) == true)
				{
					// The separator goes only between names: ancestors A and B with this record C
					// and separator "/" give "A/B/C".
					if ( sb.length() > 0) sb.append ( separator);
					sb.append ( cat.getDESCRIPTION());
				}
			}
			catch ( java.sql.SQLException e)
			{
				LoggingFW.log ( 40000, this, e.getMessage(), e);
			}
		}
		if ( sb.length() > 0) sb.append ( separator);
		sb.append ( getDESCRIPTION());
		return sb.toString();
	}
	/* Runs a cleanup statement for this category, then deletes it */
	@Override
	public boolean delete() throws java.sql.SQLException
	{
		// CATID must be set, because calling intValue on null throws before anything runs.
		String sql = StringDecoder.decode("") + CATID.intValue();
		Statement state = dbConn.createStatement();
		state.executeUpdate ( sql);
		state.close();

		return super.delete();
	}
	public int getPageCount()
	{
		StringListQuery slq = new StringListQuery (  dbConn);
		String sql = StringDecoder.decode("") + CATID.intValue();		
		try
		{
			return slq.queryInt (sql);
		}
		catch ( java.sql.SQLException e)
		{
			// Any SQL failure is logged and reported as zero pages.
			LoggingFW.log ( 40000, this, e.getMessage(), e);
			return 0;
		}
	}
	public boolean fetchByCategoryName ( String categoryName, String siteName)
			throws java.sql.SQLException
	{
		if (readOnly) return false;
		PreparedStatement state=null;
		ResultSet rs = null;
		boolean ans = false;
		if (dbConn == null) return false;
		String  selectSQLString = 
			StringDecoder.decode("") 
				+ TemplateRenderer.formatNonEmpty ( siteName);
		try 
		{
			state = dbConn.prepareStatement(selectSQLString);
			if (categoryName == null) {
				state.setNull(1, Types.VARCHAR);
			} else {
				// The name is bound in lower case, and a null name is bound as SQL NULL.
				state.setString(1, categoryName.toLowerCase());
			}
			rs = state.executeQuery();
			// get the values from the database
			if (rs.next()) 
			{
				fillFromResultSet(rs); // ...use the resultset to fill the object...
				ans = true;
			}
		}
		catch (SQLException e) 
		{
			valid = false;
			dirty = false;
			throw e;
		}
		finally 
		{
			try 
			{
				if (rs != null) rs.close();
				if (state != null) state.close();
			} catch (SQLException ign) {
			}
		}
		// valid is set even when no row matched, so callers must check the return value to see
		// whether a row was found.
		valid = true;
		dirty = false;
		return ans;
	}
	
	public static final String ROOT_TREE = "";		
	public ExCATEGORY()
	{
		super();
	}
	/**
	 * With no connection and readOnly set, fetchByCategoryName returns false without querying.
	 */
	public void setReadOnly()
	{
		this.dbConn = null;
		this.readOnly = true;
	}
	/* 
	 *  Output Format of Flattened Object
	 */
	public String flattenRecord(String Seperator)
	{
		StringBuffer sVal = new StringBuffer();
		// Null fields are written as this decoded marker so that inflate can turn them back into
		// nulls.
		String NULL = StringDecoder.decode("");
		sVal.append( (CATID == null ) ? NULL : (CATID.toString() ) ).append(Seperator);
		sVal.append( (PARENTID == null ) ? NULL : (PARENTID.toString() ) ).append(Seperator);
		sVal.append( (DESCRIPTION == null ) ? NULL : (DESCRIPTION.toString() ) ).append(Seperator);
		sVal.append( (PARENTTREE == null ) ? NULL : (PARENTTREE) ).append(Seperator);
		sVal.append( (SITENAME == null ) ? NULL : (SITENAME.toString() ) ).append(Seperator);
		return sVal.toString();
	}
	/*
	 *  inflateRecord -- Convert the flattened record into VO Object
	 */	
	public String inflate(String flattened,String Seperator)
	{
		 CommandLine valLine = new CommandLine(flattened,Seperator, true);
		 // With fewer than five tokens no field changes, and the method returns decoded text
		 // followed by the input; a null return means success.
		 if ( valLine.getTokenCount() < 5 ) return StringDecoder.decode("") + flattened;
		 String NULL = StringDecoder.decode("");
		 CATID = (valLine.getToken(0).equals(NULL))?null : new Integer( valLine.getToken(0));
		 // Unlike the other fields, the null marker for PARENTID becomes -1 instead of null.
		 PARENTID = (valLine.getToken(1).equals(NULL))?new Integer(-1) : new Integer( valLine.getToken(1));
		 DESCRIPTION = (valLine.getToken(2).equals(NULL))?null :  valLine.getToken(2);
		 PARENTTREE = (valLine.getToken(3).equals(NULL))?null :  valLine.getToken(3);
		 SITENAME = (valLine.getToken(4).equals(NULL))?null :  valLine.getToken(4);		  
		 return null;
	 }
}
