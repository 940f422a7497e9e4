package com.velronia.smtpgateway.queue;

import com.velronia.commons.net.mail.RawMessage;
import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.commons.util.PersistentCounter;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;

/**
 * Task for sending data immediately without
 * delay to the other host.
 *
 */
final class LiveSendTask implements Runnable {
    
    /**
     * Results of the sending will be reflected on the queue.
     */
    private OutboundMailQueue queue = null;
    
    /**
     * Message to send.
     */
    private final RawMessage message;
    
    /**
     * Constructor.
     *
     */
    LiveSendTask(OutboundMailQueue aqueue, RawMessage amessage) {
        queue = aqueue;
        message = amessage;
    }
    
    /**
     * Handler for run message.
     */
    public final void run() {
        
        // Keep the headers so they can be restored if needed
        String header = message.getHeaderBlock();
        // The header block is captured before sending and put back after a failure, so the queued
        // file holds the headers as they were when the send began.
        try {
            SmtpMailer.sendFromRawMessage("", message, false);
        } catch (Exception e) {
            LoggingFW.log(10000, this, "Unable to send message live. Message: " + e.getMessage() + " Will queue it.");

            message.replaceHeaders(header);
            header = message.getHeaderBlock();
            if (header.indexOf("X-SMRecipient") == -1) {
                LoggingFW.log(30000, queue, "Trying to save email to disk but no X-SMRecipient header found.");
                return;
            }

            // The name must keep the "<sequence>-<millis>.eml" form, because deleteIfExpired reads
            // the time between the dash and the dot; sequence 7 gives "7-<millis>.eml".
            int sequence = PersistentCounter.getInstance().increment("SmtpQueue");
            // Let's come up with an unique name for this file
            String name = sequence + "-" + System.currentTimeMillis() + ".eml";
            File file = new File(OutboundMailQueue.queueDirectory + "/" + name);
            TGlob.saveBytesToFile(file, message.getBody());
            PersistentCounter.getInstance().save();
            
            // Keep track of this file for retries.
            FileStamp fs = new FileStamp();
            // The live attempt counts as the first failure, and the current stamp makes the
            // flusher wait retryInterval minutes before retrying.
            fs.count = 1;
            fs.name = file.getName(); 
            fs.modifiedTime = System.currentTimeMillis();
            queue.entries.put(fs.name, fs);
        }
    }
}
