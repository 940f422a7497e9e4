package com.velronia.smtpgateway.queue;

import com.velronia.commons.net.mail.JavaMailWrapperSendException;
import com.velronia.commons.net.mail.RawMessage;
import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background task that reloads the retry settings every minute and
 * tries to send the messages stored in the outbound queue. Files that
 * are too old or have failed too often are removed.
 *
 */
final class QueueFlusher implements Runnable {
    
    /**
     * This is the queue which is to be flushed.
     */
    private OutboundMailQueue queue = null;
    
    /**
     * Constuctor used by the caller for specifying which
     * queue is to be watched.
     *
     * @param aqueue Queue to watch for messages.
     */
    QueueFlusher(OutboundMailQueue aqueue) {
        queue = aqueue;
    }
    
    /**
     * This method loops indefinitely looking for messages in the 
     * mail queue. If a message is found, it is passed on to the 
     * SmtpMailer to be sent to the remote party.  
     */
    public final void run() {        
    	
        LoggingFW.log(20000, this, "SMTP Queue thread successfully started");
        LoggingFW.log(10000, this, "--------------------------------------");
        LoggingFW.log(10000, this, "SMTP Queue thread successfully started");
    	for(;;) {
        	// Settings are reloaded on every pass, so config changes take effect within about a
        	// minute; both numeric defaults are 30.
        	queue.retryInterval = AppConfig.getInstance().getLongValue("SmtpRetryInterval",30);
        	queue.retryCount = AppConfig.getInstance().getLongValue("SmtpRetryCount",30); 
        	queue.ndrEnabled = AppConfig.getInstance().getBooleanValue("ndrEnabled");
        	
    		LoggingFW.log(10000, this, "---------- Flusing SMTP queue -----------");
            File inbox = new File(queue.queueDirectory);
            LoggingFW.log(10000, queue, "Flushing mail queue for: " + inbox.getAbsolutePath());
            
    		File[] files = inbox.listFiles(new EmlFileFilter());
                
            long startTime = System.currentTimeMillis();
            for (int i = 0; i < files.length; i++) {
            	FileStamp fs = (FileStamp) queue.entries.get(files[i].getName());
            	
            	// Skip the recently modified files...
            	if (fs != null && fs.modifiedTime > System.currentTimeMillis() - (queue.retryInterval * 60 * 1000)) {
	                if (LoggingFW.isDebugEnabled("SMTP_QUEUE")) {
	                	LoggingFW.log(10000, "SMTP_QUEUE", "File " + files[i].getName() + " was processed last processed less than " + queue.retryInterval + " minutes.");
	                }
	                continue;
            	}
            	
            	// Delete old messages... 
            	if (queue.deleteIfExpired(files[i])) {
	                if (LoggingFW.isDebugEnabled("SMTP_QUEUE")) {
	                	LoggingFW.log(10000, "SMTP_QUEUE", "Deleting file " + files[i].getName() + ". It is too old");
	                }
	                continue;
            	}
            	
            	// An untracked file gets a new FileStamp, which is stored in entries only after a
            	// failed attempt.
            	if (fs == null) {
            		fs = new FileStamp();
            	}
            	
            	// Remove those files that have exceeded retry counter...
            	if (fs.count > queue.retryCount) {

            		LoggingFW.log(10000, "SMTP_QUEUE", "Could not send email embedded in file: " + files[i] + ". This is a fatal error and the file will be removed from queue. Message: " );

        			if (queue.ndrEnabled) {
        				try {
							// -1 tells the report that no SMTP reply code is available.
							queue.sendNonDeliveryReport(TGlob.getFileContents(files[i]), -1, "Could not send email after several retries.", files[i].getName());
						} catch (FileNotFoundException e) {
                            LoggingFW.log(40000, queue, e.getMessage());
						} catch (IOException e) {
                            LoggingFW.log(40000, queue, e.getMessage());
						}
        			}

                    if (LoggingFW.isDebugEnabled("SMTP_QUEUE")) {
                    	LoggingFW.log(10000, "SMTP_QUEUE", "Removing file " + files[i].getName() + ". It failed more than " + queue.retryCount + " times");
                    }
            		// The entry is dropped together with the file so entries keeps no names of
            		// files that are gone.
            		queue.entries.remove(files[i].getName());

            		if (!files[i].delete()) {
            			LoggingFW.log(30000, queue, "Unable to delete a file from the OutboundQueue: " + files[i].getName());
            		}
            		continue;
            	}
            	
            	// Seems like this entry is a fresh entry, try to send it 
                try {
                	byte[] content = TGlob.readFileToBytes(files[i]);
                	LoggingFW.log(10000, queue, "About to send email in file: " + files[i].getName());

                	if (LoggingFW.isDebugEnabled("SMTP_QUEUE")) {
                		LoggingFW.log(10000, "SMTP_QUEUE", "Attempting to send " + files[i].getName());
                	}

                	// Failures are handled by the catch blocks below
                	SmtpMailer.sendFromRawMessage("", new RawMessage(content), false);

                	LoggingFW.log(10000, queue, "Mail was sent successfully for file: " + files[i].getName());
                    if (LoggingFW.isDebugEnabled("SMTP_QUEUE")) {
                    	LoggingFW.log(10000, "SMTP_QUEUE", "Message embedded in " +  files[i].getName() + " was successfully sent. It will be removed from the queue.");
                    }

            		if (!files[i].delete()) {
            			LoggingFW.log(30000, queue, "Unable to delete a file from the OutboundQueue: " + files[i].getName());
            		}
            		queue.entries.remove(files[i].getName());
            		continue;
                	
                }
                catch(IOException t) {
                	LoggingFW.log(40000, queue, t.getMessage());
                } catch (JavaMailWrapperSendException jme) {
                	// A permanent error: this message can never be sent, so remove it from the queue.
                	if (jme.getSeverityLevel() == 1) {
                		queue.entries.remove(files[i].getName());

                		LoggingFW.log(10000, queue, "Could not send email embedded in file: " + files[i] + ". This is a fatal error and the file will be removed from queue. Message: " + jme.getMessage());

                		
            			if (LoggingFW.isDebugEnabled("SMTP_QUEUE")) {
            				LoggingFW.log(10000, "SMTP_QUEUE", "Fatal email encountered in " +  files[i].getName() + ". Message = " + jme.getMessage());
            			}
                		
                		// Now send a NDR if enabled
            			if (queue.ndrEnabled) {
            				try {
								queue.sendNonDeliveryReport(TGlob.getFileContents(files[i]), jme.getSmtpReturnCode(), jme.getMessage(), files[i].getName());
							} catch (FileNotFoundException e) {
	                            LoggingFW.log(40000, queue, e.getMessage());
							} catch (IOException e) {
	                            LoggingFW.log(40000, queue, e.getMessage());
							}
            			}
						
                		if (!files[i].delete()) {
                			LoggingFW.log(30000, queue, "Unable to delete a file from the OutboundQueue: " + files[i].getName());
                		}
                		
                		continue;
                	} 

                	// Other error types fall through to the counter increase like any other
                	// failure.
                	LoggingFW.log(10000, "SMTP_QUEUE", "Could not send email embedded in file: " + files[i] + ". This is attempt number " + fs.count + ". Message: " + jme.getMessage());
                	
                } catch (Exception e) {
                	LoggingFW.log(10000, "SMTP_QUEUE", "Could not send email embedded in file: " + files[i] + ". This is attempt number " + fs.count + ". Message: " + e.getMessage());
                }
                
                // Increase the counter 
                fs.count++;
                fs.name = files[i].getName(); 
	            fs.modifiedTime = System.currentTimeMillis();

	            if (LoggingFW.isDebugEnabled("SMTP_QUEUE")) {
	            	LoggingFW.log(10000, "SMTP_QUEUE", "Failure count for " +  files[i].getName() + " has been increased to " + fs.count);
	            }
	            
	            // Remember the failure for the next iteration
	            queue.entries.put(fs.name, fs);
            }
            
            if (LoggingFW.isDebugEnabled("SMTP_QUEUE")) {
                LoggingFW.log(10000, "SMTP_QUEUE", "Outbound queue iteration completed in " + (System.currentTimeMillis() - startTime) + " ms.");
            }
            
            // Sleep for about 60 seconds
            try {Thread.sleep(60000);} catch (InterruptedException ie) {};    		
    	}

    }
}
