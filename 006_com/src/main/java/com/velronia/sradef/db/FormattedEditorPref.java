/*
 * Reads and writes the admin preference entry named "FormattedEditor" through the list cursor
 * inherited from AdminPrefList (size, current, moveNext). Both methods scan from the cursor's
 * current entry forward, so entries before the cursor are not examined. Reading returns true when
 * the list is empty or no such entry is found. Writing updates a matching entry whose value
 * differs, or otherwise inserts a new entry and adds it to the list.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;

import unnamed.StringDecoder;

public class FormattedEditorPref extends AdminPrefList
    {

    /**
     * @return  the stored FormattedEditor preference; true if none is stored.
     */
    public boolean isFormattedEditorEnabled () 
        {

        // An empty list counts as enabled.
        if (size() == 0)
            return true;
        else
            {
            do {
                // The name match is exact and case-sensitive, while the stored value is compared
                // ignoring case.
                if (current().getPNAME().equals("FormattedEditor"))
                    {
                    return current().getPVALUE().equalsIgnoreCase(StringDecoder.decode(""));  // hard coded
                    }
                } while (moveNext());
            }

        return true;    // no FormattedEditor entry found
        }

    /**
     * Stores the FormattedEditor preference.
     */
    public void setFormattedEditor (boolean toUseFCKEditor, Connection connection, Integer siteId)
        {

        if (size() == 0)
            {
            ExADMINPREF vo = new ExADMINPREF(connection);
            vo.setPNAME("FormattedEditor");
            vo.setPVALUE(toUseFCKEditor ? "" : StringDecoder.decode(""));  // hard coded
            vo.setSAID(siteId);

            try {

                vo.insert();

                // The entry joins the in-memory list only after the insert succeeds; on
                // SQLException it is logged and the list is left unchanged.
                items.add(vo);
                vo.setReadOnly();

                } catch (SQLException ex) {
                    LoggingFW.log(40000, this, ex.getMessage());
                    }
            }
        else
            {
            do {
                if (current().getPNAME().equals("FormattedEditor"))
                    {
                    String newVal = toUseFCKEditor ? "" : StringDecoder.decode("");  // hard coded
                    if (!current().getPVALUE().equalsIgnoreCase(newVal))
                        {
                        // The caller's connection is attached before post, so the update runs on
                        // it rather than any earlier one.
                        current().setDbConnection(connection);
                        current().setPVALUE(newVal);

                        try {
                            // A failed post is only logged; the entry is still marked read-only
                            // and the method returns.
                            current().post();
                            } catch (SQLException ex) {
                                LoggingFW.log(40000, this, ex.getMessage(), ex);
                                }

                        current().setReadOnly();

                        return;
                        }
                    }
                } while (moveNext());

            // Reached only when the scan made no update; a new entry is inserted for the given
            // site.
            ExADMINPREF vo = new ExADMINPREF(connection);
            vo.setPNAME("FormattedEditor");
            vo.setPVALUE(toUseFCKEditor ? "" : StringDecoder.decode(""));
            vo.setSAID(siteId);

            try {

                vo.insert();

                items.add(vo);
                vo.setReadOnly();

                } catch (SQLException ex) {
                    LoggingFW.log(40000, this, ex.getMessage());
                    }
            }

        }



    /**
     * Constructor
     */
    public FormattedEditorPref(Connection connection)
        {
        super (connection);

        }


    }
