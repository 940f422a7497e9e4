/*
 * Checks DNS and HTTP health and free disk space as a scheduled task. The single instance
 * registers itself with TaskScheduler when first created. Each run starts a background thread that
 * times a DNS query and an HTTP fetch and stores success flags and durations in fields. It then
 * checks disk space at most once an hour and mails an alert for the first low location.
 * isEveryThingOk and the getters read those fields, which keep their defaults until the first run
 * finishes.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.util.AlertDispatcher;
import com.velronia.xeams.util.UrlFetcher;

import java.io.File;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Provides a way to measure networking and other relevant speed.
 */
public class SpeedWatcher implements ScheduledTask {
    // Singleton
    private static SpeedWatcher instance = null;

    /**
     * Milliseconds from the latest run, starting at zero, so the speed checks pass before any
     * measurement while the false flags still make isEveryThingOk fail.
     */
    private long dnsLookupSpeed;
    /**
     * Zero at start, so the first run always checks disk space.
     */
    private long lastCheckTime;

    private long httpFetchSpeed;

    private boolean dnsFine;
    private boolean httpClientFine;

    /**
     * Returns true if we're all set. This means all servers are running and all
     * of them have responded within a reasonable amount of time.
     */
    public boolean isEveryThingOk() {
        if (dnsFine && httpClientFine) {
            if (!isDnsFastEnough()) {
                return false;
            }
            if (!isHttpFastEnough()) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    public String getDnsServer() {
        return DnsResolver.getNameServer();
    }

    public boolean isDnsFastEnough() {
        if (dnsLookupSpeed < 15000L) {
            return true;
        } else {
            return false;
        }
    }

    public long getHttpFetchSpeed() {
        return httpFetchSpeed;
    }
    
    
    private boolean alertIfDiskLow(File file, String what) {
        // The configured threshold is in megabytes; e.g. 500 gives 524,288,000 bytes.
        long freeSpaceThreshold = AppConfig.getInstance().getFreeDiskThreshold() * 1024L * 1024L;
        long free = file.getFreeSpace();
        // File.getFreeSpace returns 0 for a path that names no partition; requiring more than 1000
        // bytes keeps such a path from raising an alert.
        if (free > 1000 && free < freeSpaceThreshold) {
            sendDiskAlert(file, what, free);
            return true;
        }
        return false;
    }

    public static SpeedWatcher getInstance() {
        // Creates the instance on the first call, which is also when it is added to the scheduler.
        if (instance == null) {
            instance = new SpeedWatcher();
        }

        return instance;
    }

    public String getScheduledTaskName() {
        return StringDecoder.decode("");
    }

    public void runScheduledTask(boolean inProgress) {
        // Skips the run while a previous one is marked in progress; otherwise the network work
        // runs on a new thread and does not hold up the scheduler.
        if (inProgress) {
            return;
        } else {
            new Thread(new Runnable() {
                public void run() {
                    measureSpeeds();
                    checkDiskSpaceOnSchedule();
                }
            }).start();
        }
    }

    /**
     * Goes through different folders to make sure they all have a few
     * reasonable MBs. Runs at most once an hour.
     */
    private void checkDiskSpaceOnSchedule() {
        // Returns when the last check was less than 3,600,000 ms ago.
        if (lastCheckTime > (System.currentTimeMillis() - (1000 * 60 * 60))) {
            return;
        }

        // The timestamp is set before the checks, so even a run that throws waits an hour before
        // the next check.
        lastCheckTime = System.currentTimeMillis();

        // Locations are checked in order and the first low one ends the run, so at most one alert
        // goes out per check.
        if ((alertIfDiskLow(new File(RulesEngine.getConfigString(1)), StringDecoder.decode("")))) {
            return;
        }
        // /config
        if ((alertIfDiskLow(new File(AppConfig.getConfigPath()), StringDecoder.decode("")))) {
            return;
        }
        if ((alertIfDiskLow(new File(System.getProperty(StringDecoder.decode(""))), StringDecoder.decode("")))) {
            return;
        }
    }

    private void sendDiskAlert(File file, String what, long freeSpace) {
        AlertDispatcher ad = new AlertDispatcher();
        String lf = "\r\n";
        // Report lines are joined with CRLF: header and title, host name, the file's absolute
        // path, then the free space formatted as a size.
        String r = AlertDispatcher.buildReportHeader() + StringDecoder.decode("") + lf + lf;
        r += StringDecoder.decode("") + NetworkUtils.getHostName3() + lf;

        r += StringDecoder.decode("");
        r += file.getAbsolutePath() + lf;

        r += StringDecoder.decode("") + TGlob.formatFileSize(freeSpace);

        ad.sendMessage(StringDecoder.decode("") + file, r);
    }

    public long getDnsLookupSpeed() {
        return dnsLookupSpeed;
    }

    private void measureSpeeds() {
        // DNS Lookup speed
        String[] dnsServers = { StringDecoder.decode("") };
        long start = System.currentTimeMillis();
        final String internetAddress = StringDecoder.decode("");
        List result = DnsResolver.getInstance().queryAll("", internetAddress, dnsServers, false);
        // If at least one of them comes back as an IP, we report dnsFine
        for (int i = 0; i < result.size(); i++) {
            // Entries equal to either literal on this line clear dnsFine, and the first valid IP
            // sets it and stops the loop; an empty result leaves dnsFine as it was.
            if (((String) result.get(i)).equals("") || ((String) result.get(i)).equals("")) {
                dnsFine = false;
            } else if (TGlob.isValidIP((String) result.get(i))) {
                dnsFine = true;
                break;
            }
        }
        dnsLookupSpeed = System.currentTimeMillis() - start;

        // HTTP client speed
        String testUrl = StringDecoder.decode("")
                + System.getProperty("", StringDecoder.decode(""));
        start = System.currentTimeMillis();

        String t;
        // Any non-blank body counts as success; a null or blank response marks the HTTP client as
        // failing, and the elapsed time is recorded either way.
        if ((t = UrlFetcher.fetchUrl(testUrl)) != null && t.trim().length() != 0) {
            httpClientFine = true;
        } else {
            httpClientFine = false;
        }
        httpFetchSpeed = System.currentTimeMillis() - start;
    }

    public boolean isHttpFastEnough() {
        if (httpFetchSpeed < 20000L) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tells if DNS lookups work. Call isDnsFastEnough() to know if they are
     * also fast enough.
     */
    public boolean isDnsFine() {
        return dnsFine;
    }

    private SpeedWatcher() {
        TaskScheduler ts = TaskScheduler.getInstance();
        ts.addTask(this);

        dnsLookupSpeed = 0;
        httpFetchSpeed = 0;
    }

    public boolean isHttpClientFine() {
        return httpClientFine;
    }

}
