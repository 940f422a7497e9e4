/*
 * Builds a text listing of a record hierarchy by walking it depth-first through the database. Both
 * public builders start at parent number -1 and level 0. appendTree queries the children of a
 * parent and appends one entry per child: its number, an optional selected marker, one indent unit
 * per level, and column 2. It then recurses into that child before moving to the next sibling. Any
 * SQLException is logged and an empty string is returned.
 */
package com.velronia.sradef.records;

import com.velronia.sradef.settings.ServerConfig;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 *  Builds trees of nested rows<br>
 *  Extends TypedRowList
 */
public class TreeList extends TypedRowList {

    /**
     *  Constructor
     */
    public TreeList(final java.sql.Connection connection) {
        super(connection);
    }

    /**
     *  Builds a tree
     */
    public String buildRootTree(final String filter) {
        try {
            final StringBuffer treeStorage = new StringBuffer();

            treeStorage.append(StringDecoder.decode(""));
            // Node -2 is passed, so a row gets the selected marker only if its record number is
            // -2.
            this.appendTree(treeStorage, -1, 0, -2, filter);
            return treeStorage.toString();
        } catch (final SQLException ex) {
            LoggingFW.log(40000, this, StringDecoder.decode(""), ex);
        }
        return "";

    }

    /**
     *  Recursively extracts selected level steps for all rows in a given parent
     */
    private StringBuffer appendTree(final StringBuffer sb, final int parentNo, int level, final int nodeNo, final String folder) throws java.sql.SQLException {

        // Each recursion level keeps its own Statement and ResultSet open while its children are
        // queried, so a tree four levels deep holds four statements open at once.
        final Statement st = this.connection.createStatement();

        String query;
        // Only the branch taken when this setting is on uses the folder filter; otherwise the
        // query depends on parentNo alone.
        if (ServerConfig.getInstance().isSslEnabled()) {
            if (folder != null && folder.length() != 0) {
                query = StringDecoder.decode("") + parentNo + StringDecoder.decode("") + com.velronia.sradef.backup.PageProcessor.normalize(folder) + StringDecoder.decode("");
            } else {
                query = StringDecoder.decode("") + parentNo + StringDecoder.decode("");
            }
        } else {
            query = StringDecoder.decode("") + parentNo;

        }

        final ResultSet rs = st.executeQuery(query);

        // Computed once per call, because every row returned here sits at the same depth.
        final String indentString = this.indent(level);
        while (rs.next()) {
            // Column 1 must be an integer in text form. A non-numeric value throws
            // NumberFormatException, which the builders do not catch.
            final int recordNo = Integer.parseInt(rs.getString(1));

            String selected = "";
            if (recordNo == nodeNo) {
                selected = StringDecoder.decode("");
            }

            sb.append(StringDecoder.decode("") + recordNo + selected + StringDecoder.decode("") + indentString + rs.getString(2));
            // Raised for the recursive call and lowered right after it, so siblings share one
            // indent. For example, a top row gets indent(0) and its children get indent(1).
            level++;

            this.appendTree(sb, Integer.parseInt(rs.getString(1)), level, nodeNo, folder);
            level--;
        }

        rs.close();
        st.close();
        level = 0;
        return sb;
    }

    /**
     *  Creates string to indent at the specified level
     */
    private String indent(final int level) {
        final StringBuffer tempStorage = new StringBuffer();

        // A level of 0 or less yields an empty string; level 2 appends the unit twice.
        for (int i = 1; i <= level; i++) {
            tempStorage.append(StringDecoder.decode(""));
        }

        return tempStorage.toString();
    }

    /**
     *  Builds a tree
     */
    public String buildTree(final int nodeNo, final String folder) {
        try {
            final StringBuffer treeStorage = new StringBuffer();

            treeStorage.append(StringDecoder.decode(""));
            this.appendTree(treeStorage, -1, 0, nodeNo, folder);
            return treeStorage.toString();
        } catch (final SQLException ex) {
            LoggingFW.log(40000, this, StringDecoder.decode(""), ex);
        }
        return "";

    }

}
