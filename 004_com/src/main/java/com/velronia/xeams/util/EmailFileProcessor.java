package com.velronia.xeams.util;

import com.velronia.commons.contract.ThreaderTask;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.PersistentCounter;
import com.velronia.commons.util.ThreadPool;
import com.velronia.commons.util.TaskBase;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.EmailCheckResult;
import com.velronia.xeams.gateway.GatewayIpList;
import com.velronia.xeams.rulesengine.MailMessage;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.rulesengine.RulesRegistry;
import com.velronia.xeams.stagingserver.RelayPermissionChecker;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import unnamed.StringDecoder;

/**
 * Parses and injects the message files contained within a directory. The list of candidate files is read and a task is
 * submitted for each file. The task reads the bytes, creates a mail message, checks it against the rules engine and
 * routes it to its recipients. Once the file has been processed, it is deleted.
 * 
 */
public class EmailFileProcessor implements ThreaderTask {

    public int successCount;
    public int failureCount;
    public int totalFiles;
    private List<String> processedNames = new ArrayList<String>();

    public boolean finished;

    public List<String> getProcessedNames() {
        return processedNames;
    }

    /**
     * Processes the file indicated. After the file has been processed, it gets deleted.
     * 
     * @param g
     *            is the message file
     * @param senderIP
     *            is the sender address, or null to resolve it from the headers
     * @return false if the file could not be read
     */
    public boolean processFile(File g, String senderIP) {
        byte[] buffer;
        boolean allowed;
        int iTrackingId;

        buffer = null;

        try {
            buffer = TGlob.readFileToBytes(g);
        } catch (IOException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
            return false;
        }

        iTrackingId = PersistentCounter.getInstance().increment(StringDecoder.decode(""));

        MailMessage2 mm = new MailMessage2(buffer);
        mm.setHeader("", iTrackingId + "", true);

        String headerBuffer = mm.getHeaderBlock();

        if (senderIP == null) {
            senderIP = GatewayIpList.getInstance().resolve(headerBuffer);
        }
        if (senderIP == null) {
            senderIP = "";
        }

        String fromBase2 = MailMessage.getHeaderValue(headerBuffer, "");
        if (fromBase2 == null) {
            fromBase2 = EmailAddressUtil.extractAddress(getHeaderValue("", headerBuffer));
        }

        String fromBase = MailMessage.getHeaderValue(headerBuffer, "");

        MailMessage mm3 = new MailMessage(mm.getBytes());
        List<String> t = parseRecipients(headerBuffer);
        mm3.setTrackingId(iTrackingId);
        mm3.setRecipients(t);
        mm3.setRequiresRouting(true); // This message requires to be routed out
        mm3.setSenderIp(senderIP);
        mm3.setInbound (false);
        mm3.setFrom(fromBase2);
        allowed = RelayPermissionChecker.getInstance().isRelayAllowed(senderIP, fromBase2.trim());
        mm3.setRelayAllowed(allowed);

        mm3.setOriginalFrom(fromBase);

        // Do a rules engine check
        EmailCheckResult aemsg = new EmailCheckResult();
        boolean rc = RulesRegistry.getInstance().getRuleSet(RelayPermissionChecker.getInstance().getDomainId(mm3)).processMessage(mm3, aemsg);

        if (!rc) {
            if (aemsg.getModifiedBody() != null && aemsg.getModifiedBody().length > 0) {
                mm.setRaw(aemsg.getModifiedBody());
            }
        }

        if (!rc) {
            if (aemsg.getModifiedSubject() != null && aemsg.getModifiedSubject().length() > 0) {
                mm.setHeader("", aemsg.getModifiedSubject().toString(), true);
            }
        }

        if (!rc) {
            for (int i = 0; i < t.size(); i++) {
                OutboundQueue.getInstance().routeMessage(mm, t.get(i).toString(), true);
                LoggingFW.log(20000, this, StringDecoder.decode("") + g.getName());
            }
        }

        g.delete();

        return true;
    }

