/*
 * Runs a background loop that calls validateIdleConnections on the shared ConnectionPool once per
 * SLEEP_INTERVAL. Callers get the single instance through getInstance and call startRecycling;
 * each call starts another looping thread.
 */
package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.SQLException;

public class ConnectionPoolRecycler {
  /*
   * ======================================= Constraints and Switches
   * ======================================
   */
  public static int SLEEP_INTERVAL = 1000 * 60 * 30; // 30 minutes
    
  /*
   * ========================================= Member Instances
   * ========================================
   */
  private static ConnectionPoolRecycler singleton = null;

  /*
   * ========================================= Constructors
   * =============================================
   */
  private ConnectionPoolRecycler() {
  } // No instantiations

  /*
   * ========================================= Public Methods
   * =============================================
   */

  public static ConnectionPoolRecycler getInstance() {
    if (singleton == null) {
      singleton = new ConnectionPoolRecycler();
    }
    return singleton;
  }

  /*
   * ========================================= Worker Methods
   * ============================================
   */
  public void startRecycling() {
    LoggingFW.log(20000, this, "Starting connection recycler. Will run every " + (SLEEP_INTERVAL / 1000) + " seconds");

    // The first pass happens only after a full interval, since the sleep comes before the call.
    Runnable task = new Runnable() {
      public void run() {
        while (true) {
          try {
            Thread.sleep(SLEEP_INTERVAL);
            try {
              // A SQLException from the pool is logged and the loop goes on. An interrupt during
              // the sleep skips this pass and the loop sleeps again.
              ConnectionPool.getInstance().validateIdleConnections();
              LoggingFW.log(20000, this, "Recycling database connections");
            } catch (SQLException ex1) {
              LoggingFW.log(40000, this, "Could not get connection in the recycler");
            }

          } catch (InterruptedException e) {
          }

        }
      }
    };
    (new Thread(task)).start();

  }

}
