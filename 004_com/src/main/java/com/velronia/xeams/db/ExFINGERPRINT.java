/*
 * Extends DaoFINGERPRINT with access to its database connection and int getters that turn a null
 * OCCURCOUNT or AVGSCORE into 0.
 */
package com.velronia.xeams.db;

import java.sql.Connection;

public class ExFINGERPRINT extends DaoFINGERPRINT {

    public ExFINGERPRINT(Connection conn) {
        super(conn);
    }

    public Connection getDBConn() {
        return dbConn;
    }

    public ExFINGERPRINT() {
        super();
    }
    
    /**
     * A null count yields 0, so callers can sum counts without null checks.
     */
    public int getOccurCountInt() {
    	if (getOCCURCOUNT() == null) {
    		return 0;
    	} else {
    		return getOCCURCOUNT().intValue();
    	}
    }

    public int getAvgScoreInt() {
    	if (getAVGSCORE() == null) {
    		return 0;
    	} else {
    		return getAVGSCORE().intValue();
    	}
    }

}
