/*
 * Keeps a client's session alive by sending an idle request to the sync server at a fixed interval
 * on a background thread. The constructor normalises the URL. start launches a loop that sleeps,
 * then calls ping, and ends on stop, on interruption or after a maximum runtime. ping writes an
 * IdleTransfer header, parses the reply and only logs the outcome, so failures never reach the
 * caller.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.transfer.IdleTransfer;
import com.velronia.syncrify.transfer.ProtocolResponse;
import com.velronia.syncrify.transfer.TextResponse2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLConnection;

import unnamed.StringDecoder;

public class ServerPinger {

    /**
     * Package-visible, so code in this package can change the interval before start; the loop
     * reads it on every pass.
     */
    int intervalMinutes = 10;
    boolean stopped = false;
    private long clientId;
    private int protocolVersion;
    private static final String LOG_TAG           = "ServerPinger";

    private String serverUrl;
    private Thread pingerThread = null;

    /**
     * Constructor
     * @param serverUrl the URL to which a ping will be sent
     */
    public ServerPinger(int protocolVersion, long clientId, String serverUrl) {
        this.protocolVersion = protocolVersion;
        this.clientId = clientId;
        if (serverUrl == null) {
            throw new RuntimeException(StringDecoder.decode(""));
        }
        // A URL that already has the expected ending is kept as given; any other is converted by
        // BackupEngine.toServerUrl.
        if (serverUrl.endsWith(StringDecoder.decode(""))) {
            this.serverUrl = serverUrl;
        } else {
            this.serverUrl = BackupEngine.toServerUrl(serverUrl);
        }
    }

    /**
     * Start pinging
     */
    public void start() {

    	LoggingFW.log(10000, LOG_TAG, StringDecoder.decode(""));

        Runnable pinger = new Runnable(){
            public void run() {

                long start = System.currentTimeMillis();
                // 345600000 ms is 96 hours, after which the loop exits on its own even if stop is
                // never called.
                long maxRuntime = start + 345600000L;

                while(! stopped) {

                    if ( System.currentTimeMillis() > maxRuntime) {
                        LoggingFW.log(20000, this,
							new StringBuilder(StringDecoder.decode(""))
							.append(FileUtil.formatTime(start)).append(StringDecoder.decode(""))
							.toString());
                        break; // This service has run too long, quit now.
                    }

                	try {
                		// Sleeping comes before pinging, so the first ping goes out one full
                		// interval after start, 600000 ms with the default of 10.
                		Thread.sleep(intervalMinutes * 60 * 1000L);
                	} catch (InterruptedException t) {
                		LoggingFW.log(10000, "", StringDecoder.decode(""));
                		// stop interrupts the sleep, so this break is the usual way a stop ends
                		// the loop immediately.
                		break;
                	}
                	try {
                		ping();
                	} catch (Throwable t) {
                		LoggingFW.log(40000, this,
							new StringBuilder(StringDecoder.decode(""))
							.append(t.getMessage())
							.toString());
                    }
                }
            }
        };

        pingerThread = new Thread(pinger);
        pingerThread.start();
    }

    /**
     * This is the routine which actually pings the sync server
     */
    public void ping() {

        try {
            URLConnection conn = BackupEngine.openConnection(serverUrl, 60000);
            HttpURLConnection httpConn = (HttpURLConnection) conn;

            OutputStream os = conn.getOutputStream();
            IdleTransfer task = new IdleTransfer(protocolVersion, clientId);
            task.setBuildNumber(VersionManager.getInstance().getBuildNumber());
            // The request header must be written before getInputStream, because opening the input
            // sends the request.
            task.writeHeader(os);

            InputStream resultStream = conn.getInputStream();
            ProtocolResponse response = ProtocolResponse.parseStream(resultStream);
            // Revision 1 is assumed to be a TextResponse2 and its text is logged. Revision 5 gets
            // a short log, and any other revision is ignored.
            if (response.getRevision() == 1) {
                TextResponse2 text = (TextResponse2) response;
                LoggingFW.log(30000, LOG_TAG,
					new StringBuilder(StringDecoder.decode("")).append(text.getText()).toString());
            } else if (response.getRevision() == 5) {
                LoggingFW.log(10000, LOG_TAG, StringDecoder.decode(""));
            }

            os.close();
            resultStream.close();

        } catch(MalformedURLException mue) {
        	LoggingFW.log(40000, LOG_TAG, new StringBuilder(StringDecoder.decode(""))
				.append(mue.getMessage()).toString());
        } catch(IOException ioe) {
        	LoggingFW.log(40000, LOG_TAG, new StringBuilder(StringDecoder.decode(""))
				.append(ioe.getMessage()).toString());
        } catch (VelroniaException e) {
        	LoggingFW.log(40000, LOG_TAG, new StringBuilder(StringDecoder.decode(""))
				.append(e.getMessage()).toString());
		}
    }

    /**
     * Stop pinging
     */
    public void stop() {
    	// The flag ends the loop at its next check. The interrupt wakes a sleeping thread at once,
    	// and is skipped if start was never called.
    	stopped = true;
    	if (pingerThread != null) {
			pingerThread.interrupt();
			LoggingFW.log(10000, LOG_TAG, StringDecoder.decode(""));
		}
    }

}
