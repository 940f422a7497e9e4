package com.velronia.commons.util.net.pop3.server;

/**
 * Holds the POP3 server POP3-message statistics.
 */
public class PopStatHolder {

    /**
     * The total number of messages pending to be sent to the POP3 client.
     */
    int totalMessages;

    /**
     * The total size of the messages pending to be sent to the POP3 client.
     */
    long totalMessageSize;
    
    /** 
     * Returns the total number of messages. 
     * 
     * @return the total number of messages. 
     */
    public int getTotalMessages() {
        return totalMessages;
    }

    /**
     * Sets the total number of messages.
     *
     * @param totalMessages the total number of messages
     */
    public void setTotalMessages(int totalMessages) {
        this.totalMessages = totalMessages;
    }

    /**
     * Returns the total number of bytes.
     *
     * @return the total number of bytes.
     */
    public long getTotalMessageSize() {
        return totalMessageSize;
    }

    /**
     * Sets the total number of bytes.
     *
     * @param totalMessageSize the total number of bytes
     */
    public void setTotalMessageSize(long totalMessageSize) {
        this.totalMessageSize = totalMessageSize;
    }
    
    
}
