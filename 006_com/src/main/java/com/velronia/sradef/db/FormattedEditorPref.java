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

        if (count() == 0)
            return true;
        else
            {
            do {
                if (getCurrent().getPNAME().equals("FormattedEditor"))
                    {
                    return getCurrent().getPVALUE().equalsIgnoreCase(StringDecoder.decode(""));  // hard coded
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

        if (count() == 0)
            {
            ExADMINPREF vo = new ExADMINPREF(connection);
            vo.setPNAME("FormattedEditor");
            vo.setPVALUE(toUseFCKEditor ? "" : StringDecoder.decode(""));  // hard coded
            vo.setSAID(siteId);

            try {

                vo.insert();

                items.add(vo);
                vo.setReadOnly();

                } catch (SQLException ex) {
                    LoggingFW.log(40000, this, ex.getMessage());
                    }
            }
        else
            {
            do {
                if (getCurrent().getPNAME().equals("FormattedEditor"))
                    {
                    String newVal = toUseFCKEditor ? "" : StringDecoder.decode("");  // hard coded
                    if (!getCurrent().getPVALUE().equalsIgnoreCase(newVal))
                        {
                        getCurrent().setDbConnection(connection);
                        getCurrent().setPVALUE(newVal);

                        try {
                            getCurrent().post();
                            } catch (SQLException ex) {
                                LoggingFW.log(40000, this, ex.getMessage(), ex);
                                }

                        getCurrent().setReadOnly();

                        return;
                        }
                    }
                } while (moveNext());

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
