/*
 * Gives SqlStatementBase a concrete form whose four row-cursor methods all throw
 * UnsupportedOperationException, so subclasses can reuse the connection field and the update and
 * query helpers without implementing row fetching.
 */
package com.velronia.commons.util.jdbc;

import java.sql.Connection;

public class UnsupportedQuery extends SqlStatementBase {
    
    /** 
     * @exception java.lang.UnsupportedOperationException 
     */    
    public void reset () throws Exception {
        throw new java.lang.UnsupportedOperationException(unnamed.F.c(""));
    }
    
    /** 
     * @exception java.lang.UnsupportedOperationException 
     */    
    public boolean fetch() throws Exception {
        throw new java.lang.UnsupportedOperationException(unnamed.F.c(""));
    }

    /** 
     * @exception java.lang.UnsupportedOperationException 
     */    
    public boolean hasMore() throws Exception {
        throw new java.lang.UnsupportedOperationException(unnamed.F.c(""));    
    }
    
    /** 
     * @exception java.lang.UnsupportedOperationException 
     */    
    public void printRow() {
        throw new java.lang.UnsupportedOperationException(unnamed.F.c(""));
    }
    
    /** 
     * Creates an UnsupportedQuery Object 
     *
     */
    public UnsupportedQuery () {
        // Leaves connection null and sets ownsConnection to true.
        super();
    }
    
    /** 
     * Creates an UnsupportedQuery Object with an existing connection
     *
     */
    public UnsupportedQuery (Connection con) {
        // Keeps the given connection and sets ownsConnection to false.
        super(con);
    }
}
