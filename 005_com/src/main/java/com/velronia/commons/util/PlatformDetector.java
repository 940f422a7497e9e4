/*
 * Answers platform questions from JVM system properties whose keys and search words are decoded at
 * run time. Each isOsFamily check lowercases one property, looks for a substring and stores 1 or 0
 * in its own detectionCache slot, so the property is read once per slot. isOtherOs is true only
 * when none of the four family checks matches. The remaining methods read their property afresh on
 * each call.
 */
package com.velronia.commons.util;

import unnamed.StringCodec;

public class PlatformDetector {
   
   private static final int SLOT_3 = 3;
   private static final int SLOT_4 = 4;
   private static final int SLOT_0 = 0;
   private static final int SLOT_1 = 1;
   private static final int SLOT_FLAG_2 = 2; 
   
   public static boolean isOsFamilyA() {
      if (detectionCache[SLOT_0] == -1) {
         String os = System.getProperty(StringCodec.xorDecode("")).toLowerCase();
         detectionCache[SLOT_0] = os.indexOf("") >= 0 ? 1 : 0;
      }
      return (detectionCache[SLOT_0] == 1) ? true : false;
   }
   
   public static boolean isOsFamilyB() {
      if (detectionCache[SLOT_1] == -1) {
         String os = System.getProperty(StringCodec.xorDecode("")).toLowerCase();
         // Either of two decoded words counts as a match.
         detectionCache[SLOT_1] = 
         ((os.indexOf(StringCodec.xorDecode("")) >= 0) || (os.indexOf(StringCodec.xorDecode("")) >= 0)) ? 1 : 0;
      }
      return (detectionCache[SLOT_1] == 1) ? true : false;
   }
   
   public static boolean isOsFamilyC() {
      if (detectionCache[SLOT_FLAG_2] == -1) {
         String os = System.getProperty(StringCodec.xorDecode("")).toLowerCase();
         detectionCache[SLOT_FLAG_2] = (os.indexOf(StringCodec.xorDecode("")) >= 0) ? 1 : 0;
      }
      return (detectionCache[SLOT_FLAG_2] == 1) ? true : false;
   }   

   public static boolean isOsFamilyD() {
      if (detectionCache[SLOT_4] == -1) {
         String os = System.getProperty(StringCodec.xorDecode("")).toLowerCase();
         detectionCache[SLOT_4] = (os.indexOf(StringCodec.xorDecode("")) >= 0) ? 1 : 0;
      }
      return (detectionCache[SLOT_4] == 1) ? true : false;
   }
   
   public static String getSystemProperty() {
      return System.getProperty(StringCodec.xorDecode(""));
   }   
   
   public static boolean isFlagSet() {
      // Falls back to the decoded default when the property is unset, and compares ignoring case.
      return System.getProperty(StringCodec.xorDecode(""), StringCodec.xorDecode("")).equalsIgnoreCase(StringCodec.xorDecode(""));
   }   

   // Cached detection results: -1 = not yet checked, 1 = true, 0 = false
   private static int [] detectionCache = { -1, -1, -1, -1, -1 };
   
   public static boolean isOtherOs() {
      if (detectionCache[SLOT_3] == -1) {
         // Inverted: 1 is stored only when every family check is false; evaluation stops at the
         // first true one, leaving later slots unchecked.
         detectionCache[SLOT_3] = isOsFamilyC() || isOsFamilyA() || isOsFamilyB() || isOsFamilyD() ? 0 : 1;
      }
      return (detectionCache[SLOT_3] == 1) ? true : false;      
   }
   
   
   
   public static final float VERSION_5_0 = 5;
   public static final float VERSION_5_1 = 5.1F;
   public static final float VERSION_5_2 = 5.2F;
   public static final float VERSION_6_0 = 6;
   public static final float VERSION_6_1 = 6.1F;
   public static final float VERSION_6_2 = 6.2F;
   /**
    * The two _ALT constants carry the same values as VERSION_6_0 and VERSION_6_2, so a comparison
    * cannot tell them apart.
    */
   public static final float VERSION_6_0_ALT = 6;
   public static final float VERSION_6_2_ALT = 6.2F;

   
   public static float getFloatProperty() {
      final float error = 0.0F;
      float value;
      String text = System.getProperty(StringCodec.xorDecode(""), StringCodec.xorDecode(""));
      try {
         // Float.parseFloat rounds as a float literal does, so a property of 5.1 compares equal to
         // VERSION_5_1 with ==; unparsable text gives 0.0.
         value = Float.parseFloat(text);
         return value;
      } catch (Throwable e) {
         return error;
      }
   }
}
