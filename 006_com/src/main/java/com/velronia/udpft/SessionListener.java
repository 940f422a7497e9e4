package com.velronia.udpft;

/**
 * Callbacks for a UDPFT session.
 */
public interface SessionListener {
    /**
     * These setters carry session timing and retry values; setTimestamp takes a long named nodeId,
     * the same name the callbacks below use.
     */
    void setTimestamp(long nodeId);
    void setInterval(long interval);
    void setDeadline(long deadline);
    void setRetries(int retries);
    void reset();

    /**
     * Invoked when the session times out.
     */
    void onTimeout(long nodeId);

    /**
     * Invoked when a packet is received from the sender.
     */
    void onPacketReceived(long nodeId);

    /**
     * Invoked when an end packet is received and the session is closed.
     */
    void onSessionClosed(long nodeId);

    /**
     * Discards data that was queued for writing but not written.
     */
    void flushBuffer();

    /**
     * Whether the UDPFT receiver is still running.
     */
    boolean isRunning();
}
