/*
 * Adds category behaviour to the category record: converting it to and from a delimited string,
 * looking it up by name, counting rows keyed by its CATID, and building a display path from the
 * ids in PARENTTREE. Queries run on the inherited connection. getFullQualifiedName calls fetchByPk
 * once per ancestor id, each time on a new instance. SQL is decoded text joined with values or
 * with clauses the caller supplies.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.PageRenderer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public class ExCATEGORY extends DaoCATEGORY {
    public static final String ROOT_TREE="";
    
    public ExCATEGORY(Connection c) {
        super(c);
    }
    /**
     * CATID must be set. Any SQL error is logged at level 40000 and reported as 0, so a result of
     * 0 cannot tell an error from no rows.
     */
    public int getPageCount() {
        StringQueryList sql = new StringQueryList(dbConn);
        try {
            return sql.countRows(StringDecoder.xorDecode("") + CATID.intValue());
        } catch (SQLException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
        }
        return 0;
    }    
    public ExCATEGORY() {
    }
    public void setReadOnly() {
        dbConn = null;
        readOnly = true;
    }
    /**
     * Reads the form that flattenRecord writes. With fewer than five tokens the fields are
     * untouched, and the method returns decoded text followed by s; otherwise it sets the fields
     * and returns null.
     */
    public  String inflate(String s, String delimiter) {
        TokenHolder f = new TokenHolder(s, delimiter, true);
        if (f.getTokenCount() < 5) return StringDecoder.xorDecode("") + s;
        String empty = StringDecoder.xorDecode("");
        // A token equal to the decoded marker means no value, and PARENTID then becomes -1 rather
        // than null; a numeric token that is not an integer throws NumberFormatException.
        CATID = f.getTokenAt(0).equals(empty) ? null : new Integer(f.getTokenAt(0));
        PARENTID = f.getTokenAt(1).equals(empty) ? new Integer(-1) : new Integer(f.getTokenAt(1));
        DESCRIPTION = f.getTokenAt(2).equals(empty) ? null : f.getTokenAt(2);
        PARENTTREE = f.getTokenAt(3).equals(empty) ? null : f.getTokenAt(3);
        SITENAME = f.getTokenAt(4).equals(empty) ? null : f.getTokenAt(4);
        return null;
    }
    /**
     * The caller's sql is normalized and appended to decoded leading text, and val is bound
     * lowercased as its single parameter; the first matching row fills the fields, with the same
     * return and flag handling as fetchByPk.
     */
    public boolean fetchByCategoryName(String val, String sql) throws SQLException {	
        if (readOnly) return false;
        PreparedStatement pStmt = null;
        ResultSet rset = null;
        boolean found = false;

        if (dbConn == null) return false;
        sql = StringDecoder.xorDecode("") + PageRenderer.normalizeOrEmpty(sql);
        try {
            pStmt = dbConn.prepareStatement(sql);
            if (val == null) 
                pStmt.setNull(1,java.sql.Types.VARCHAR);
            else 
                pStmt.setString(1,val.toLowerCase());
            rset = pStmt.executeQuery( );
            if (rset.next()) {
                fillFromResultSet(rset);
                found = true;
            }
        }
        catch (SQLException e) {
            valid = false;
            dirty = false;
            throw e;
        }
        finally {
            try { if (rset != null) rset.close(); } catch (SQLException ignored) {}
            try { if (pStmt != null) pStmt.close(); } catch (SQLException ignored) {}
        }

        valid = true;
        dirty = false;
        return found;
    }
    
    /**
     * Writes the five fields in the order inflate reads them, each followed by delim, the last one
     * included, and writes each null as the decoded marker.
     */
    public String flattenRecord(String delim) {
        StringBuffer sb = new StringBuffer();
        String empty = StringDecoder.xorDecode("");
        sb.append(CATID == null ? empty : CATID.toString()).append(delim);
        sb.append(PARENTID == null ? empty : PARENTID.toString()).append(delim);

        sb.append(DESCRIPTION == null ? empty : DESCRIPTION.toString()).append(delim);

        sb.append(PARENTTREE == null ? empty : PARENTTREE).append(delim);

        sb.append(SITENAME == null ? empty : SITENAME.toString()).append(delim);

        return sb.toString();
    }
   /**
    * Runs an extra statement keyed on CATID, then the inherited delete. It does not check readOnly
    * first, so it needs a live connection and a non-null CATID, and the extra statement stays in
    * effect even if super.delete fails.
    */
   @Override
   public boolean delete() throws SQLException {
       String sql = StringDecoder.xorDecode("") + CATID.intValue();
       Statement stmt = dbConn.createStatement();
       stmt.executeUpdate(sql);
       stmt.close();
       return super.delete();
   }
   /**
    * Splits PARENTTREE on a decoded separator, skips token 0, and joins the descriptions of the
    * ancestors listed after it with displaySeparator, ending with this category's own. For
    * example, ancestors A and B with " > " give "A > B > Own"; ids that fail to load or raise SQL
    * errors are logged or skipped.
    */
   public String getFullQualifiedName(String displaySeparator) {
       StringBuffer sb = new StringBuffer();
       TokenHolder tree = new TokenHolder(PARENTTREE, StringDecoder.xorDecode(""));
       ExCATEGORY task;
       for (int i=1; i<tree.getTokenCount(); i++) {
           task = new ExCATEGORY(dbConn);
           try {
            if (task.fetchByPk(new Integer(tree.getTokenAt(i)))) {
                if (sb.length() > 0) sb.append(displaySeparator);
                sb.append(task.getDESCRIPTION());
            }
        } catch (SQLException e) {
        	LoggingFW.log(40000, this, e.getMessage(), e);
        }
       }
       if (sb.length() > 0) sb.append(displaySeparator);
       sb.append(getDESCRIPTION());            
       return sb.toString();
   }
}
