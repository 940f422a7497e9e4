/*
 * Four named integer codes, -2, -1, 0 and 1, that implementing classes and callers can refer to.
 */
package com.velronia.syncrify.client;

public interface StatusCodes {
   
   public static final int NOT_SET  = -1;
   public static final int SET  = 1;
   public static final int ZERO  = 0;
   public static final int MINUS_TWO  = -2;
   
}
