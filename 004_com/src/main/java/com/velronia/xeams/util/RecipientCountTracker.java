package com.velronia.xeams.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.collection.PersistentMap;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.xeams.bean.EmailCheckResult;
import com.velronia.xeams.bean.NameIntegerPair;
import com.velronia.xeams.bean.OBStatsHolderBean;
import com.velronia.xeams.bean.ResourceBean;
import com.velronia.xeams.rulesengine.MailMessage;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

/**
 * Tracks per-address delivery counts per bucket and calendar day.
 *
 * <p><b>Storage</b> — one data file per calendar day and bucket in the
 * storage directory. Today's counts are held in memory, one
 * {@link PersistentMap} per bucket, and written to disk by the scheduled
 * task and when the calendar day changes.</p>
 *
 * <p><b>Lifecycle</b> — a singleton obtained via {@link #getInstance()} that
 * registers itself with {@link TaskScheduler}.</p>
 */
public class RecipientCountTracker implements ScheduledTask {

    private static RecipientCountTracker instance = null;

    // ── per-bucket store cache ────────────────────────────────────────────────
    // Key  : bucket integer
    // Value: PersistentMap for today's data file of that bucket
    // Past days are opened on demand by the query methods.
    private Map<Integer, PersistentMap<String, Integer>> cachesByDay;
    private String lastDateString;

    // ─── ScheduledTask ───────────────────────────────────────────────────────

    @Override
    public String getScheduledTaskName() {
        return StringDecoder.decode("");
    }

    public boolean isEnabled() {
        String prop = System.getProperty("");
        if (prop != null && prop.equalsIgnoreCase(StringDecoder.decode("")))
            return false;
        if (ResourceBean.isOnPremise())
            return LicenseManager2.getInstance().isStatsTrackingEnabled();
        return false;
    }

    // ─── Public API ──────────────────────────────────────────────────────────

    /**
     * Singleton accessor. The first call creates the instance, which
     * registers itself with the {@code TaskScheduler}.
     */
    public static RecipientCountTracker getInstance() {
        if (instance == null) {
            instance = new RecipientCountTracker();
        }
        return instance;
    }

    /**
     * {@link ScheduledTask} entry point: when enabled, flushes every open
     * per-bucket store to disk via {@link #saveAll()}.
     */
    @Override
    public void runScheduledTask(boolean needToRunInSeparateThread) {
        if (!isEnabled()) {
            return;
        }
        saveAll();
    }

    /**
     * Records one delivery for the given bucket, keyed by the lower-cased
     * sender address of the message.
     *
     * <p>Does nothing unless tracking is enabled and the message's delivery
     * status is 1. If the calendar day has changed, open stores are flushed
     * to disk and the cache is cleared first.</p>
     *
     * @param bucket  bucket to count in
     * @param message the message being delivered; its sender is used as the key
     * @param result  SMTP check result (currently unused)
     */
    public synchronized void recordDelivery(int bucket, MailMessage message, EmailCheckResult result) {
        if (!isEnabled())
            return;

        if (message.getDeliveryStatus(true) != 1)
            return;

        String sender = message.getSender();
        if (sender == null || sender.isEmpty())
            return;

        String key = sender.toLowerCase();
        try {
            rollOverIfNewDay();
            PersistentMap<String, Integer> map = getOrLoadTodayStore(bucket);
            Integer count = map.get(key);
            if (count == null) {
                map.put(key, 1);
            } else {
                map.put(key, count + 1);
            }
        } catch (Throwable t) {
            LoggingFW.log(40000, this,
                    StringDecoder.decode("") + t.getClass().getName()
                            + StringDecoder.decode("") + t.getMessage());
        }
    }

    /**
     * Returns the first {@code limit} entries of an already sorted list as
     * address / 30-day count pairs.
     *
     * @param limit  maximum number of entries to return
     * @param sorted entries as returned by {@link #aggregateStats}
     * @return top-N as NameIntegerPair list
     */
    public List<NameIntegerPair> topRecipients(int limit, List<OBStatsHolderBean> sorted) {
        List<NameIntegerPair> result = new ArrayList<>();
        int count = 1;
        Iterator iterator = sorted.iterator();
        while (iterator.hasNext()) {
            OBStatsHolderBean item = (OBStatsHolderBean) iterator.next();
            if (count <= limit) {
                result.add(new NameIntegerPair(item.email, item.count30));
                count++;
            } else {
                return result;
            }
        }
        return result;
    }

