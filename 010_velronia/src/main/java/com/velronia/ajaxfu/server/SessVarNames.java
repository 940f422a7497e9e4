package com.velronia.ajaxfu.server;

/**
 * To store all the names used for Session Variables
 */
public interface SessVarNames {


	public final static String SV_IS_QUICK_SHARE = "isQuickShare";
}
