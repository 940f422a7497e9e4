/*
 * Declares byte action codes 0 to 2 and int category codes 0 to 2 for spam, good and possible
 * spam, plus getters for the marker footer settings. The two code sets have different types, so
 * the same number means different things in each.
 */
package com.velronia.xeams.bean;

public interface MaxEmailActions {

	public static final byte MESA_DO_NOTHING = 0;
	public static final byte MESA_REJECT = 1;
	public static final byte MESA_BYPASS_RULES = 2;

	public final static int SPAM = 0;
	public final static int GOOD = 1;
	public final static int POSSIBLE_SPAM = 2;

	public String getJunkMarkerFooterHost();

	public boolean isJunkMarkerFooterEnabled();

	public String getJunkMarkerFooterMessage();
}
