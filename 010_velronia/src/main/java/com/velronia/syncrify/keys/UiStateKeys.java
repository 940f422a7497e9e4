/*
 * Holds string constants that name stored UI state entries. Lookups match the literal value, which
 * can differ from the constant name.
 */
package com.velronia.syncrify.keys;

public interface UiStateKeys {

    // UI STATES
    public final static String  newsHasBeenDisplayed = "NewsHassBeenDisplayed";
    public static final String  defaultUserGroupHolder = "DefaultUserGroupHolder";
    public static final String  tipsNTrickObj = "TipsNTrickObj";
}
