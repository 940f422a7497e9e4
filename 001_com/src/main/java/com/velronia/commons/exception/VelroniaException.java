/*
 * Checked exception that can carry a numeric error code beside its message and cause; the code
 * constants are fixed offsets from a shared base.
 */
package com.velronia.commons.exception;

public class VelroniaException extends Exception
{
   public static final int BASE_ERROR_CODE = 1000000;
   public static final int SSL_CERT_ERROR = BASE_ERROR_CODE + 1;
   public static final int FILE_NOT_FOUND = BASE_ERROR_CODE + 2;
   public static final int GENERIC_IO = BASE_ERROR_CODE + 3;
   private int errorCode;

   /**
    * Constructors without a code leave errorCode at 0, which is below every defined constant.
    */
   public VelroniaException( String message )
   {
      super(message);
   }

   public int getErrorCode()
   {
      return errorCode;
   }

   public VelroniaException( String message, int errorCode )
   {
      super(message);
      this.errorCode = errorCode;
   }

   public VelroniaException( String message, Throwable cause )
   {
      super(message, cause);
   }

   public VelroniaException( String message, int errorCode, Throwable cause )
   {
      super(message, cause);
      this.errorCode = errorCode;
   }


}
