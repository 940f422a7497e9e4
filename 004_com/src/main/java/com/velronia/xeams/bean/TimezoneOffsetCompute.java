package com.velronia.xeams.bean;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class TimezoneOffsetCompute {

    private float offset;
    private static final float UNAVAILABLE_OFFSET = 10000;
    private List<String> allowedTimezones = new ArrayList<String>();

    /**
     * Constructor that accepts the offset in minutes.
     */
    public TimezoneOffsetCompute(float offset) {
        this.offset = offset;
        loadTimezoneList();
    }
    
    /**
     * Loads a list of time-zones that we'd like to use
     */
    private void loadTimezoneList() {
        File f = new File(AppConfig.getConfigPath(), StringDecoder.decode(""));
        if (f.exists()) {
            try {
                allowedTimezones = TGlob.fileToList(f);
                return;
            } catch (IOException ioe) {
                // Do nothing
            }
        }

        // The defaults if things go wrong
        allowedTimezones.add(StringDecoder.decode(""));
        allowedTimezones.add(StringDecoder.decode(""));
        allowedTimezones.add(StringDecoder.decode(""));
        allowedTimezones.add(StringDecoder.decode(""));
        allowedTimezones.add(StringDecoder.decode(""));
        allowedTimezones.add(StringDecoder.decode(""));
        allowedTimezones.add(StringDecoder.decode(""));
        allowedTimezones.add(StringDecoder.decode(""));
        allowedTimezones.add(StringDecoder.decode(""));
        allowedTimezones.add(StringDecoder.decode(""));
        allowedTimezones.add(StringDecoder.decode(""));
        allowedTimezones.add(StringDecoder.decode(""));
        allowedTimezones.add(StringDecoder.decode(""));
        allowedTimezones.add(StringDecoder.decode(""));
        allowedTimezones.add(StringDecoder.decode(""));
        allowedTimezones.add(StringDecoder.decode(""));
        allowedTimezones.add(StringDecoder.decode(""));
    }

    /**
     * Returns the name of the time zone that corresponds to this offset. A
     * matching zone equal to the current system zone or contained in the
     * preferred list is returned; otherwise the first zone with this offset.
     */
    public String getTimezoneName() {
        if (!isOffsetAvailable()) {
            return "";
        } else {
            String currentZone = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
            try {
                String[] zones = TimeZone.getAvailableIDs((int) offset * 60000);
                if (zones.length > 0) {
                    for (String zone : zones) {
                        if (currentZone.equalsIgnoreCase(zone)) {
                            return StringDecoder.decode("") + zone + "";
                        } else if (allowedTimezones.contains(zone)) {
                            return StringDecoder.decode("") + zone + "";
                        }
                    }
                } else {
                    return "";
                }
                return StringDecoder.decode("") + zones[0] + "";
            } catch (Throwable t) {
                return "";
            }
        }
    }

    /**
     * Reads the offset stored in the session and negates it. Returns
     * UNAVAILABLE_OFFSET if there is none.
     */
    private float readOffsetFromSession(HttpServletRequest req) {
        if (req == null) {
            return UNAVAILABLE_OFFSET;
        }

        if (req.getSession().getAttribute("") == null) {
            return UNAVAILABLE_OFFSET;
        } else {
            return TGlob.strToFloat((String) req.getSession().getAttribute(""), -1 * UNAVAILABLE_OFFSET) * -1;
        }
    }

    public boolean isOffsetAvailable() {
        if (!System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
            return false;
        } else {
            return !(offset == UNAVAILABLE_OFFSET);
        }
    }

    public float getOffset() {
        return offset;
    }

    public TimezoneOffsetCompute(HttpServletRequest oReq) {
        offset = readOffsetFromSession(oReq);
        loadTimezoneList();
    }

    /** Prints every available time zone with its current offset in minutes. **/
    void printAllTimezones() {
        for (String zone : TimeZone.getAvailableIDs()) {
            System.out.println(zone + StringDecoder.decode("") + TimeZone.getTimeZone(zone).getOffset(System.currentTimeMillis()) / 60000);
        }
    }
}
