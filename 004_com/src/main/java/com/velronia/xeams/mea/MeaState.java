package com.velronia.xeams.mea;

/**
 * Where a schedule stands: waiting for its next run, active (its alert due at its end), or marked received.
 * Saved as its number ({@link #ordinal()}).
 */
public enum MeaState {
	msWaiting, msActive, msReceived;

	public int getValue() {
		return ordinal();
	}

	public static MeaState fromInt(int value) {
		MeaState[] states = values();
		return value >= 0 && value < states.length ? states[value] : msWaiting;
	}
}
