package com.velronia.sradef.db;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class ExDOMAINS extends DaoDOMAINS 
{


	public Object inflate( String str, String delimeter)
	{
		TokenHolder df = new TokenHolder(str, delimeter);
		if ( df.getTokenCount() < 4)
			return StringDecoder.decode("")+str;

		String EMPTY = StringDecoder.decode("");

		DID = df.getTokenAt(0).equals(EMPTY) ? null : new Integer( df.getTokenAt(0));
        SITENAME = df.getTokenAt(1).equals(EMPTY) ? null : df.getTokenAt(1);
        HOSTNAME = df.getTokenAt(2).equals(EMPTY) ? null : df.getTokenAt(2);

        CREATEDON = df.getTokenAt(3).equals(EMPTY) ? null : new java.sql.Timestamp(CommonUtil.parseTime(df.getTokenAt(3)));

		return null;
	}


	public String flattenRecord(String delimiter){
		StringBuffer sb = new StringBuffer();

		String EMPTY = StringDecoder.decode("");
		
        sb.append((DID == null) ? EMPTY : DID.toString()).append(delimiter);
        sb.append((SITENAME == null) ? EMPTY : SITENAME).append(delimiter);
        sb.append((HOSTNAME == null) ? EMPTY : HOSTNAME).append(delimiter);
        sb.append((CREATEDON == null) ? EMPTY : CREATEDON.toString()).append(delimiter);

		return sb.toString();
	}


	public ExDOMAINS(Connection dbConn) {
		super( dbConn);
	}
	public ExDOMAINS() {
		
	}
	
    /**
     * Find the single record in the database and populate this object. Boolean is returned to give information on whether the record exists or not.
	 * sitename and hostname are assumed to be unique combination 
     * @return boolean
     */
    public boolean fetchBySiteNameAndHost(String sitename/*if absent, HOSTNAME would have to provide information*/, String hostname /*no need to escape, prep statement is being used*/) throws SQLException {
        if (readOnly)
           return false;
        PreparedStatement ps = null;
        ResultSet rst = null;

        String qry = StringDecoder.decode("");
		if( sitename != null && !sitename.isEmpty())
		{
			// sitename is written into the query text, so quotes are doubled
			qry += StringDecoder.decode("") + sitename.replace("'", "''") + "";
		} else {
			qry += StringDecoder.decode("");
		}

		boolean exists_p = false;
        if (dbConn == null)
           return false;
        else { try { 

           ps = dbConn.prepareStatement(qry);
           
           if (hostname == null)
              ps.setNull(1, Types.VARCHAR);
           else
              ps.setString(1, hostname);
           rst = ps.executeQuery();
           if (rst.next()) {
              fillFromResultSet( rst);
              exists_p = true;
           }
        } catch (SQLException sqle) {
           valid = false;
           dirty = false;
           // exists_p stays unchanged
           throw sqle;
        } finally {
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
   public boolean insert() {
      try { 
	      if (CREATEDON == null)
	         CREATEDON = new Timestamp(System.currentTimeMillis());
         
		return super.insert();
      } catch (SQLException sqle) { 
			LoggingFW.log( 40000, this, sqle.getMessage(), sqle);
         return false; 
      }
   }
	
}
