package com.velronia.sradef;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.BuildLogListener;

import java.util.List;

/**
 * ShutdownTask listens to shutdown events and can be activated gracefully
 * when the server is being shutdown. 
 * 
 */
final class ShutdownTask implements Runnable {
   
    /**
     * The BootLoader argument is not stored.
     */
    ShutdownTask(BootLoader bl) {                
    }
    
    /**
     * Cleanup objects run in list order before LoggingFW.terminate(), so they can still log. A
     * pending restart is launched only after logging has shut down.
     */
    public void run() {
        StaticConfig cfg = StaticConfig.getInstance();
        List cleanupObjects = cfg.getAllCleanupObjects();
        for (int i=0; i<cleanupObjects.size(); i++) {
            Runnable task = (Runnable) cleanupObjects.get(i);
            task.run();
        }
        LoggingFW.terminate();
        if (BuildLogListener.restartPending) {
            BuildLogListener.launchEngine();
        }
    }
}
