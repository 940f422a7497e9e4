/*
 * Keeps one lazily created, process-wide set of lowercased domain names, backed by a file under
 * the configuration path. Construction loads that file. If the file is missing, the list is first
 * fetched from the branding update URL and saved, and loading is skipped when the fetch returns
 * nothing. add and clear change only memory until save writes the sorted set back and asks the
 * cluster manager to distribute the file. contains does an exact lookup and does not lowercase its
 * argument.
 */
package com.velronia.xeams.spf;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.cluster.ClusterManager;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.util.BrandingSettings;
import com.velronia.xeams.util.UrlFetcher;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class SpfCache {

    private static final String cacheFile = AppConfig.getConfigPath() + unnamed.h.k("");
    private static final String entriesSource = BrandingSettings.getInstance().getUpdateUrl() + unnamed.h.k("");

    private static SpfCache instance = null;
    private HashSet<String> entries = new HashSet<String>(59);

    public void clear() {
        entries.clear();
    }

    private boolean refreshFromSource() {
        String list = null;
        if ((list = UrlFetcher.fetchUrl(entriesSource)) != null && list.length() > 0) {
            TGlob.saveToFile(new File(cacheFile), list);
            return true;
        }
        return false;
    }

    public void add(String domain) {
        if (domain == null || domain.isEmpty()) {
            return;
        }
        entries.add(domain.toLowerCase());
    }

    public synchronized void load() {
        File file = null;
        // Because of short-circuiting, refreshFromSource runs only when the file is missing; an
        // existing file is read without any fetch.
        if (!(file = new File(cacheFile)).exists() && !refreshFromSource()) {
            return;
        }
        TGlob.fillSetWithFileEntries(entries, file);
    }

    private SpfCache() {
        load();
    }

    /**
     * A new instance starts with an empty set reloaded from the file, so unsaved add or clear
     * calls are lost.
     */
    public static void reset() {
        instance = null;
        getInstance();
    }

    public static SpfCache getInstance() {
        if (instance == null) {
            instance = new SpfCache();
        }
        return instance;
    }

    public String[] toSortedArray() {
        String[] a = entries.toArray(new String[0]);
        Arrays.sort(a);
        return a;
    }

    public void save() {
        String[] a = toSortedArray();
        StringBuffer sb = new StringBuffer(1024);
        if (a == null || a.length == 0) {
            sb.append("");
        } else {
            for (int i = 0, n = a.length; i < n; i++) {
                sb.append(a[i]).append(TGlob.LINE_SEP);
            }
        }
        TGlob.saveToFile(new File(cacheFile), sb.toString());
        ClusterManager.getInstance().distributeFile(cacheFile, 10, false);
    }

    public boolean contains(String hostName) {
        return (hostName == null || hostName.isEmpty()) ? false : entries.contains(hostName);
    }
}
