/*
 * Keeps a lazily created singleton list of FAQ links, loaded at construction by loadUrls and
 * filtered by category in displayFAQ. loadUrls first fetches the list from the URL in
 * BrandingSettings and saves it to a file under the config path. If that step throws
 * VelroniaException, or the fetch returns null or empty text, it reads the saved file instead. If
 * neither source is available, the existing entries are left untouched.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.util.BrandingSettings;
import com.velronia.xeams.util.UrlFetcher;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class FAQHandler {

    private List<UrlAnchorHolder> faqEntries;

    private static FAQHandler instance = null;

    /**
     * Display FAQ that matches the parameter.
     * @param list Place the list of matching URLs here. Basically we select the entries with "category" field same as
     *        the param
     * @param param The pattern to match with the Category field
     */
    public void displayFAQ(List<UrlAnchorHolder> list, String param) {
        // Compares categories ignoring case and appends matches to the caller's list without
        // clearing it, so repeated calls add more entries. Matches keep their load order.
        for (int i = 0; i < faqEntries.size(); i++) {
            if (faqEntries.get(i).getCategory().equalsIgnoreCase(param)) {
                list.add(faqEntries.get(i));
            }
        }
    }

    private FAQHandler() {
        faqEntries = new ArrayList<UrlAnchorHolder>(50);
        loadUrls();
    }

    /**
     * The first call creates the instance and so loads the list. Later calls return the same
     * entries unless loadUrls is called again.
     */
    public static FAQHandler getInstance() {
        if (instance == null) {
            instance = new FAQHandler();
        }

        return instance;
    }

    public void loadUrls() {
        File faqFile = new File(AppConfig.getConfigPath() + StringDecoder.decode(""));
        String s;
        try {
            s = UrlFetcher.fetchUrl(BrandingSettings.getInstance().getFaqListUrl());
            if (null == s || s.isEmpty()) {
                throw new VelroniaException(StringDecoder.decode(""));
            }
            TGlob.saveToFile(faqFile, s);
        } catch (VelroniaException e) {
            /*
             * We want to fall back to the local cached version.
             */
            LoggingFW.log(40000, this, StringDecoder.decode("")
                    + BrandingSettings.getInstance().getFaqListUrl() + StringDecoder.decode(""));
            if (!faqFile.exists()) {
                LoggingFW.log(40000, this, StringDecoder.decode(""));
                return;
            }

            try {
                /* Read the file contents */
                s = TGlob.getFileContents(faqFile);
            } catch (IOException e1) {
                LoggingFW.log(40000, this, e1.getMessage(), e1);
                return;
            }
        }

        // The list is cleared only once content is in hand, so a failed fetch with no saved file
        // keeps the previous entries.
        faqEntries.clear();
        LineNumberReader buf = new LineNumberReader(new StringReader(s));

        try {
            for (;;) {
                String theLine = buf.readLine();
                if (null == theLine) {
                    return;
                }
                if (theLine.trim().startsWith(StringDecoder.decode(""))) {
                    continue;
                }
                TokenHolder tokens = new TokenHolder(theLine, "");
                // Lines that do not split into exactly three tokens are skipped.
                if (tokens.size() != 3) {
                    continue;
                }

                String links = tokens.get(0);
                // The first token may hold several links. Each link becomes its own entry and
                // shares the line's second and third tokens.
                TokenHolder dl2 = new TokenHolder(links, "");
                for (int j = 0; j < dl2.size(); j++) {
                    faqEntries.add(new UrlAnchorHolder(dl2.get(j), tokens.get(1), tokens.get(2), false));
                }
            }
        } catch (IOException e1) {
            LoggingFW.log(40000, this, e1.getMessage(), e1);
        }
    }

}
