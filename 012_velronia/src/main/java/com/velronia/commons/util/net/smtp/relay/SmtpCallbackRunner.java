/*
 * A Runnable that, when run, passes the stored callback to its SmtpSender's setupCallbacks, so
 * that step can be handed to a thread or an executor.
 */
package com.velronia.commons.util.net.smtp.relay;

/**
 * Hands the callback to its SmtpSender when run.
 */
final class SmtpCallbackRunner implements java.lang.Runnable {
    
    private final SmtpCallback callback;
    private SmtpSender owner;
    
    SmtpCallbackRunner(SmtpSender owner, SmtpCallback callback) {
        this.owner    = owner;
        this.callback = callback;
    }
    
    @Override
    public final void run() {
        owner.setupCallbacks( callback );
    }
}
