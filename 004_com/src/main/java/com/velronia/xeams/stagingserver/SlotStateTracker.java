package com.velronia.xeams.stagingserver;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;

import unnamed.StringDecoder;

/**
 * This class keeps track of how "busy" each slot is. The number of slots
 * essentially represents the number of peak concurrent requests that we can
 * handle.
 */
public class SlotStateTracker {

	public static final int BUCKET_0 = 0;
	public static final int BUCKET_1 = 1;
	public static final int BUCKET_2 = 2;
	public static final int BUCKET_3 = 3;
	public static final int BUCKET_4 = 4;
	public static final int BUCKET_5 = 5;
	public static final int BUCKET_6 = 6;
	public static final int BUCKET_7 = 7;

	private int[] slotStates = null;
	private static SlotStateTracker instance = null;

	/**
	 * Returns the singleton instance
	 * 
	 * @return the shared tracker
	 */
	public static SlotStateTracker getInstance() {
		if (instance == null) {
			instance = new SlotStateTracker();
		}
		return instance;
	}

	/**
	 * Histogram distributes the slotStates[] values in buckets
	 * 
	 * @return the number of slots in each bucket
	 */
	public int[] getStateHistogram() {
		int[] ret = new int[8];
		try {

			for (int i : slotStates)
				ret[i]++;

		} catch (Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
		}
		return ret;
	}

	/**
	 * Default constructor
	 */
	private SlotStateTracker() {
		slotStates = new int[AppConfig.getInstance().getMaxConnections()];
	}

	/**
	 * Set the current state of a slot
	 * 
	 * @param slot
	 *            is the slot
	 * @param state
	 *            is the bucket number
	 */
	public void setSlotState(int slot, int state) {
		try {
			if (slot >= slotStates.length || slot < 0) {
				return;
			}
			slotStates[slot] = state;
		} catch (Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
		}
	}

}
