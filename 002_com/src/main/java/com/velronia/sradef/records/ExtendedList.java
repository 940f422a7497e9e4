/*
 * Subclass of DocumentList that adds no behavior of its own; its constructor only forwards the
 * connection.
 */
package com.velronia.sradef.records;

/**
 *  Extends DocumentList
 */
public class ExtendedList extends com.velronia.sradef.records.DocumentList {

    /**
     *  Constructor
     */
    public ExtendedList(final java.sql.Connection connection) {
        super(connection);
    }

}
