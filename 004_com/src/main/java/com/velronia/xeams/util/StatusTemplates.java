package com.velronia.xeams.util;

/**
 * Status email template file names.
 * 
 */
public interface StatusTemplates {
    public final static String STATUS_TEMPLATE_FILE = "StatusEmailOb.html";
}
