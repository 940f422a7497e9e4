package com.velronia.syntail.session;

import com.velronia.ajaxtail.server.TailHolderInSession;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.Hashtable;
import java.util.Iterator;

/**
 *
 * Class that maintains list of all available sessions
 * in the system.
 *
 * <p>A background task keeps the list current by purging
 * stale sessions. It follows the singleton pattern.</p>
 * <pre>
 * SessionCache store = SessionCache.getInstance();
 * store.addSession(fileKey, tailHolder);
 * </pre>
 *
 */
public final class SessionCache {

    private static SessionCache instance = null;

    /**
     * Tail holders keyed by file key.
     */
    private Hashtable sessions = null;

    /**
     * Constructor. Starts the clean-up task.
     */
    private SessionCache() {

        this.sessions = new Hashtable(11);

        // Create a clean-up task and schedule that
        CleanupTask task = new CleanupTask(this);
        new Thread(task).start();
    }

    /**
     * Returns an instance of the class.
     * @return The shared SessionCache
     */
    public static SessionCache getInstance() {
        if (instance == null) {
            instance = new SessionCache();
        }
        return instance;
    }


    /**
     * Adds a new session to the list of all sessions.
     * @param fileName Key of the session.
     * @param manager Tail holder to be added.
     */
    public final void addSession(String fileName, TailHolderInSession manager) {
        this.sessions.put(fileName, manager);
    }

    /**
     * Removes stale sessions.
     */
    public final void removeStaleSessions() {

        LoggingFW.log(10000, this, "Will see what to remove");

        try {
            TailHolderInSession aSession = null;
            for (Iterator iter = this.sessions.keySet().iterator(); iter.hasNext();) {
                String sessionKey = (String) iter.next();
                aSession = (TailHolderInSession) this.sessions.get(sessionKey);

                if (aSession != null) {
                    aSession.checkForSessionExpiration();
                }

                if ((aSession != null) && aSession.isStale()) {

                    // For whatever reason, this is stale. Remove from the store.
                    iter.remove();
                    LoggingFW.log(10000, this, "Removing: " + sessionKey);
                }

                if (aSession == null) {
                    LoggingFW.log(30000, this, "Tail holder is null when checking for stale entries.");
                }

            }
        } catch (Exception e) {
           LoggingFW.log(40000, this, "Error occurred while removing stale sessions. " + e.getMessage());
        }
    }

    /**
     * Returns an iterator to all the tail holders stored in this list.
     * @return Iterator over the list of TailHolderInSession objects available in the store.
     */
    public final Iterator sessionIterator() {
        return this.sessions.values().iterator();
    }

}
