package com.velronia.archive;
import java.awt.Component;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import javax.swing.JFileChooser;
import com.velronia.archive.errors.AppException;
import com.velronia.archive.errors.NumberParseException;
import com.velronia.archive.io.ProgressListener;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

/**
 * Static utility methods for files and strings.
 */
public class FileUtils {

    public static final String DEFAULT_TEXT;
    public static final String PROPERTY_VALUE = System.getProperty(StringDecoder.decode(""));
    public static final int PROPERTY_VALUE_LENGTH = FileUtils.PROPERTY_VALUE.length();

    private static final String PLACEHOLDER = "";
    public static final long KILOBYTE = 1024L;
    public static final long MEGABYTE = KILOBYTE * KILOBYTE;

    private static final int NOT_FOUND = -1;
    public static final int ONE = 1;
    public static final String BLANK = "";
    
    // Last path picked in the file chooser
    private static String cachedValue = null;

    /**
     * Next Month in milliseconds
     * 
     * @param time
     */
    public static long nextMonth(long time) {
        Calendar calendar = GregorianCalendar.getInstance();
        if (time > 0) {
            calendar.setTimeInMillis(time);
        }

        calendar.add(Calendar.MONTH, 1);

        return calendar.getTimeInMillis();
    }

    /**
     * Split the line on the delimiter and return the trimmed tokens as a set.
     * 
     * @param line
     * @param delimiter
     */
    public static Set<String> tokenizeToSet(String line, String delimiter) {
        Set<String> set = new HashSet<String>();
        TokenList list = new TokenList(line, delimiter);

        for (int i = 0; i < list.getTokenCount(); i++) {
            set.add(list.getToken(i).trim());
        }

        return set;
    }

    /**
     * This method allows a user to choose a file in an open or save dialog
     * 
     * @param parent
     * @param approvedFileTypes
     *            Each entry holds an extension and a description
     * @return
     */
    public static File chooseFile(Component parent, String initialDirPath, String[] approvedFileTypes,
            boolean openOrSaveDialog, int mode) {
        boolean bOpen = openOrSaveDialog;

        JFileChooser chooser = new JFileChooser();

        if (bOpen) {
            chooser.setDialogType(JFileChooser.OPEN_DIALOG);
            chooser.setDialogTitle(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
        } else {
            chooser.setDialogType(JFileChooser.SAVE_DIALOG);
            chooser.setDialogTitle(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
        }

        switch (mode) {
        case 1:
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            break;

        case 2:
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            break;

        case 3:
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

        default:
        }

        if (approvedFileTypes != null) {
            for (int i = 0; i < approvedFileTypes.length; i++) {
                StringTokenizer st = new StringTokenizer(approvedFileTypes[i], StringDecoder.decode(""));
                final String extension = st.nextToken();
                final String desc = st.nextToken();
                chooser.setFileFilter(new javax.swing.filechooser.FileFilter() {
                    private String description;
                    private String fileExtension;
                    {
                        this.fileExtension = extension; // Anonymous inner-class initializer
                        this.description = desc;
                    }
                    @Override
                    public boolean accept(File file) {
                        if (file.isDirectory()) {
                            return true;
                        }
                        String name = file.getName();
                        return name.endsWith(fileExtension);
                    }

                    @Override
                    public String getDescription() {
                        return description;
                    }
                });
            }
        }

        // Check if a default directory is given. Otherwise use the last picked path or a system property
        if (initialDirPath == null || initialDirPath.trim().length() == 0) {
            if (cachedValue != null) {
                initialDirPath = cachedValue;
            } else {
                initialDirPath = System.getProperty(StringDecoder.decode(""));
            }
        }

        if (initialDirPath != null && initialDirPath.trim().length() > 0) {
            chooser.setCurrentDirectory(new File(initialDirPath));
        }

        int returnVal = chooser.showOpenDialog(parent);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            
            // Cache the selected filepath
            cachedValue = chooser.getSelectedFile().getPath();
            
            return chooser.getSelectedFile();
        } else {
            return null;
        }
    }

    /**
     * Compare two strings by their edit distance. Returns true when the percentage of similarity is above the threshold.
     */
    public static boolean isSimilar(String buf1, String buf2, int threshold) {

        if (buf1 == null && buf2 == null) {
            return true;
        }
        if (buf1 == null || buf2 == null) {
            return false;
        }
        int maxLen = (buf1.length() > buf2.length()) ? buf1.length() : buf2.length();
        int cost = -1;
        
        // Guard against running out of memory
        if (maxLen > 3000) {
            return false;
        }

        if ((cost = levenshteinDistance(buf1, buf2)) > buf1.length() || cost > buf2.length()) {
            return false;
        } else {
            double d = (100.0 * cost / maxLen);

            // Percentage of similarity
            int similarity = 100 - (int) d;
            if (similarity > threshold) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Split the line and return the tokens as a list.
     * 
     * @param line
     * @return
     */
    public static List<String> splitToList(String line) {
        return splitTrimmed(line, StringDecoder.decode(""));
    }

    /**
     * Return noon on the day of the time specified, shifted by the default time zone offset.
     * 
     * @param time
     * @return
     */
    public static long noonOfDay(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);

        Calendar c2 = Calendar.getInstance();
        c2.set(Calendar.MONTH, c.get(Calendar.MONTH));
        c2.set(Calendar.YEAR, c.get(Calendar.YEAR));
        c2.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DATE));
        c2.set(Calendar.HOUR_OF_DAY, 12);
        c2.set(Calendar.MINUTE, 0);
        c2.set(Calendar.SECOND, 0);
        c2.set(Calendar.MILLISECOND, 0);

        int tzoffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        long result = c2.getTimeInMillis() + tzoffset;

        LoggingFW.log(10000, BLANK, StringDecoder.decode("") + formatDateTime(time) + StringDecoder.decode("")
                + formatDateTime(result));

        return result;
    }

