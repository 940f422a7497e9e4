package com.velronia.commons.contract;

/**
 * @structure The listener will receive all generic events from the producer
 *
 * @note      The listener will need to add itself to the producer.
 *
 */
public interface GenericEventListener {

    /**
     * All listeners will receive events represented by this code
     * <code>
     * EVENT_FILE_SAVED = 1;
     * EVENT_CONFIG_SAVED_SUCCESSFULLY = 2;
     * EVENT_CONFIG_SAVED_FAILED = 3;
     * EVENT_TASK_COMPLETED = 4;
     * </code>
     */
    int EVENT_FILE_SAVED = 1;
    int EVENT_CONFIG_SAVED_SUCCESSFULLY = 2;
    int EVENT_CONFIG_SAVED_FAILED = 3;
    int EVENT_TASK_COMPLETED = 4;

    /**
     * Implementing classes will implement what needs to happen when the event hits them
     * @param eventCode int - The specific event that occurred.
     * @param details The object containing details about the event. feel free to pass a null
     */
    void genericEventOccured(int eventCode, java.lang.Object details);
}
