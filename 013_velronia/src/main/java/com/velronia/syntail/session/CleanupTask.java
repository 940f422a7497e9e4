package com.velronia.syntail.session;

final class CleanupTask implements Runnable {

    /**
     * Reference to the session cache
     */
    private SessionCache cache = null;

    /**
     * Constructor accepts the session cache to be cleaned up.
     *
     * @param sessionCache Session cache to clean up.
     */
    CleanupTask(SessionCache sessionCache) {
        this.cache = sessionCache;
    }

    /**
     * Removes stale sessions from the cache once a minute, forever.
     */
    public final void run() {

        while (true) {

            // Remove stale sessions
            this.cache.removeStaleSessions();

            // Wait a minute before the next pass
            try {
                Thread.sleep(60 * 1000);
            } catch (InterruptedException ie) {
                // Ignore and continue
            }
        }
    }
}
