package com.velronia.commons.net.mail;

/**
 * Final and empty, so it offers nothing to call or subclass.
 */
public final class MailHelper {}
