/*
 * Checks a password against a policy stored as a bit mask in the application configuration, where
 * each set bit turns on one rule: two length thresholds, three character classes and a pattern
 * match. validate reads the mask, and checkPolicy tests the enabled rules in a fixed order. It
 * returns the message of the first rule that fails, or null when every enabled rule passes.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.sradef.config.AppConfig;

import unnamed.StringDecoder;

public class PasswordPolicy {


   static final int  UPPERCASE_FLAG     = 1;
   static final int  LOWERCASE_FLAG    = 2;
   static final int  DIGIT_FLAG         = 4;

   static final int  REGEX_FLAG         = 8;
   
   static final int  MIN_LENGTH_FLAG    = 16;  // 8 characters or more

   static final int  LONG_LENGTH_FLAG   = 32;  // 12 characters or more
   
   
   public String validate(String password) {
      // A missing configuration entry gives mask 0, which turns on no rule, so every password
      // passes and null is returned.
      return checkPolicy(password, AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 0));
   }
   
   
   
   
   private boolean containsDigit(String password) {
      for(char c: password.toCharArray()) {
         if (Character.isDigit(c)) {
            return true;
         }
      }
      return false;
   }
   


  
   // null means password meets the policy
   // non-null returned value is a message indicating that password violates a policy
   String checkPolicy(String password, int policyValue) {

      // The length rules run first and count null as too short, so with either length flag set a
      // null password gets a message before the character scans, which call toCharArray on it.
      // Example: mask 16|4 = 20 with "abc1" fails the 8-character rule and never reaches the digit
      // check.
      if ((policyValue & LONG_LENGTH_FLAG) == LONG_LENGTH_FLAG) {
         if (password == null || password.length() < 12) {
            return StringDecoder.decode("");
         }
      }

      if ((policyValue & MIN_LENGTH_FLAG) == MIN_LENGTH_FLAG) {
         if (password == null || password.length() < 8) {
            return StringDecoder.decode("");
         }
      }

      if ((policyValue & UPPERCASE_FLAG) == UPPERCASE_FLAG) {
         if (!containsUppercase(password)) {
            return StringDecoder.decode("");
         }
      }

      if ((policyValue & LOWERCASE_FLAG) == LOWERCASE_FLAG) {
         if (!containsLowercase(password)) {
            return StringDecoder.decode("");
         }
      }


      if ((policyValue & DIGIT_FLAG) == DIGIT_FLAG) {
         if (!containsDigit(password)) {
            return StringDecoder.decode("");
         }
      }

      if ((policyValue & REGEX_FLAG) == REGEX_FLAG) {
         // The pattern match ignores case, so an upper-case or lower-case occurrence satisfies it
         // equally.
         if (!RegexUtils.containsMatchIgnoreCase(password, StringDecoder.decode(""))) {
            return StringDecoder.decode("");
         }
      }
      
      return null;
   }
   

   private boolean containsUppercase(String password) {
      // Each scan stops at the first matching character. An empty password contains none, so it
      // fails any enabled character-class rule.
      for(char c: password.toCharArray()) {
         if (Character.isLetter(c) && Character.isUpperCase(c)) {
            return true;
         }
      }
      return false;
   }


   private boolean containsLowercase(String password) {
      for(char c: password.toCharArray()) {
         if (Character.isLetter(c) && Character.isLowerCase(c)) {
            return true;
         }
      }
      return false;
   }
   
}
