package com.velronia.sradef.db;

import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.PageHelper;
import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ExCATEGORY extends DaoCATEGORY {
    public static final String ROOT_TREE = "";

    public ExCATEGORY() {
    }

    @Override
    public boolean delete() throws SQLException {
        // Run the dependent cleanup statement before deleting this category
        String sql = StringDecoder.decode("") + CATID.intValue();
        Statement stmt = dbConn.createStatement();
        stmt.executeUpdate(sql);
        stmt.close();
        return super.delete();
    }

    public void setReadOnly() {
        dbConn = null;
        readOnly = true;
    }

    /**
     * Returns fully qualified name of the category This returns the full name of the category using the input delimiter
     * string. First the name of all the parents from the root is printed and then the name of the category is printed.
     * For example: if the this category is C under B, which is under A. Then this method returns: "A;B;C"
     */
    public String getFullQualifiedName(String delim) {
        StringBuffer sb = new StringBuffer();
        Tokenizer tokens = new Tokenizer(PARENTTREE, StringDecoder.decode(""));
        for (int i = 1; i < tokens.countTokens(); i++) {
            ExCATEGORY cat = new ExCATEGORY(dbConn);
            try {
                if (cat.fetchByPk(new Integer(tokens.getToken(i)))) {

                    if (sb.length() > 0) {
                        sb.append(delim);
                    }
                    sb.append(cat.getDESCRIPTION());
                }
            } catch (SQLException e) {
                LoggingFW.log(40000, this, e.getMessage(), e);
            }
        }
        if (sb.length() > 0) {
            sb.append(delim);
        }
        sb.append(getDESCRIPTION());

        return sb.toString();
    }

    /**
     * Enters data for this category from the input flattenned string. The string must be created by the output of
     * flattenRecord() method.
     */
    public String inflate(String flatRec, String delim) {
        Tokenizer tokens = new Tokenizer(flatRec, delim, true);
        if (tokens.countTokens() < 5) {
            return StringDecoder.decode("") + flatRec;
        }
        String null_field = StringDecoder.decode("");

        CATID = (tokens.getToken(0).equals(null_field)) ? null : new Integer(tokens.getToken(0));
        PARENTID = (tokens.getToken(1).equals(null_field)) ? new Integer(-1) : new Integer(tokens.getToken(1));
        DESCRIPTION = (tokens.getToken(2).equals(null_field)) ? null : tokens.getToken(2);
        PARENTTREE = (tokens.getToken(3).equals(null_field)) ? null : tokens.getToken(3);
        SITENAME = (tokens.getToken(4).equals(null_field)) ? null : tokens.getToken(4);

        return null;

    }

    /**
     * Returns category data as a flattenned string which can be entered using inflate() method.
     */
    public String flattenRecord(String delim) {
        StringBuffer flatRec = new StringBuffer();
        String null_field = StringDecoder.decode("");
        flatRec.append((CATID == null) ? null_field : CATID.toString()).append(delim);
        flatRec.append((PARENTID == null) ? null_field : PARENTID.toString()).append(delim);
        flatRec.append((DESCRIPTION == null) ? null_field : DESCRIPTION.toString()).append(delim);
        flatRec.append((PARENTTREE == null) ? null_field : PARENTTREE).append(delim);
        flatRec.append((SITENAME == null) ? null_field : SITENAME.toString()).append(delim);
        return (flatRec.toString());
    }

    /**
     * Fetches records by Category name
     */
    public boolean fetchByCategoryName(String catName, String sqlString) throws SQLException {
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        boolean found = false;

        if (readOnly) {
            return false;
        }
        if (dbConn == null) {
            return false;
        }

        sqlString = StringDecoder.decode("") + PageHelper.sanitize(sqlString);
        try {
            pstmt = dbConn.prepareStatement(sqlString);
            if (catName == null) {
                pstmt.setNull(1, 12);
            } else {
                pstmt.setString(1, catName.toLowerCase());
            }
            rs = pstmt.executeQuery();

            if (rs.next()) {
                fillFromResultSet(rs);
                found = true;
            }

        } catch (SQLException ex) {
            valid = false;
            dirty = false;
            throw ex;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException sqlexception) {
            }
        }
        valid = true;
        dirty = false;
        return found;
    }

    public ExCATEGORY(Connection dbConnection) {
        super(dbConnection);
    }

    /**
     * Returns total number of pages in this category.
     */
    public int getPageCount() {
        StringListQuery listQuery = new StringListQuery(dbConn);
        try {
            return (listQuery.countPages(StringDecoder.decode("") + CATID.intValue()));
        } catch (SQLException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
            return 0;
        }
    }
}
