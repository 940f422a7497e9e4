/*
 * Adds a delimited text form and a lookup by application, site and parameter name to the generated
 * CUSTOMCONFIG data object. inflate reads the fields CID, APPNAME, SITENAME, PNAME and PVALUE from
 * a delimited string, and flattenRecord writes the same five fields in the same order, so the
 * output of one can be read back by the other. fetchByPk fills the fields from the first matching
 * row, using the connection passed to the constructor.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.PageRenderer;
import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class ExCUSTOMCONFIG extends DaoCUSTOMCONFIG
{
	public String inflate( String str, String delimeter)
	{
		TokenHolder df = new TokenHolder(str, delimeter, true);
		// With fewer than five tokens no field is changed, and the input comes back behind a
		// decoded prefix. A null return means the fields were set.
		if ( df.getTokenCount() < 5)
			return StringDecoder.decode("") + str;

		String EMPTY = StringDecoder.decode("");

		// An empty token becomes null. A non-empty CID token that is not a number throws
		// NumberFormatException from the Integer constructor.
		CID = df.getTokenAt(0).equals(EMPTY) ? null : new Integer(df.getTokenAt(0));
		APPNAME = df.getTokenAt(1).equals(EMPTY) ? null : df.getTokenAt(1);
		SITENAME = df.getTokenAt(2).equals(EMPTY) ? null : df.getTokenAt(2);
		PNAME = df.getTokenAt(3).equals(EMPTY) ? null : df.getTokenAt(3);
		PVALUE = df.getTokenAt(4).equals(EMPTY) ? null : df.getTokenAt(4);

		return null;
	}

	public ExCUSTOMCONFIG(Connection dbConn) {
		super( dbConn);
	}
	public ExCUSTOMCONFIG() {
		
	}
	/**
	 * Each field is followed by the delimiter, including the last one, so the output always ends
	 * with the delimiter. A null field is written as the same EMPTY value that inflate turns back
	 * into null.
	 */
	public String flattenRecord(String delimiter){
		StringBuffer sb = new StringBuffer();

		String EMPTY = StringDecoder.decode("");
		sb.append((CID == null) ? EMPTY : CID.toString()).append(delimiter);
		sb.append((APPNAME == null) ? EMPTY : APPNAME).append(delimiter);
		sb.append((SITENAME == null) ? EMPTY : SITENAME).append(delimiter);
		sb.append((PNAME == null) ? EMPTY : PNAME).append(delimiter);
		sb.append((PVALUE == null) ? EMPTY : PVALUE.toString()).append(delimiter);
		return sb.toString();

	}

    /**
     * Find the single record in the database and populate this object. Boolean is returned to give information on whether the record exists or not.
     * The site name is written into the query text; the other two values are bound as parameters.
     * @return boolean
     */
    public boolean fetchByPk(String APPNAME, String siteName, String PNAME/* can be null */) {
      // A read-only object reports no record and does not touch the database.
      if (readOnly)
        return false;
      PreparedStatement ps = null;
      ResultSet rst = null;

      String qry = StringDecoder.decode("") + PageRenderer.normalizeOrEmpty( siteName);
      boolean exists_p = false;
      if (dbConn == null)
        return false;
      else { try { 

          ps = dbConn.prepareStatement(qry);
          // Placeholder 1 takes APPNAME and placeholder 2 takes PNAME. A null in either is bound
          // as an SQL NULL of type VARCHAR.
          if (APPNAME == null)
            ps.setNull(1, Types.VARCHAR);
          else
            ps.setString(1,APPNAME);
          if (PNAME == null)
            ps.setNull(2, Types.VARCHAR);
          else
            ps.setString(2, PNAME);

          rst = ps.executeQuery();
          // Only the first row is used, and any later rows are ignored.
          if (rst.next()) {
            fillFromResultSet( rst);
            exists_p = true;
          }
        } catch (SQLException sqle) {
          // The exception is logged and not rethrown, so the caller gets false, just as for a
          // missing row.
          valid = false;
          dirty = false;
          // exists_p stays unchanged
			LoggingFW.log( 40000, this, sqle.getMessage(), sqle);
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

	 
}
