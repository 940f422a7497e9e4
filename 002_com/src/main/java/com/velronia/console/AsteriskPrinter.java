package com.velronia.console;

import unnamed.StringDecoder;

/**
 * This <code>AsteriskPrinter</code> is a thread class that prints a given
 * character to console as long as {@link #stopPrinting()} is not called. While
 * printing, the running thread has maximum priority. After
 * printing is complete, this class sets the original priority of the thread
 * back to what it was.
 * 
 *
 */
public class AsteriskPrinter extends Thread {
    
    /** The character to print */
    private       char     maskChar       = '*';
    
    /** Controls thread's termination */
    private  volatile  boolean running = true;

    /**
     * 
     * @param prompt
     *            The prompt to print
     */
    public AsteriskPrinter(final String prompt) {
        System.out.print(prompt);
    }

    @Override
    public void run() {
        
        // raise the priority of the thread. After printing is stopped
        // this priority will be set back to what it was before.
        int oldPriority = Thread.currentThread().getPriority();

        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        
        try {
            while (running) {
                System.out.print(StringDecoder.decode("") + maskChar);
                try {
                    Thread.sleep(10);
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        finally {
            // after printing is stopped, set the priority back to original
            Thread.currentThread().setPriority(oldPriority);
        }
    }

    /**
     * This method will be called to stop printing characters
     */
    public void stopPrinting() {
        running = false;
    }
    
}
