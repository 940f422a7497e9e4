/*
 * Adds text round-tripping, related-row lookups, default timestamps and link building to the
 * generated MAPPING data object. inflate and flattenRecord convert the twelve fields to and from a
 * delimited string in the same order. getAssociatedCategory and fetchParent load related rows over
 * this object's connection, and fetchByShortName loads a row by its lowercase short name and an
 * optional site. The link methods use an AppConfig flag to choose between a link from the short
 * name alone and one prefixed with the StaticConfig controller path. insert and post fill in
 * missing timestamps before the row is written.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class ExMAPPING extends DaoMAPPING implements Comparable<ExMAPPING>
{


	public String inflate( String str, String delimeter)
	{
		TokenHolder df = new TokenHolder(str, delimeter, true);
		// With fewer than twelve tokens every field is left untouched, and the input comes back
		// behind a decoded prefix. A null return means success.
		if ( df.getTokenCount() < 12)
			return StringDecoder.decode("")+str;

		String EMPTY = StringDecoder.decode("");

		ID = df.getTokenAt(0).equals(EMPTY) ? null : new Integer( df.getTokenAt(0));
        CONTENTFILE = df.getTokenAt(1).equals(EMPTY) ? null : df.getTokenAt(1);
        SUBJECT = df.getTokenAt(2).equals(EMPTY) ? null : df.getTokenAt(2);
        DESCRIPTION = df.getTokenAt(3).equals(EMPTY) ? null : df.getTokenAt(3);
        KEYWORD = df.getTokenAt(4).equals(EMPTY) ? null : df.getTokenAt(4);
        // An empty category token becomes -1 rather than null. An empty parent token becomes 0,
        // which fetchParent treats as having no parent.
        CATID = df.getTokenAt(5).equals(EMPTY) ? new Integer( -1) : new Integer(df.getTokenAt(5));
        SHORTNAME = df.getTokenAt(6).equals(EMPTY) ? null : df.getTokenAt(6);
        SITENAME = df.getTokenAt(7).equals(EMPTY) ? null : df.getTokenAt(7);

        // Both timestamps are parsed with CommonUtil.parseDateToMillis and stay null when their
        // token is empty.
        CREATEDON = df.getTokenAt(8).equals(EMPTY) ? null : new java.sql.Timestamp(CommonUtil.parseDateToMillis(df.getTokenAt(8)));
        LASTMODIFIED = df.getTokenAt(9).equals(EMPTY) ? null : new java.sql.Timestamp(CommonUtil.parseDateToMillis(df.getTokenAt(9)));


		PARENTID = df.getTokenAt(10).equals(EMPTY) ? new Integer(0) : new Integer(df.getTokenAt(10));
		ACCESSKEY = df.getTokenAt(11).equals(EMPTY) ? null : df.getTokenAt(11);

		return null;
	}



	
	/**
	 * Builds a new ExCATEGORY on this object's connection and returns it only when a row with
	 * CATID exists. A missing row and a logged SQLException both give null, so callers cannot tell
	 * the two cases apart.
	 */
	public ExCATEGORY getAssociatedCategory() {
		ExCATEGORY ec = new ExCATEGORY(dbConn);
		try { 
			if ( !ec.fetchByPk(CATID))
				return null;
		    return ec;
		} catch (SQLException sqle) {
			LoggingFW.log( 40000, this, sqle.getMessage(), sqle);
	  		return null;
		}
    }

    public ExMAPPING fetchParent() {

		// A parent id of null or 0 means the row is at the top level, so no query is made. This
		// includes the 0 that inflate stores for an empty token.
		if ( PARENTID == null || PARENTID == 0)
			return null;
		ExMAPPING em = new ExMAPPING( dbConn);
		try { 
			if ( !em.fetchByPk(PARENTID))
				return null;
		    return em;
		} catch (SQLException sqle) {
			LoggingFW.log( 40000, this, sqle.getMessage(), sqle);
	  		return null;
		}
    }
	
	@Override
	public java.sql.Timestamp getCREATEDON()
	{
		// A missing creation time reads as the current time, but the value is not stored in the
		// field.
		if ( CREATEDON == null) 
		{
			return new java.sql.Timestamp(System.currentTimeMillis());
		}
		return CREATEDON;
	}

	@Override
	public void setSHORTNAME( String value)
	{
		// Names stored through this setter are lowercase, which matches the lowercased value that
		// fetchByShortName binds.
		if( value != null)
			value = value.toLowerCase();// SHORTNAME MUST BE LOWERCASE
		super.setSHORTNAME(  value);
	}

	/**
	 * Fills CREATEDON and LASTMODIFIED with the current time when they are not set yet.
	 */
	@Override
	public boolean post() throws SQLException {
		
		if (CREATEDON == null)
			CREATEDON = new java.sql.Timestamp(System.currentTimeMillis());
		if( LASTMODIFIED == null)
			LASTMODIFIED = new java.sql.Timestamp(System.currentTimeMillis());
		
		return super.post();
	}

	/**
	 * Sort in the descending shortname order
	 */
	@Override
	public int compareTo(ExMAPPING em)
	{
		// A null SHORTNAME on this object makes the pair compare as equal. Otherwise the
		// argument's name is compared to this one, which reverses the natural order: for the names
		// "alpha" and "beta", "beta" sorts first.
		if( SHORTNAME == null)
			return 0;
		
		return em.SHORTNAME.compareTo( SHORTNAME);// WITH THIS EQUATION, LARGER NAMES WILL BE AT THE BEGINNING OF THE LIST
	}

    public String getLASTMODIFIEDString()
    {
		// getLASTMODIFIED never returns null, so a missing time is formatted as the time 100 days
		// before now.
		return CommonUtil.formatTime( this.getLASTMODIFIED().getTime());
	}


	public String getAnchorString()
	{
		// Both branches write the short name twice, once as the link target and once as its text.
		// The flag decides whether the controller path goes in front.
		if( AppConfig.getInstance().getBooleanValue( StringDecoder.decode("")))
		{
			StringBuffer sb = new StringBuffer();
			sb.append(StringDecoder.decode("")).append(getSHORTNAME()).append(StringDecoder.decode("")).append(getSHORTNAME()).append(StringDecoder.decode(""));
			return sb.toString();
		}
		else
		{
			StringBuffer sb = new StringBuffer();
			sb.append(StringDecoder.decode("")).append(StaticConfig.getInstance().getControllerPath()).append(StringDecoder.decode("")).append(getSHORTNAME()).append(StringDecoder.decode("")).append(getSHORTNAME()).append(StringDecoder.decode(""));
			return sb.toString();
		}
	}

	public ExMAPPING(Connection dbConn) {
		super( dbConn);
	}
	public ExMAPPING() {
		
	}
	/**
	 * Returns the subject, cut to its first 64 characters when it is longer.
	 */
	public String getTrimmedSubject() {

		if( SUBJECT == null)
			return "";

		// The length check uses the trimmed subject but the returned value is untrimmed. For
		// example, 60 characters followed by 10 spaces comes back whole, spaces included.
		if( SUBJECT.trim().length() <= 64)
			return SUBJECT;// use full subject

		// Keeps the first 64 characters and appends a decoded suffix.
		return SUBJECT.substring(0, 64) + StringDecoder.decode("");
	}


	public String flattenRecord(String delimiter){
		StringBuffer sb = new StringBuffer();

		String EMPTY = StringDecoder.decode("");
		
        // Fields are written in inflate's token order, each followed by the delimiter, including
        // the last.
        sb.append((ID == null) ? EMPTY : ID.toString()).append(delimiter);
        sb.append((CONTENTFILE == null) ? EMPTY : CONTENTFILE).append(delimiter);
        sb.append((SUBJECT == null) ? EMPTY : SUBJECT).append(delimiter);
        sb.append((DESCRIPTION == null) ? EMPTY : DESCRIPTION).append(delimiter);
        sb.append((KEYWORD == null) ? EMPTY : KEYWORD.toString()).append(delimiter);
        sb.append((CATID == null) ? EMPTY : CATID.toString()).append(delimiter);
        sb.append((SHORTNAME == null) ? EMPTY : SHORTNAME).append(delimiter);
        sb.append((SITENAME == null) ? EMPTY : SITENAME).append(delimiter);
        sb.append((CREATEDON == null) ? EMPTY : CREATEDON.toString()).append(delimiter);
        sb.append((LASTMODIFIED == null) ? EMPTY : LASTMODIFIED.toString()).append(delimiter);
		sb.append((PARENTID == null) ? EMPTY : PARENTID.toString()).append(delimiter);
		sb.append((ACCESSKEY == null) ? EMPTY : ACCESSKEY).append(delimiter);

		return sb.toString();
	}

	public String getShortNameUrl() {
		// Uses the same flag and the same two link shapes as getAnchorString.
		if( AppConfig.getInstance().getBooleanValue( StringDecoder.decode("")))
			return getSHORTNAME() + StringDecoder.decode("");
		return StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("")+ getSHORTNAME() ;
	}

   @Override
   public boolean insert() {
      try { 
	      // Missing timestamps are set to the current time before the generated insert runs. An
	      // SQLException is logged and reported as false instead of being thrown.
	      if (CREATEDON == null)
	         CREATEDON = new Timestamp(System.currentTimeMillis());
	      if (LASTMODIFIED == null)
	         LASTMODIFIED = new Timestamp(System.currentTimeMillis());
		return super.insert();
      } catch (SQLException sqle) {
			LoggingFW.log( 40000, this, sqle.getMessage(), sqle);
         return false; 
      }
   }
   

    /**
     * Find the single record in the database and populate this object. Boolean is returned to give information on whether the record exists or not.
	 * Using @shortname and, when given, @sitename fetch the record.
     * @return boolean
     */
    public boolean fetchByShortName(String shortname, String sitename) throws SQLException {
        // A read-only object reports no record and never queries the database.
        if (readOnly)
           return false;
        PreparedStatement ps = null;
        ResultSet rst = null;

        
		boolean exists_p = false;
        if (dbConn == null)
           return false;
        else { 
        	try { 
				StringBuffer sb = new StringBuffer(512);
				sb.append(StringDecoder.decode(""));
				sb.append(StringDecoder.decode(""));
				sb.append(StringDecoder.decode(""));

				// The query text gets one of two endings depending on whether a site name is
				// given. With a site name, placeholder 2 is bound; otherwise only placeholder 1 is
				// used.
				if( sitename != null && sitename.length() > 0)// sitename filter is optional 
					sb.append(StringDecoder.decode(""));
				else
					sb.append(StringDecoder.decode(""));

		        String qry = sb.toString();
	           ps = dbConn.prepareStatement(qry);
	           if (shortname == null)
	              ps.setNull(1, Types.VARCHAR);
	           else
	              ps.setString(1, shortname.toLowerCase());
	           if(sitename != null && sitename.length() > 0) 
				   ps.setString(2, sitename);

	           rst = ps.executeQuery();
	           // Only the first matching row fills the object.
	           if (rst.next()) {
	              fillFromResultSet( rst);
	              exists_p = true;
	           }
	        } catch (SQLException sqle) {
	           // The exception is rethrown after the flags are cleared, so the lines after the try
	           // block run only when the query succeeded.
	           valid = false;
	           dirty = false;
	           // exists_p stays unchanged
	           throw sqle;
	        }  finally {
	           try {
	              if (rst != null)
	                 rst.close();
	              if (ps != null)
	                 ps.close();
	           } catch (SQLException sqle) { }
	        }
        }// else_dbConn
        valid = true;
        dirty = false;
        return exists_p;
    }
	@Override
	public java.sql.Timestamp getLASTMODIFIED()
	{
		if ( LASTMODIFIED == null) 
		{// 100 DAYS IN THE PAST
			// 100 days is 1000*60*60*24*100 = 8,640,000,000 ms. The long casts keep this product
			// from overflowing int, whose limit is about 2.1 billion.
			return new java.sql.Timestamp(System.currentTimeMillis() - ((long)1000 * (long)60 * (long)60 * (long)24 * (long)100));
		}
		return LASTMODIFIED;
	}
	/**
	 * Uses the same flag switch as getAnchorString(), but takes the title and link text from the
	 * caller instead of repeating the short name.
	 */
	public String getAnchorString( String text, String title) {
		StringBuffer sb = new StringBuffer( 512);
		
		if( AppConfig.getInstance().getBooleanValue( StringDecoder.decode("")))
		{
			sb.append(StringDecoder.decode("")).append(getSHORTNAME()).append(StringDecoder.decode("")).append(title).append(StringDecoder.decode("")).append(text).append(StringDecoder.decode(""));
		}
		else
		{
			sb.append(StringDecoder.decode("")).append(StaticConfig.getInstance().getControllerPath()).append(StringDecoder.decode("")).append(getSHORTNAME()).append("").append(title).append(StringDecoder.decode("")).append( text).append(StringDecoder.decode(""));
		}
		return sb.toString();
	}

}
