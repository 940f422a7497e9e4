/*
 * Maps HTTP status codes to reason-phrase strings for the WebDAV package. The int constants name
 * each code. The static block registers a decoded phrase for each code into a shared Hashtable
 * when the class is first loaded, and getReasonPhrase looks codes up afterwards. Codes that were
 * never registered produce an empty string rather than null.
 */
package com.velronia.sradef.webdav;

import java.util.Hashtable;

import unnamed.StringDecoder;

class HttpStatus {

    // 2XX: generally "OK"
    public static final int OK = 200;
    public static final int CREATED = 201;
    public static final int ACCEPTED = 202;
    public static final int NO_CONTENT = 204;

    // 3XX: relocation/redirect
    public static final int MOVED_PERMANENTLY = 301;
    public static final int FOUND = 302;
    public static final int NOT_MODIFIED = 304;

    // 4XX: client error
    public static final int BAD_REQUEST = 400;
    public static final int UNAUTHORIZED = 401;
    public static final int FORBIDDEN = 403;
    public static final int NOT_FOUND = 404;

    // 5XX: server error
    public static final int INTERNAL_SERVER_ERROR = 500;
    public static final int NOT_IMPLEMENTED = 501;
    public static final int BAD_GATEWAY = 502;
    public static final int SERVICE_UNAVAILABLE = 503;
	public static final int CONTINUE = 100;
	public static final int METHOD_NOT_ALLOWED = 405;
	public static final int CONFLICT = 409;
	public static final int PRECONDITION_FAILED = 412;
	public static final int PAYLOAD_TOO_LARGE = 413;
	public static final int UNSUPPORTED_MEDIA_TYPE = 415;
	public static final int MULTI_STATUS = 207;
	public static final int IM_A_TEAPOT = 418;
	public static final int PAGE_EXPIRED = 419;
	public static final int ENHANCE_YOUR_CALM = 420;
	public static final int LOCKED = 423;

	/**
	 * Declared before the static block so it already exists when the block runs; Java runs static
	 * initializers in source order, and moving it below would make register write into null.
	 */
	private static final Hashtable<Integer, String> reasons = new Hashtable<Integer, String>();

    static {
        register ( OK, "");
        register(CREATED, StringDecoder.d( ""));
        register(ACCEPTED, StringDecoder.d( ""));
        register(NO_CONTENT, StringDecoder.d(""));
        register(MOVED_PERMANENTLY, StringDecoder.d(""));
        register(FOUND, StringDecoder.d( ""));
        register(NOT_MODIFIED, StringDecoder.d( ""));
        register(BAD_REQUEST, StringDecoder.d( ""));
        register(UNAUTHORIZED, StringDecoder.d( ""));
        register(FORBIDDEN, StringDecoder.d( ""));
        register(NOT_FOUND, StringDecoder.d( ""));
        register(INTERNAL_SERVER_ERROR, StringDecoder.d( ""));
        register(NOT_IMPLEMENTED, StringDecoder.d( ""));
        register(BAD_GATEWAY, StringDecoder.d( ""));
        register(SERVICE_UNAVAILABLE, StringDecoder.d( ""));
        register(CONTINUE, StringDecoder.d( ""));
        register(METHOD_NOT_ALLOWED, StringDecoder.d( ""));
        register(CONFLICT, StringDecoder.d( ""));
        register(PRECONDITION_FAILED, StringDecoder.d( ""));
        register(PAYLOAD_TOO_LARGE, StringDecoder.d( ""));
        register(UNSUPPORTED_MEDIA_TYPE, StringDecoder.d( ""));
        register(MULTI_STATUS, StringDecoder.d( ""));
        register(IM_A_TEAPOT, StringDecoder.d( ""));
        register(PAGE_EXPIRED, StringDecoder.d( ""));
        register(ENHANCE_YOUR_CALM, StringDecoder.d(""));
        register(LOCKED, StringDecoder.d(""));
    }
	
	
    /**
     * Hashtable.put replaces any earlier entry, so registering a code twice keeps the last phrase;
     * Hashtable also rejects a null phrase with NullPointerException.
     */
    private static void register(int code, String message) {
    	reasons.put(code, message);
    }

    public static String getReasonPhrase(int code) {
    	// Boxes the code once for both lookups: 404 returns its registered phrase, while 999 fails
    	// containsKey and returns an empty string.
    	Integer ic = code;
    	if (!reasons.containsKey(ic))
    		return "";
    	
        return (reasons.get(ic));
    }
}
