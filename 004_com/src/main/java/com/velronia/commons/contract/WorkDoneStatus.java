/*
 * Progress callback that takes a percentage with a count, and a count with an item name.
 */
package com.velronia.commons.contract;

public interface WorkDoneStatus {

    void updatePercentDone(int percentage, int count);

    void updateCurrentlyProcessing(int count, String name);
}
