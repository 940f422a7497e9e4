package com.velronia.commons.util.net.imap.server;

import java.util.ArrayList;
import java.util.List;

public class ImapConsumerManager {
	
	private static ImapConsumerManager singleton = null;
	
    /**
     * Iterates the list of consumers and removes those that have not been accessed within the stale time,
     * so that they no longer hold on to resources.
     */
    private void cleanup() {
    	// Perform cleanup once every 10 minutes at best. Subsequent calls will be quickly discarded
    	if (lastCleanupTime + 600000 > System.currentTimeMillis()) {
    		return;
    	}
    	
        // The value is in minutes. The default of 30 gives a cutoff of now minus 1,800,000 ms. A
        // non-numeric value throws NumberFormatException.
        int staleTimeInMinutes = Integer.parseInt(System.getProperty("imap.consumer.stale.time", "30"));
        long staleTime = System.currentTimeMillis() - (60000L * staleTimeInMinutes);
        
        // Iterating backwards keeps the indexes still to be visited valid after a removal.
        for (int i = consumers.size() - 1; i >= 0; i--) {
        	ImapConsumerNotifier consumer = consumers.get(i);
            if (consumer.getLastAccessTime() < staleTime) {
            	consumers.remove(i);
            }
        }

		lastCleanupTime = System.currentTimeMillis();
    }
	
	/**
	 * @return the singleton
	 */
	public static ImapConsumerManager getInstance() {
		if (singleton == null) {
			singleton = new ImapConsumerManager();
		}
		
		return singleton;
	}

	/**
	 * Hide Constructor
	 */
	private ImapConsumerManager() {}


	private long lastCleanupTime;
	
	private List<ImapConsumerNotifier> consumers = new ArrayList<ImapConsumerNotifier>();
	
    public String getDebugStr() {
    	StringBuffer buffer = new StringBuffer();
    	
    	for (ImapConsumerNotifier consumer : consumers) {
    		buffer.append(consumer.getConsumerIdentifier() + ", " + consumer.getDebugStr()).append("\r\n");
    	}
    	
    	return buffer.toString();
    }

	
	/**
	 * Method invoked when a new message has been created.
	 * 
	 * @param userEmail
	 * @param folderName
	 * @param uid
	 * @param lcid
	 */
	public void notifyConsumer(String userEmail, String folderName, int uid, int lcid) {
		// All consumers are notified before stale ones are pruned, so a stale consumer still
		// receives this message.
		for (ImapConsumerNotifier consumer : consumers) {
			consumer.newMessageAdded(userEmail, folderName, uid, lcid);
		}
		
		// remove consumers that have not been accessed within the stale time
		cleanup();
	}
	
	/**
	 * Method invoked when a consumer wishes to register a consumer to receive constant notifications.
	 * 
	 * @param consumer
	 */
	public void register(ImapConsumerNotifier consumer) {
		consumers.add(consumer);
	}
	
	/**
	 * Method will remove the consumer with the same identifier from the current list of consumers and return its original position.
	 * If the consumer could not be found, then it will return -1
	 * 
	 * @param candidate
	 * @return
	 */
	public int remove(ImapConsumerNotifier candidate) {
		
		// Matches by identifier, not by reference. Because the scan runs backwards, only the last
		// match is removed, and its index is returned.
		for (int i = consumers.size() - 1; i >= 0; i--) {
			ImapConsumerNotifier consumer = consumers.get(i);
			if (consumer.getConsumerIdentifier().equals(candidate.getConsumerIdentifier())) {
				consumers.remove(i);
				return i;
			}
		}
		
		return -1;
	}
	
}
