/*
 * Typed list of site administrator records, built on SiteAdminList2, that can also detach itself
 * and every element from the database.
 */
package com.velronia.sradef.db;

import java.sql.Connection;

public class SiteAdminList extends SiteAdminList2
{
    public ExSITEADMIN getSiteAdmin(int i)
    {
        if(items == null)
            return null;
        else
            return (ExSITEADMIN)items.elementAt(i);
    }

    /**
     * Clears the list's own connection first, then detaches each element.
     */
    public void setAllReadOnly()
    {
        connection = null;
        if(items == null)
            return;
        for(int i = 0; i < items.size(); i++)
            ((ExSITEADMIN)items.elementAt(i)).detachConnection();

    }

    public SiteAdminList(Connection dbConnection)
    {
        super(dbConnection);
    }
}
