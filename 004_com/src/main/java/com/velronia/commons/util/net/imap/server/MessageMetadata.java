/*
 * Declares read access to a message's date, flags, identifiers, size, path and sequence number.
 */
package com.velronia.commons.util.net.imap.server;

import java.util.Date;

public interface MessageMetadata {
    Date getReceivedDate();
    String getFlags();
    String getMessageId();
    int getSize();
    int getUid();
    String getPath();
    int getSequenceNumber();
}
