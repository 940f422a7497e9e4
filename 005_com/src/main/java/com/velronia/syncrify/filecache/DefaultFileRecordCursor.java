/*
 * Cursor over file records that uses FileRecordCursor's loading and navigation unchanged.
 */
package com.velronia.syncrify.filecache;

import java.sql.Connection;

public class DefaultFileRecordCursor extends FileRecordCursor {

    public DefaultFileRecordCursor(Connection connection) {
        super(connection);
    }


}
