package com.velronia.commons.util.net.pop3;

/***
 * Encapsulates information about a message.
 *
 **/

public final class POP3MessageInfo
{
   // If no message information is available or relevant, set number to
   // a message number less than 1 (we start counting from 1 for message
   // numbers in POP3).  If no message size information is available set size
   // to a negative integer.  If no identifier information is available, set
   // identifier to null.
   public POP3MessageInfo()
   {
      // Number 0 is below the first POP3 message number 1, so this form marks that no message
      // information is present.
      size = 0;
      number = 0;
      identifier = null;
   }

   public POP3MessageInfo( int num, int octets )
   {
      number = num;
      size = octets;
      identifier = null;
   }

   public POP3MessageInfo( int num, String uid )
   {
      number = num;
      // A size of -1 marks the size as unknown when only the unique id is given.
      size = -1;
      identifier = uid;
   }

   // Information presumed to be universal -- the size of the message in
   // octets, the number of the message, and the Unique identifier of the
   // message, if the server supports the UIDL command.
   public int size, number;
   public String identifier;

}
