/*
 * Patches an existing user table in place: each private step checks whether one field is present
 * and, if not, runs an update statement built around getTableName() on the shared dbConn, then
 * checks again. patchDB calls these steps in a fixed order and creates the group table through
 * Exsynusrgroups before the last step. It reports whether any statement ran. The inherited
 * alteredFieldExists flag is rewritten by every statement that runs and is read by patchDB, so
 * after a successful run a second patchDB on the same object returns false without touching the
 * database.
 */
package com.velronia.syncrify.api.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public class ExSynusers extends DaoSynusers {

    /**
     * Returns false without touching the database when the field is already present, so repeated
     * calls do nothing. Returns true as soon as the statement has run, even when the follow-up
     * fieldExists check finds no field, so true means a statement ran, not that the field now
     * exists.
     */
    private boolean createDiskUsageField() {
        if (fieldExists(StringDecoder.decode("")))
            return false;
        LoggingFW.log(20000, this, StringDecoder.decode(""));
        // The table name is placed between two fixed pieces, so the statement targets whatever
        // getTableName() returns at the moment of the call.
        String sql = new StringBuilder(StringDecoder.decode("")).append(getTableName()).append(StringDecoder.decode("")).toString();
        Statement st = null;
        try {
            st = dbConn.createStatement();
            st.executeUpdate(sql);
            st.close();
            // The recheck result overwrites alteredFieldExists, which patchDB reads as its guard
            // before doing any work.
            alteredFieldExists = fieldExists(StringDecoder.decode(""));
            if (alteredFieldExists)
                LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode(""))
                        .append(getTableName()).append(StringDecoder.decode("")).toString());
            else
                LoggingFW.log(40000, this, StringDecoder.decode(""));
            return true;
        } catch (SQLException ex) {
            // A failed statement is logged and reported as false, so patchDB does not count it as
            // a modification.
            LoggingFW.log(40000, this, StringDecoder.decode(""));
            return false;
        }
    }

    /**
     * Same check, statement and recheck sequence as createDiskUsageField, applied to a different
     * field. patchDB runs it second.
     */
    private boolean createSelectionFilterField() {
        if (fieldExists(StringDecoder.decode("")))
            return false;
        LoggingFW.log(20000, this, StringDecoder.decode(""));
        String sql = new StringBuilder(StringDecoder.decode("")).append(getTableName()).append(StringDecoder.decode("")).toString();
        Statement st = null;
        try {
            st = dbConn.createStatement();
            st.executeUpdate(sql);
            st.close();
            alteredFieldExists = fieldExists(StringDecoder.decode(""));
            if (alteredFieldExists)
                LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(getTableName()).append(StringDecoder.decode("")).toString());
            else
                LoggingFW.log(40000, this, StringDecoder.decode(""));
            return true;
        } catch (SQLException ex) {
            LoggingFW.log(40000, this, StringDecoder.decode(""));
            return false;
        }
    }

    /**
     * Returns true when at least one field step ran its statement. For example, if only the group
     * id field is missing, the first five steps return false and the last returns true, so patchDB
     * returns true. The group table creation is not counted.
     */
    public boolean patchDB() {

        // Any field step that ran sets alteredFieldExists, and once it is true the whole patch is
        // skipped for this object.
        if (alteredFieldExists)
            return false;

        boolean modified = false;

        // Every step is called whatever the earlier ones returned, because their results only feed
        // modified.
        if (true == createIsActiveField())
            modified = true;

        if (true == createSelectionFilterField())
            modified = true;

        if (true == createBandwidthFilterField())
            modified = true;

        if (true == createDiskUsageField())
            modified = true;

        if (true == createReportRecipientField())
            modified = true;

        // The group table is set up on the same connection before createGroupIdField runs. Its
        // return code is ignored.
        Exsynusrgroups g = new Exsynusrgroups(dbConn);
        g.createTableIfNecessary();

        if (true == createGroupIdField())
            modified = true;

        return modified;
    }

    /**
     * Add Is Active field if necessary
     */
    private boolean createIsActiveField() {
        // patchDB runs this step first. It follows the same pattern as the other field steps, and
        // its recheck result sets alteredFieldExists.
        if (fieldExists(StringDecoder.decode("")))
            return false;

        LoggingFW.log(20000, this, StringDecoder.decode(""));
        String sql = new StringBuilder(StringDecoder.decode("")).append(getTableName()).append(StringDecoder.decode("")).toString();
        Statement st = null;
        try {
            st = dbConn.createStatement();
            st.executeUpdate(sql);
            st.close();
            alteredFieldExists = fieldExists(StringDecoder.decode(""));
            if (alteredFieldExists)
                LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(getTableName()).append(StringDecoder.decode("")).toString());
            else
                LoggingFW.log(40000, this, StringDecoder.decode(""));

            return true;
        } catch (SQLException ex) {
            LoggingFW.log(40000, this, StringDecoder.decode(""));
            return false;
        }
    }

    /**
     * This is the last step patchDB runs, after the group table setup. It follows the same check,
     * statement and recheck pattern.
     */
    private boolean createGroupIdField() {
        if (fieldExists(StringDecoder.decode("")))
            return false;

        LoggingFW.log(20000, this, StringDecoder.decode(""));
        String sql = new StringBuilder(StringDecoder.decode("")).append(getTableName()).append(StringDecoder.decode("")).toString();
        Statement st = null;
        try {
            st = dbConn.createStatement();
            st.executeUpdate(sql);
            st.close();
            alteredFieldExists = fieldExists(StringDecoder.decode(""));
            if (alteredFieldExists)
                LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(getTableName()).append(StringDecoder.decode("")).toString());
            else
                LoggingFW.log(40000, this, StringDecoder.decode(""));

            return true;
        } catch (SQLException ex) {
            LoggingFW.log(40000, this, StringDecoder.decode(""));
            return false;
        }
    }

    public ExSynusers() {
    }

    /**
     * The connection given here is the dbConn used by every field step and by the group table
     * setup.
     */
    public ExSynusers(Connection conn) {
        super(conn);
    }

    /**
     * Create the Bandwidth Filter field, if necessary
     */
    private boolean createBandwidthFilterField() {

        // patchDB runs this step third. It returns false without any statement if the field
        // exists, and true once the statement has run.
        if (fieldExists(StringDecoder.decode("")))
            return false;
        LoggingFW.log(20000, this, StringDecoder.decode(""));

        String sql = new StringBuilder(StringDecoder.decode("")).append(getTableName()).append(StringDecoder.decode("")).toString();
        Statement st = null;
        try {
            st = dbConn.createStatement();
            st.executeUpdate(sql);
            st.close();
            alteredFieldExists = fieldExists(StringDecoder.decode(""));
            if (alteredFieldExists)
                LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(getTableName()).append(StringDecoder.decode("")).toString());
            else
                LoggingFW.log(40000, this, StringDecoder.decode(""));
            return true;
        } catch (SQLException ex) {
            LoggingFW.log(40000, this, StringDecoder.decode(""));
            return false;
        }
    }

    /**
     * Create the Report Recipient field, if necessary
     */
    private boolean createReportRecipientField() {

        // patchDB runs this step fifth. A SQLException is logged and yields false rather than
        // propagating.
        if (fieldExists(StringDecoder.decode("")))
            return false;
        LoggingFW.log(20000, this, StringDecoder.decode(""));

        String sql = new StringBuilder(StringDecoder.decode("")).append(getTableName()).append(StringDecoder.decode("")).toString();
        Statement st = null;
        try {
            st = dbConn.createStatement();
            st.executeUpdate(sql);
            st.close();
            alteredFieldExists = fieldExists(StringDecoder.decode(""));
            if (alteredFieldExists)
                LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(getTableName()).append(StringDecoder.decode("")).toString());
            else
                LoggingFW.log(40000, this, StringDecoder.decode(""));

            return true;
        } catch (SQLException ex) {
            LoggingFW.log(40000, this, StringDecoder.decode(""));
            return false;
        }
    }
}
