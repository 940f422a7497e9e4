/*
 * Adds only a connection-taking constructor; all behavior comes from AbstractDomainTable.
 */
package com.velronia.sradef.db;

import java.sql.Connection;

public class DomainSubTable extends AbstractDomainTable
    {


   /**
    * Constructor
    */
    public DomainSubTable( Connection connection )
        {
        super (connection);
        }

    }
