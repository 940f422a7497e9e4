package com.velronia.xeams.bean;

/**
 * HeaderFilter are the rules that take the email header's individual parts into consideration. This interface defines
 * constants to specify which part of the header is to be inspected.
 */

public interface HeaderFilterBean extends ContentFilterBean {

    public static final int HPART_INVALID = -200;

    public static final int HPART_TO = 201;

    public static final String HPART_TO_STR = "";

    public static final int HPART_BCC = 204;

    public static final String HPART_BCC_STR = "";

    public static final int HPART_CC = 203;

    public static final String HPART_CC_STR = "CC";

    public static final int HPART_DATE = 200;

    public static final String HPART_DATE_STR = "Date";

    public static final int HPART_CONTENT_TYPE = 205;

    public static final String HPART_CONTENT_TYPE_STR = "Content Type";

    public static final int HPART_CUSTOM_HEADER = 206;

    public static final String HPART_CUSTOM_HEADER_STR = "Custom Header";

    public static final int HPART_ALL_RECIPIENTS = 207;

    public static final String HPART_EVERY_RECIPIENT = "";

    public String getHeaderPartStr();

}
