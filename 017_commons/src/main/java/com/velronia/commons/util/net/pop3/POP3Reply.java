package com.velronia.commons.util.net.pop3;

/**
 * POP3Reply stores constants used in checking POP3 replies.
 * **/

public final class POP3Reply
{
   /**
    * The private constructor means the class is not instantiated from outside; it only holds reply
    * codes.
    */
   private POP3Reply(){}

   public static int OK = 0;
   public static int ERROR = 1;
}
