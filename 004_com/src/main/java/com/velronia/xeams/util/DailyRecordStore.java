/*
 * Singleton scheduled task that holds hash records in two lists, each backed by an append-only
 * file in a directory under the configuration path: a pending list in one file and a list per date
 * in a file named after that date. Construction registers it with the scheduler, then reads the
 * pending file and the files of the last retentionDays+1 dates. Callers add records in memory
 * through addRecord and addDayRecord. Each scheduled run appends only the records not yet written,
 * tracked by two counters, and then rolls the day over.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.fuzzy.SpamSumHasher;
import com.velronia.xeams.rulesengine.custom.FuzzySearch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import unnamed.EncodedStrings;

public class DailyRecordStore implements ScheduledTask {

    /**
     * Set before the constructor body runs, so the constructor and the loaders can use it.
     */
    String currentDate = TGlob.calculateDateString(0);
    private static DailyRecordStore instance = null;
    public int retentionDays;
    private final String emptyString = "";
    // Number of records of the current day already written to disk
    private int dayFlushedCount;

    private Hashtable<String, List<FuzzySearch.HashRecord>> recordsByDate;
    public SpamSumHasher recordHandler;
    public static boolean enabled = false;
    private String currentFileName;
    private List<FuzzySearch.HashRecord> pendingRecords;
    // Number of pending records already written to disk
    private int pendingFlushedCount;

    /**
     * The first call builds the instance, which registers it with the scheduler and reads the
     * files from disk.
     */
    public static DailyRecordStore getInstance() {
        if (instance == null) {
            instance = new DailyRecordStore();
        }
        return instance;
    }

    /**
     * Reads days+1 dates, oldest first; with retentionDays 2 and days 2, offsets -2, -1 and 0 are
     * loaded. Every date gets a list even when its file is missing.
     */
    private void loadRecentDays(int days) {
        for (int i = 0; i <= days; i++) {
            int offset = -retentionDays + i;
            String targetDate = TGlob.calculateDateString(offset);
            recordsByDate.put(targetDate, new Vector<FuzzySearch.HashRecord>());

            BufferedReader reader = null;
            File hFile = getDataFile(targetDate + emptyString);
            try {
                if (hFile.exists()) {
                    reader = new BufferedReader(new FileReader(hFile));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        FuzzySearch.HashRecord rec = new FuzzySearch.HashRecord(line);
                        // Lines that do not give a valid record are skipped.
                        if (rec.isValid()) {
                            recordsByDate.get(targetDate).add(rec);
                            // Only today's records count as written, so flushDayRecords appends
                            // only records added after loading.
                            if (targetDate.equals(currentDate)) dayFlushedCount++;
                        }
                    }
                    reader.close();
                }
            } catch (IOException e) {
                // A read failure is logged and the loop moves on to the next date.
                LoggingFW.log(40000, this, EncodedStrings.decode("") + hFile);
            }
        }
    }

    /**
     * Every valid line counts as written, so the next flush appends only records added after this
     * load.
     */
    private void loadPendingRecords() {
        BufferedReader reader = null;
        File hFile = getDataFile(emptyString);
        if (!hFile.exists()) {
            return;
        }
        try {
            reader = new BufferedReader(new FileReader(hFile));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                FuzzySearch.HashRecord rec = new FuzzySearch.HashRecord(line);
                if (rec.isValid()) {
                    pendingRecords.add(rec);
                    pendingFlushedCount++;
                }
            }
            reader.close();
        } catch (IOException e) {
            LoggingFW.log(40000, this, EncodedStrings.decode("") + hFile);
        }
    }

    /**
     * Null or empty input is ignored; a valid record is held in memory until the next scheduled
     * run writes it.
     */
    public void addRecord(String key, String category, String[] attributes, int indicator) {
        if (key == null || category == null || attributes == null || key.isEmpty() || category.isEmpty() || attributes.length == 0) {
            return;
        }
        FuzzySearch.HashRecord r = new FuzzySearch.HashRecord(key, category, attributes, indicator);
        if (r.isValid()) {
            pendingRecords.add(r);
        }
    }

    @Override
    public String getScheduledTaskName() {
        return EncodedStrings.decode("");
    }

    public final Hashtable<String, List<FuzzySearch.HashRecord>> getRecordsByDate() {
        return recordsByDate;
    }

    public FuzzySearch.HashRecord createRecord(String key, String category, String[] attributes, int indicator) {
        return new FuzzySearch.HashRecord(key, category, attributes, indicator);
    }

    private void rollOverDay() {
        String newDate = TGlob.calculateDateString(0);
        // Resets the written count because today's list is replaced below.
        if (currentDate != newDate && recordsByDate.size() > 0) {
            dayFlushedCount = 0;
            // Removes the date retentionDays+1 days before today once more than retentionDays+1
            // dates are held; with retentionDays 2 that happens at four dates, dropping the date
            // three days back and deleting its file.
            if (recordsByDate.size() > retentionDays + 1) {
                String oldestKey = TGlob.calculateDateString(-1 - retentionDays);
                recordsByDate.remove(oldestKey);

                File oldFile = getDataFile(oldestKey + emptyString);
                oldFile.delete();
            }
        }
        // Today's list always starts empty here; records added earlier stay only in the date file,
        // which the flush before this call has written.
        recordsByDate.put(newDate, new Vector<FuzzySearch.HashRecord>());
        currentFileName = newDate + emptyString;
        currentDate = newDate;
    }

    @Override
    public void runScheduledTask(boolean afterCycle) {
        // Both flushes must run before the rollover, or records in today's list would be lost when
        // the list is replaced.
        flushPendingRecords();
        flushDayRecords();
        rollOverDay();
    }

    private File getDataFile(String name) {
        // Creates the directory if it is missing, so every caller gets a path in an existing
        // directory.
        File dir = new File(AppConfig.getConfigPath() + TGlob.FILE_SEP + EncodedStrings.decode(""));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, name);
    }

    private void flushPendingRecords() {
        FileWriter writer = null;
        // Writes from index pendingFlushedCount onward in append mode, one CRLF line per record;
        // with 5 records and 3 written, indexes 3 and 4 are appended. The counter moves once per
        // line, so after a failure it matches what was written.
        if (pendingRecords.size() > pendingFlushedCount) {
            try {
                File dataFile = getDataFile(emptyString);
                writer = new FileWriter(dataFile, true);

                for (int idx = pendingFlushedCount; idx < pendingRecords.size(); idx++) {
                    FuzzySearch.HashRecord record = pendingRecords.get(idx);
                    writer.write(record.toLine() + "\r\n");
                    pendingFlushedCount++;
                }
            } catch (Exception e) {
                LoggingFW.log(40000, this, EncodedStrings.decode("") + e.getMessage());
            } finally {
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public final List<FuzzySearch.HashRecord> getPendingRecords() {
        return pendingRecords;
    }

    private void flushDayRecords() {
        FileWriter writer = null;
        // Same tail-append scheme for today's list and its date file, tracked by dayFlushedCount.
        if (recordsByDate.get(currentDate).size() > dayFlushedCount) {
            try {
                File txtFile = getDataFile(currentFileName);
                writer = new FileWriter(txtFile, true);

                for (int i = dayFlushedCount; i < recordsByDate.get(currentDate).size(); i++) {
                    FuzzySearch.HashRecord rec = recordsByDate.get(currentDate).get(i);
                    writer.write(rec.toLine() + "\r\n");
                    dayFlushedCount++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Adds to the list of the date held in currentDate; like addRecord, it ignores null or empty
     * input and writes nothing to disk itself.
     */
    public void addDayRecord(String key, String category, String[] attributes, int indicator) {
        if (key == null || category == null || attributes == null || key.isEmpty() || category.isEmpty() || attributes.length == 0) {
            return;
        }
        FuzzySearch.HashRecord r = new FuzzySearch.HashRecord(key, category, attributes, indicator);
        if (r.isValid()) {
            recordsByDate.get(currentDate).add(r);
        }
    }

    private DailyRecordStore() {
        TaskScheduler.getInstance().addTask(this);
        recordHandler = new SpamSumHasher();
        // The lists and counters must exist, and retentionDays must be set, before the two loaders
        // below run.
        pendingRecords = new Vector<FuzzySearch.HashRecord>();
        recordsByDate = new Hashtable<String, List<FuzzySearch.HashRecord>>();
        dayFlushedCount = 0;
        pendingFlushedCount = 0;
        retentionDays = 2;
        currentFileName = currentDate + emptyString;

        loadPendingRecords();
        loadRecentDays(retentionDays);
    }
}