    // ─── Aggregation ─────────────────────────────────────────────────────────

    /**
     * Aggregates delivery counts across {@code dayCount} calendar days for the
     * given bucket and returns a sorted list of per-address metric holders.
     *
     * <p>Days are summed with <em>rolling</em> (cumulative) semantics:
     * <ul>
     *   <li>{@code count01} — today only (day offset 0)</li>
     *   <li>{@code count05} — day offsets 0–4</li>
     *   <li>{@code count10} — day offsets 0–9</li>
     *   <li>{@code count20} — day offsets 0–19</li>
     *   <li>{@code count30} — day offsets 0–29</li>
     * </ul>
     *
     * @param dayCount how many calendar days to scan
     * @param bucket   bucket to read
     * @param scanMsg  if non-null, receives the number of days that had data
     * @return entries in their natural sort order
     */
    public List<OBStatsHolderBean> aggregateStats(int dayCount, int bucket, StringBuffer scanMsg) {
        // email → aggregated bean
        Map<String, OBStatsHolderBean> merged = new HashMap<>();
        int daysScanned = 0;
        for (int dayOffset = 0; dayOffset < dayCount; dayOffset++) {
            PersistentMap<String, Integer> store = openStore(dayOffset, bucket);
            if (store == null) {
                continue;
            }
            if (store.size() == 0) {
                // empty store = no activity recorded on that day
                LoggingFW.log(10000, this,
                        StringDecoder.decode("") + dayOffset);
                continue;
            }
            daysScanned++;
            Enumeration<String> keys = store.keys();
            while (keys.hasMoreElements()) {
                String email = keys.nextElement();
                // if not found then add otherwise use the existing one
                OBStatsHolderBean existing = (OBStatsHolderBean) merged.get(email);
                if (existing == null) {
                    existing = new OBStatsHolderBean(email);
                    merged.put(email, existing);
                }

                if (dayOffset == 0) {
                    existing.count01 = existing.count01 + ((Integer) store.get(email)).intValue();
                    existing.count05 = existing.count05 + ((Integer) store.get(email)).intValue();
                    existing.count10 = existing.count10 + ((Integer) store.get(email)).intValue();
                    existing.count20 = existing.count20 + ((Integer) store.get(email)).intValue();
                    existing.count30 = existing.count30 + ((Integer) store.get(email)).intValue();
                } else if (dayOffset < 5) {
                    existing.count05 = existing.count05 + ((Integer) store.get(email)).intValue();
                    existing.count10 = existing.count10 + ((Integer) store.get(email)).intValue();
                    existing.count20 = existing.count20 + ((Integer) store.get(email)).intValue();
                    existing.count30 = existing.count30 + ((Integer) store.get(email)).intValue();
                } else if (dayOffset < 10) {
                    existing.count10 = existing.count10 + ((Integer) store.get(email)).intValue();
                    existing.count20 = existing.count20 + ((Integer) store.get(email)).intValue();
                    existing.count30 = existing.count30 + ((Integer) store.get(email)).intValue();
                } else if (dayOffset < 20) {
                    existing.count20 = existing.count20 + ((Integer) store.get(email)).intValue();
                    existing.count30 = existing.count30 + ((Integer) store.get(email)).intValue();
                } else if (dayOffset < 30) {
                    existing.count30 = existing.count30 + ((Integer) store.get(email)).intValue();
                }
            }
        }

        List<OBStatsHolderBean> sortedList = new ArrayList<>();
        sortedList.addAll(merged.values());
        Collections.sort(sortedList);

        if (scanMsg != null) {
            scanMsg.append(daysScanned);
        }
        return sortedList;
    }

    /**
     * Returns the {@link PersistentMap} for {@code dayOffset} days ago and the
     * given bucket (0 = today, 1 = yesterday, …).
     *
     * <p>Day 0 (today) returns the cached in-memory store. Earlier days are
     * loaded from their data file.</p>
     *
     * @return the store, an empty store if the file does not exist, or
     *         {@code null} if the store could not be created
     */
    private PersistentMap<String, Integer> openStore(int dayOffset, int bucket) {
        if (dayOffset == 0) {
            return this.getOrLoadTodayStore(bucket);
        }
        long targetMs = System.currentTimeMillis() - (long) dayOffset * 86400000;
        File dataFile = this.fileFor(targetMs, bucket);
        // no such file found
        if (!dataFile.exists()) {
            try {
                return new PersistentMap<>(null, 1);
            } catch (InvalidInputException e) {
                return null;
            }
        }
        try {
            return new PersistentMap<>(dataFile, 1);
        } catch (InvalidInputException e) {
            return null;
        }
    }

