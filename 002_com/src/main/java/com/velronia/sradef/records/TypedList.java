/*
 * Adds nothing to RecordSet; its constructor only hands the connection to RecordSet.
 */
package com.velronia.sradef.records;

/**
 * Extends RecordSet
 */
public class TypedList extends com.velronia.sradef.records.RecordSet {

    /**
     *  Constructor
     */
    public TypedList(final java.sql.Connection connection) {
        super(connection);
    }

}
