/*
 * Record type the cursor and the cache create, which takes all its database behavior unchanged
 * from DaoFILE_REC.
 */
package com.velronia.syncrify.filecache;

import java.sql.Connection;

public class ExFILE_REC  extends DaoFILE_REC {

    public ExFILE_REC() {
        super();
    }

	public ExFILE_REC(Connection connection) {
		super(connection);
	}

}