    /**
     * Returns {@code true} if at least one data file exists for {@code bucket}
     * between 30 and 39 days ago, i.e. data that has aged out of the 30-day
     * window.
     */
    public boolean hasRecentData(int bucket) {
        // scan day-offsets 30–39 to determine if data exists but has aged out of the 30-day window
        int dayOffset = 30;
        while (dayOffset < 40) {
            File dataFile = this.fileFor(System.currentTimeMillis() - 86400000 * (long) dayOffset, bucket);
            if (dataFile.exists()) {
                return true;
            }
            dayOffset++;
        }
        return false;
    }

    // ─── Disk I/O ────────────────────────────────────────────────────────────

    /**
     * Flushes the in-memory store of every bucket to disk.
     */
    private void saveAll() {
        for (PersistentMap<String, Integer> pm : cachesByDay.values()) {
            try {
                pm.saveToDisk();
            } catch (IOException e) {
                LoggingFW.log(40000, this,
                        StringDecoder.decode("") + pm.getDataFile()
                                + StringDecoder.decode("") + e.getMessage());
            }
        }
    }

    /**
     * If the calendar day has changed, flushes all stores to disk and clears
     * the cache so that new stores are opened for the new day.
     */
    private void rollOverIfNewDay() {
        String today = TGlob.calculateDateString();
        if (today.equals(lastDateString))
            return;
        // new day found
        saveAll();
        cachesByDay.clear();
        lastDateString = today;
    }

    /**
     * Returns the data file for today and the given bucket.
     */
    private File todayFile(int bucket) {
        return this.fileFor(0, bucket);
    }

    private PersistentMap<String, Integer> getOrLoadTodayStore(int bucket) {
        // try retrieving from the existing cache first, if found then return found item
        PersistentMap<String, Integer> pm = cachesByDay.get(bucket);
        if (pm != null) {
            return pm;
        }

        // not found, then create new
        File file = todayFile(bucket);
        try {
            PersistentMap<String, Integer> sp = new PersistentMap<>(file, 1);
            cachesByDay.put(bucket, sp);
            return sp;
        } catch (InvalidInputException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
            return null;
        }
    }

    // ─── Sample data ─────────────────────────────────────────────────────────

    /**
     * Writes 10 days of randomised sample counts (bucket 1) for every user's
     * first available email address. Stops at the first error.
     */
    public void seedSampleData() {
        int offset = -10;
        while (offset < 0) {
            File file = fileFor(System.currentTimeMillis() + (long) offset * 86400000, 1);
            try {
                PersistentMap<String, Integer> pm = new PersistentMap<>(file, 1);
                Iterator iterator = UserRepository.getInstance().getAllUsers().iterator();
                while (iterator.hasNext()) {
                    User user = (User) iterator.next();
                    String address = user.getFirstAvailableEmailAddress();
                    int count = TGlob.getARandomInt(20, 50);
                    pm.put(address, count);
                }
                pm.saveToDisk();
            } catch (Exception e) {
                LoggingFW.log(40000, this,
                        StringDecoder.decode("") + e.getMessage());
                return;
            }
            offset++;
        }
    }

    // Storage directory taken from a system property with a default; created if missing.
    private File getStorageDir() {
        File dir = new File(System.getProperty("", StringDecoder.decode("")));
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    File fileFor(long dateMs, int bucket) {
        String name;
        if (dateMs > 0) {
            name = new StringBuilder(String.valueOf(TGlob.calculateDateString(new Date(dateMs))))
                    .append("")
                    .append(bucket)
                    .append("")
                    .toString();
        } else {
            name = new StringBuilder(String.valueOf(TGlob.calculateDateString()))
                    .append("")
                    .append(bucket)
                    .append("")
                    .toString();
        }
        return new File(getStorageDir(), name);
    }

    private RecipientCountTracker() {
        lastDateString = TGlob.calculateDateString();
        cachesByDay = new HashMap<>();
        TaskScheduler.getInstance().addTask(this);
    }
}
