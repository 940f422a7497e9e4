/*
 * Declares two shared string constants that any implementing class inherits directly.
 */
package com.velronia.ajaxfu.server;

public interface SessVarNames {
    public static final String SV_IS_QUICK_SHARE = "isQuickShare";
    public static final String SV_IS_QUICK_SHARE_4_UPLOAD = "isQuickShareForUploads";
}
