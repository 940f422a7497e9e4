/*
 * Integer codes for the stages of an SMTP exchange and its failure states. Values 0 to 4 follow
 * the session order, and the constants are not declared in ascending order.
 */
package com.velronia.xeams.bean;

public interface IDStatus {
 public final static int ERROR      = 6;
 public final static int SOCKETCONN = 0;
 public final static int TIMEOUT    = 5;
 public final static int HELLO      = 1;
 public final static int MAIL_FROM  = 2;
 public final static int RCPT_TO    = 3;
 public final static int DATA       = 4;
 public final static int AUTH       = 7;
}
