/*
 * Adds no behavior to DaoHONEYPOTEMAIL; both constructors forward straight to its constructors.
 */
package com.velronia.xeams.db;

import java.sql.Connection;

public class ExHONEYPOTEMAIL extends DaoHONEYPOTEMAIL {

    public ExHONEYPOTEMAIL() {
        super();
    }

    public ExHONEYPOTEMAIL(Connection conn) {
        super(conn);
    }

}
