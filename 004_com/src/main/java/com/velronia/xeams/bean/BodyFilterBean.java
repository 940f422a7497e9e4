package com.velronia.xeams.bean;

/**
 * BodyFilter are the rules that inspect the email's body; like {@link HeaderFilterBean} for the header, this
 * interface gives them the content filters' operators and filter types.
 */
public interface BodyFilterBean extends ContentFilterBean {
}
