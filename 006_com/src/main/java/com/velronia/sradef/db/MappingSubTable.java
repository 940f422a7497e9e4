/*
 * Adds only a connection-taking constructor; all behavior comes from CustomConfigList.
 */
package com.velronia.sradef.db;

import java.sql.Connection;

public class MappingSubTable extends CustomConfigList
    {


   /**
    * Constructor
    */
    public MappingSubTable(Connection connection)
        {
        super (connection);
        }

    }