    /**
     * Escape occurrence of the characters specified by the prefix
     * 
     * @param input
     * @param characterToEscape
     * @param prefix
     */
    public static String escapeChar(String input, char characterToEscape, char prefix) {
        if (input == null) {
            return BLANK;
        }

        // Create a new string that is 10 character longer so that we don't
        // have to extend the string very often
        StringBuffer sb = new StringBuffer(input.length() + 10);

        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) == characterToEscape) {
                sb.append(prefix).append(input.charAt(i));
            } else {
                sb.append(input.charAt(i));
            }
        }

        return sb.toString();
    }

    /**
     * Return a property string. Ensure that masked keys are "hidden". That is, replace the value by X's.
     * 
     * @param map
     *            - Current keys and values
     * @param keysToIgnore
     *            - Keys to mask
     * @return
     */
    public static String mapToString(Map<?, ?> map, Set<String> keysToIgnore) {
        StringBuffer sb = new StringBuffer();
        String key = null;
        
        for (Iterator<?> iterator = map.keySet().iterator(); iterator.hasNext();) {
            key = iterator.next().toString();
            Object value = map.get(key);

            if (keysToIgnore != null && keysToIgnore.contains(key)) {
                if ( value == null ) {
                    sb.append(PLACEHOLDER).append(key.toString()).append(StringDecoder.decode(""))
                    .append(StringDecoder.decode("")).append("\r\n");
                }
                else if ( value instanceof byte[] ) {
                    byte[] buf = (byte[])value;
                    String str = new String(buf, StandardCharsets.UTF_8);
                    sb.append(PLACEHOLDER).append(key.toString()).append(StringDecoder.decode("")).append(padString(PLACEHOLDER, str.toString().length(), 'X'))
                    .append(StringDecoder.decode("")).append(str.toString().length()).append(StringDecoder.decode(""));
                }
                else {
                    sb.append(PLACEHOLDER).append(key.toString()).append(StringDecoder.decode("")).append(padString(PLACEHOLDER, value.toString().length(), 'X'))
                    .append(StringDecoder.decode("")).append(value.toString().length()).append(StringDecoder.decode(""));
                }
            } else {
                if ( value instanceof byte[] ) {
                    byte[] buf = (byte[])value;
                    String str = new String(buf, StandardCharsets.UTF_8);
                    sb.append(PLACEHOLDER).append(key.toString()).append(StringDecoder.decode("")).append(str.toString())
                    .append(StringDecoder.decode(""));
                }
                else {
                    sb.append(PLACEHOLDER).append(key.toString()).append(StringDecoder.decode("")).append(value.toString())
                    .append(StringDecoder.decode(""));
                }
            }
        }

        return sb.toString();
    }

    /**
     * Generate a random alphanumeric of the length specified.
     */
    public static String randomAlphanumeric(int length) {

        // Return right away
        if (length < 1) {
            return BLANK;
        }

        // Create a Java string to that has ASCII values between 0 and 9 and Uppercase and Lowercase both
        int len = 62;
        char[] la = new char[len];
        int index = 0;
        for (char c = '0'; c <= 'z'; c++) {
            if (c < ':' || (c > '@' && c < '[')) {
                la[index++] = c;
            } else if (c > '`') {
                la[index++] = c;
            }
        }

        // Randomly pick and append characters
        StringBuffer sb = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            int charIndex = randomInRange(0, la.length - 1);

            sb.append(la[charIndex]);
        }

        return sb.toString();
    }

    /**
     * Check the time stamp against a period of one day.
     * 
     * @param timeStamp
     * @return
     */
    public static boolean isOlderThanOneDay(String timeStamp) {
        return isValidTimestampToken(timeStamp, 24 * 60 * 60 * 1000);
    }

    /**
     * 
     * @param monthOffset
     *            Negative for Backward. Ex: -5 is 5 months ago.
     * @param reset
     */
    public static long monthStartMillis(int monthOffset, boolean reset) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.set(Calendar.DATE, 1);
        gc.set(Calendar.HOUR_OF_DAY, 0);
        gc.set(Calendar.MINUTE, 0);
        gc.set(Calendar.SECOND, 0);
        gc.set(Calendar.MILLISECOND, 0);

        if (monthOffset != 0) {
            gc.add(Calendar.MONTH, monthOffset);
        }

        long returnValue = gc.getTimeInMillis();
        long otherValue = addMonthsToDay(monthOffset, reset);

        if (returnValue != otherValue) {
            LoggingFW.log(10000, BLANK, StringDecoder.decode("") + formatDateTime2(otherValue) 
                    + StringDecoder.decode("") + formatDateTime2(returnValue));
        }

        return returnValue;
    }

    /**
     * Copy contents of the file to outputstream
     * 
     * @param file
     * @param fos2
     * @param startAt
     * @param callback
     *            - if specified, will send progress back to implementation of the interface
     * @throws IOException
     */
    public static long copyWithProgress(File file, OutputStream fos2, long startAt, ProgressListener callback)
            throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, BLANK);
        raf.seek(startAt);

        // Read in chunks
        int bufferSize = 4 * 1024;
        byte[] buffer = new byte[bufferSize];
        long offset = 0;
        int len = 0;
        boolean done = false;
        int count = 0;

        while (!done) {
            count++;
            len = raf.read(buffer);

            // EOF?
            if (len <= 0) {
                done = true;

                len = 0;
            } else {
                offset += len;

                // Write
                fos2.write(buffer, 0, len);

                // If chunk is smaller than the buffer size, that's it!
                if (len < bufferSize) {
                    // This is the last chunk
                    done = true;
                }
            }

            // Report progress
            if (callback != null) {
                callback.onProgress(file, offset, len, count, done);
            }
        }

        raf.close();
        return offset;
    }

    public static int counter;

    /**
     * Generate an ID from the current time in milliseconds, a separator and a random part, followed by the hash of that
     * text scaled by 19.
     * 
     * @return
     */
    public static String generateUniqueId() {
        long ms = System.currentTimeMillis();

        StringBuffer sb = new StringBuffer().append(ms).append(StringDecoder.decode("")).append(randomLetters(10));

        // Hash the string built so far and scale it
        long l = sb.toString().hashCode() * 19L;

        sb.append(l);

        return sb.toString();
    }

    /**
     * Return the Levenshtein distance between two strings.
     */
    public static int levenshteinDistance(String input, String compare) {
        int la, lb;
        int[][] distance;

        la = input.length();
        lb = compare.length();

        // string is empty?
        if (la == 0) {
            return lb;
        }
        if (lb == 0) {
            return la;
        }

        distance = new int[la + 1][lb + 1];

        for (int i = 0; i <= la; i++) {
            distance[i][0] = i;
        }
        for (int j = 0; j <= lb; j++) {
            distance[0][j] = j;
        }

        for (int i = 1; i <= la; i++) {
            char t = input.charAt(i - 1);

            for (int j = 1; j <= lb; j++) {
                int cost = ((t == compare.charAt(j - 1)) ? 0 : 1);

                distance[i][j] = min3(distance[i - 1][j] + 1, // Deletion
                        distance[i][j - 1] + 1, // Insertion
                        distance[i - 1][j - 1] + cost);// Substitution
            }
        }

        return distance[la][lb];
    }

    /**
     * Format the time with a fixed pattern. Returns an empty string on failure.
     * 
     * @param time
     * @return
     */
    public static String formatDate4(long time) {
        try {
            return new SimpleDateFormat(StringDecoder.decode("")).format(new Date(time));
        } catch (Exception e) {
            e.printStackTrace();
            return BLANK;
        }
    }

    private static char randomUpperLetter() {
        return (char) randomInRange(65, 90);
    }

    /**
     * Recursively collect the files in the specified folder that the filter accepts and that pass the time check.
     * 
     * @param dir
     * @param fnf
     *            - FileNameFilter (null returns 0)
     * @param olderThan
     * @param newerThan
     * @param result
     * @return
     */
    public static int findFiles(File dir, FilenameFilter fnf, long olderThan, long newerThan, List<File> result) {

        if (fnf == null)
            return 0;

        if (dir == null || dir.exists() == false) {
            return 0;
        }

        File list[] = dir.listFiles();
        if (list == null) {
            return 0; // Scan Folder returned an null list.
        }

        for (File f : list) {

            // Not a folder, is the file we are looking for?
            if (f.isFile() && fnf.accept(f, f.getName())) {
                if (isModifiedWithin(f, olderThan, newerThan) == true) {
                    result.add(f);
                }
            }

            // Recurse
            if (f.isDirectory()) {
                findFiles(f, fnf, olderThan, newerThan, result);
            }
        }

        // Done return the list
        return result.size();
    }

    /**
     * Total JVM memory in Mb's
     * 
     * @return
     */
    public static String totalMemoryMb() {
        return Runtime.getRuntime().totalMemory() / (KILOBYTE * 1000) + StringDecoder.decode("");
    }

    /**
     * @param folderPath
     * @param fnf
     * @return
     */
    public static long totalSize(File folderPath, FilenameFilter fnf) {
        return lastModifiedRecursive(folderPath, fnf, Integer.MAX_VALUE);
    }

    /**
     * Extract the prefix from the string and check if the prefix is valid.
     * 
     * @param str
     * @param ch
     * @return
     */
    public static boolean isValidPrefix(String str, char ch) {
        if (str == null || str.length() == 0) {
            return false;
        }

        int index = str.indexOf(ch);
        if (index >= 0) {
            return isValid(str.substring(0, index));
        } else {
            return isValid(str);
        }
    }

    /**
     * Return a parsed date. If date is not properly formatted, return the default specified.
     * 
     * @param str
     * @param defaultDate
     * @return
     */
    public static Date parseDateOrDefault(String str, Date defaultDate) {
        try {
            return parseDate8(str);
        } catch (NumberParseException e) {
            return defaultDate;
        }
    }

    /**
     * Return a date stamp for the current date: the year, followed by the month (1 - 12) and the day, each padded to two
     * digits.
     * 
     * @return
     */
    public static String todayString() {
        return dateStamp(0);
    }

    /**
     * Delegates to the four-argument overload with a null last argument.
     * 
     * @param prefix
     * @param startOfKey
     * @param removePattern
     * @return
     * @throws AppException
     */
    public static String transformString(String prefix, int startOfKey, String removePattern) throws AppException {
        return fetchUrlText(prefix, startOfKey, removePattern, null);
    }

    /**
     * Generate a random value between low (inclusive) and high (exclusive)
     * 
     * @param low
     * @param high
     * @return
     */
    public static int randomBetween(int low, int high) {
        double d = Math.random();

        int l = (int) (low + (d * (high - low)));

        return l;
    }

    /**
     * 
     * @param days
     *            Negative for Back. Ex: -5 is 5 days ago.
     * @return
     */
    public static String dateStamp(int days) {
        GregorianCalendar greg = new GregorianCalendar();

        if (days != 0) {
            greg.add(Calendar.DATE, days);
        }

        StringBuffer sBuffer = new StringBuffer();
        sBuffer.append(greg.get(Calendar.YEAR)).append(padNumber(greg.get(Calendar.MONTH) + 1, 2))
                .append(padNumber(greg.get(Calendar.DATE), 2));

        return sBuffer.toString();
    }

    public static String processWithDefault(String prefix) throws AppException {
        // Limit read from a system property, with a default
        int length = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
        return limitText(prefix, length);

    }

}
