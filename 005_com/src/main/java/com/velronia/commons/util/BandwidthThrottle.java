/*
 * Holds the current thread back to a cap in kilobytes per second. Callers pass the cap, the bytes
 * sent so far and the transfer's start time. throttleSafe sleeps until the transfer has taken as
 * long as the cap allows, and turns any error into a log entry. throttle sleeps for the rate
 * excess read as milliseconds and lets logging exceptions reach the caller. In both methods an
 * interrupt ends the sleep and the method returns normally.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringCodec;

public class BandwidthThrottle {

   final static String LOGGER_NAME  = "BandwidthThrottler";
   
   public static void throttleSafe(int maxKPerSec, long totalBytes, long startTimeMillis) {
      long elapsedTimeMillis = 0;
      double expectedTimeMillis = 0;
      double kilo = 0;
      double kps = 0;
      
      try {
         elapsedTimeMillis = System.currentTimeMillis() - startTimeMillis;
         // Returns before any rate division can see a zero elapsed time.
         if (elapsedTimeMillis == 0) {
            return;
         }
         // Bytes per millisecond at the cap, worked out in int arithmetic: a cap of 100 gives
         // 102400 / 1000 = 102, so 204800 bytes are expected to take about 2008 ms.
         expectedTimeMillis = (double) totalBytes / (maxKPerSec * 1024 / 1000);
         
         // How many KB per sec
         kilo = (totalBytes / 1024);
         // 1000 / elapsedTimeMillis is long division: 500 ms gives 2, so 204800 bytes (kilo 200)
         // yields 400 KB/s.
         kps = (1000 / elapsedTimeMillis) * kilo;
         
         if (LoggingFW.isDebugEnabled(LOGGER_NAME)) {
            LoggingFW.log(10000, LOGGER_NAME, StringCodec.xorDecode("") +
                  maxKPerSec + StringCodec.xorDecode("") + totalBytes + StringCodec.xorDecode("") + startTimeMillis + 
                  StringCodec.xorDecode("") + (kps * 1000) + StringCodec.xorDecode("") + elapsedTimeMillis);
         }
         if (kps > maxKPerSec) {
            // Sleeps off the gap between the expected and the elapsed time: with the numbers
            // above, 2007.8 - 500 truncates to 1507 ms.
            long waittime = (long) (expectedTimeMillis - elapsedTimeMillis);
            LoggingFW.log(10000, LOGGER_NAME, StringCodec.xorDecode("") 
                  + waittime + StringCodec.xorDecode("") + (kps * 1000) + StringCodec.xorDecode("") + maxKPerSec);
            try {
               if (waittime <= 0) {
                  return;
               }
               Thread.sleep(waittime);
            } catch (InterruptedException e) {
               // Ignore
            }
         }
      } catch (Throwable e) {
         LoggingFW.log(40000, "com.velronia.commons.util.XC", StringCodec.xorDecode("") + e.getClass().getName() + StringCodec.xorDecode("") + e.getMessage());   
      }
   }


   public static void throttle(int maxKPerSec, long totalBytes, long startTimeMillis) {
      long elapsedTimeMillis = System.currentTimeMillis() - startTimeMillis;
      if (elapsedTimeMillis == 0) {
         return;
      }

      double kilo = (totalBytes / 1024.000); // How many KB so far 
      double kps = (kilo / elapsedTimeMillis); // How many KB per millisec

      if (LoggingFW.isDebugEnabled(LOGGER_NAME)) {
         LoggingFW.log(10000, LOGGER_NAME, StringCodec.xorDecode("") +
               maxKPerSec + StringCodec.xorDecode("") + totalBytes + StringCodec.xorDecode("") + startTimeMillis + 
               StringCodec.xorDecode("") + (kps * 1000) + StringCodec.xorDecode("") + elapsedTimeMillis);
      }
      if (kps * 1000 > maxKPerSec) {
         // The excess rate is taken as milliseconds: 2048 KB in 1000 ms gives 2.048 KB/ms, or 2048
         // KB/s, so a cap of 1024 means a 1024 ms sleep.
         long waittime = (long) ((kps * 1000) - maxKPerSec);
         LoggingFW.log(10000, LOGGER_NAME, StringCodec.xorDecode("") 
               + waittime + StringCodec.xorDecode("") + (kps * 1000) + StringCodec.xorDecode("") + maxKPerSec);
         try {
            if (waittime <= 0) {
               return;
            }
            Thread.sleep(waittime);
         } catch (InterruptedException e) {
            // Ignore
         }
      }      
   }
}