    /**
     * Starts processing the injection folder with the indicated count of threads. This is an asynchronous
     * activity.
     * 
     * @param threads
     */
    public void startProcessingAsync(final int threads) {
        if (threads < 1) {
            LoggingFW.log(40000, this, StringDecoder.decode(""));
            return;
        }
        Runnable r = new Runnable() {

            @Override
            public void run() {
                Thread.currentThread().setName( StringDecoder.decode(""));
                processDirectory(threads);
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Gets a named header. This is easier to invoke than the standard API to get the headers
     * 
     * @param header
     *            is the name of the header
     * @param buffer
     *            is the text containing the headers
     * @return
     */
    private String getHeaderValue(String header, String buffer) {
        try {
            InternetHeaders ih = new InternetHeaders(TGlob.strToInputStream(buffer));
            header = ih.getHeader(header, "");
            if (header == null) {
                return "";
            }
            return header;
        } catch (MessagingException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
        }
        return "";
    }

    /**
     * Lists the files of the injection directory and hands each of them to the threader, then waits until all of
     * them are done.
     * 
     * @param threads
     */
    private void processDirectory(int threads) {
        totalFiles = 0;
        successCount = 0;
        failureCount = 0;
        finished = false;

        FilenameFilter filter = new FilenameFilter()  {
            public boolean accept(File dir, String name) {
                if (name == null) {
                    return false;
                }
                return name.toLowerCase().endsWith(StringDecoder.decode(""));
            }
        };
        File directory = new File(RulesEngine.reportDirPath);
        File[] fileList = directory.listFiles(filter);
        if (fileList == null)
            return; // Nothing to do.

        ThreadPool st;

        try {
            st = new ThreadPool(this, threads);
            st.setNamePrefix(StringDecoder.decode(""));
        } catch (InvalidInputException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
            return;
        }

        int k;
        totalFiles = fileList.length;
        for (k = 0; k < fileList.length; k++)
            st.submit(new FileSource(fileList[k]));

        st.waitForCompletion(-1); // This is a blocking call.
        finished = true; // The job is over.
    }

    private synchronized void incrementSuccess() {
        successCount++;
    }

    /**
     * Schedules the available files within one folder to be processed in a separate thread.
     */
    public void scheduleRun(final long delayMillis) {
        Runnable r = new Runnable() {

            public void run() {
                Thread.currentThread().setName( StringDecoder.decode(""));

                try {
                    if (delayMillis > 0)
                        Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    return;
                }
                processPendingFolder();
            }
        };
        Thread t = new Thread(r);
        t.start();
    }
    private synchronized void incrementFailure() {
        failureCount++;
    }

    /**
     * Processes the file indicated. After the file has been processed, it gets deleted.
     * 
     * @param g
     * @return
     */
    public boolean processPendingFile(File g) {
        return processFile(g, null);
    }

    /**
     * Processes the pending files of the cache folder one by one and deletes the folder when all of them were
     * processed successfully.
     */
    final void processPendingFolder() {
        FilenameFilter filter = new FilenameFilter()  {
            public boolean accept(File dir, String name) {
                if (name == null) {
                    return false;
                }
                return name.toLowerCase().endsWith(StringDecoder.decode(""));
            }
        };
        File directory = new File(RulesEngine.cacheDirPath);
        File[] fileList = directory.listFiles(filter);
        if (fileList == null)
            return; // Nothing to do.

        boolean allFilesProcessedOK = true;
        for (int k = 0; k < fileList.length; k++) {
            try {
                if (!processPendingFile(fileList[k])) {
                    allFilesProcessedOK = false;
                    LoggingFW.log(40000, this, StringDecoder.decode("") + fileList[k] + StringDecoder.decode(""));
                }
            } catch (Throwable e) {
                allFilesProcessedOK = false;
                LoggingFW.log(40000, this, StringDecoder.decode("") + fileList[k] + StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
            }
        }
        if (allFilesProcessedOK)
            FileUtil.deleteDirectory(directory);
    }

    /**
     * Processes one file submitted to the threader
     */
    public void runInADifferentThread(TaskBase tb) {
        FileSource p;
        p = (FileSource) tb;
        try {
            String fileName = p.file.getName();
            if (processPendingFile(p.file)) {
                processedNames.add(fileName);
                incrementSuccess();
            } else {
                LoggingFW.log(40000, this, StringDecoder.decode("") + p.file);
                processedNames.add(fileName + StringDecoder.decode(""));
                incrementFailure();
            }
        } catch (Throwable e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + p.file + StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
        }
    }

    private List<String> parseRecipients(String raw) {
        String s = getHeaderValue("", raw);
        TokenHolder dl = new TokenHolder(s, "");
        return dl.toList();
    }
}
