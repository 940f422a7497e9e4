package com.velronia.commons.util.net.smtp;

import unnamed.StringDecoder;

/**
 * Provides a lookup of message texts by index.
 */
public final class SmtpMessageTable {

   /**
    * Names for positions in the messages array. Names that differ only in suffix share a value, so
    * they resolve to the same text.
    */
   public static final int MSG_INDEX_0_1 = 0;
   public static final int MSG_INDEX_0_2 = 0;
   public static final int MSG_INDEX_0_3 = 0;
   
   public static final int MSG_INDEX_1_1 = 1;
   public static final int MSG_INDEX_1_2 = 1;
   
   public static final int MSG_INDEX_2_1 = 2;
   public static final int MSG_INDEX_2_2 = 2;

   public static final int MSG_INDEX_3_1 = 3;
   public static final int MSG_INDEX_3_2 = 3;

   public static final int MSG_INDEX_4_1 = 4;
   public static final int MSG_INDEX_4_2 = 4;
   
   /**
    * The _2 name is declared before the _1 name, but both resolve to index 5.
    */
   public static final int MSG_INDEX_5_2 = 5;
   public static final int MSG_INDEX_5_1 = 5;

   public static final int MSG_INDEX_6_1 = 6;
   public static final int MSG_INDEX_6_2 = 6;

   public static final int MSG_INDEX_7_1 = 7;
   public static final int MSG_INDEX_7_2 = 7;

   public static final int MSG_INDEX_8_1 = 8;
   public static final int MSG_INDEX_8_2 = 8;

   public static final int MSG_INDEX_9_1 = 9;
   public static final int MSG_INDEX_9_2 = 9;

   public static final int MSG_INDEX_10 = 10;

   public static final int MSG_INDEX_11 = 11;
   
   public static final int MSG_INDEX_12 = 12;

   public static final int MSG_INDEX_13_1 = 13;
   public static final int MSG_INDEX_13_2 = 13;

   public static final int MSG_INDEX_14 = 14;

   public static final int MSG_INDEX_15 = 15;

   public static final int MSG_INDEX_16 = 16;
   
   public static final int MSG_INDEX_17 = 17;
   
   
   /**
    * The texts are decoded once, when the class initializes. Entry order defines the index
    * mapping, so inserting or removing an entry shifts the text behind every later constant.
    */
   static final String[] messages = {
      StringDecoder.decode(""),
      StringDecoder.decode(""),
      StringDecoder.decode(""),
      StringDecoder.decode(""),
      StringDecoder.decode(""),
      StringDecoder.decode(""),
      StringDecoder.decode(""),
      StringDecoder.decode(""),
      StringDecoder.decode(""),
      StringDecoder.decode(""),
      StringDecoder.decode(""),
      StringDecoder.decode(""),
      StringDecoder.decode(""),
      StringDecoder.decode(""),
      StringDecoder.decode(""),
      StringDecoder.decode(""),
      StringDecoder.decode(""),
      StringDecoder.decode(""),
   };

   
   /**
    * Returns the text message associated with an index.
    * 
    * @param index Index of the message
    * @return Text associated with the index
    */
   public static final String getMessage(int index) {
      // There is no range check, so an index outside the array throws
      // ArrayIndexOutOfBoundsException.
      return messages[index];
   }

   /**
    * Private constructor to prevent objects of this class
    */
   private SmtpMessageTable() {
      // Do nothing
   }
}
