package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.StringDecoder;

public class CommonUtil {
    public static final int ONE = 1;
    public static final int TWO = 2;
    public static final long MILLIS_PER_SECOND = 1000;
    public static final long BYTES_PER_KB = 1024;
    public static final long MILLIS_PER_HOUR = 60 * 60 * MILLIS_PER_SECOND;
    public static final long TEN_MINUTES = MILLIS_PER_HOUR / 6;

    public static final String LINE_SEPARATOR = System.getProperty(StringDecoder.xorDecode(""));
    private static final String DEFAULT_CHARSET = "";
    public static int counter;
    // separates the entries of the search path read in findInPath
    public static final String PATH_SEPARATOR = File.pathSeparator;

    /**
     * Returns the "noon" of the day in units of milliseconds. Hours/minutes and
     * seconds are reset to noon, and the offset of the default TimeZone of
     * this JVM instance is added.
     * 
     * @see java.util.TimeZone
     */
    public static long getNoonOfDay(long time) {
        Calendar cc = Calendar.getInstance();
        cc.setTimeInMillis(time);

        Calendar dd = Calendar.getInstance();
        dd.set(Calendar.MONTH, cc.get(Calendar.MONTH));
        dd.set(Calendar.YEAR, cc.get(Calendar.YEAR));
        dd.set(Calendar.DATE, cc.get(Calendar.DATE));
        dd.set(Calendar.HOUR_OF_DAY, 12); // Noon
        dd.set(Calendar.MINUTE, 0);
        dd.set(Calendar.SECOND, 0);
        dd.set(Calendar.MILLISECOND, 0);

        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());

        LoggingFW.log(10000, "", new StringBuilder(StringDecoder.xorDecode("")).append(formatDateTime2(time)).append(StringDecoder.xorDecode("")).append(formatDateTime2(dd.getTimeInMillis() + offset)).toString());
        return dd.getTimeInMillis() + offset;
    }

    /**
     * Save a Set to a file
     */
    public static void writeSetToFile(Set<?> entries, File out, boolean sort) throws java.io.IOException {
        if (entries == null || out == null) {
            return;
        }

        List<String> finalList = new ArrayList<String>(entries.size());

        for (Iterator<?> e = entries.iterator(); e.hasNext();) {
            Object element = e.next();
            finalList.add(element.toString());
        }
        if (sort) {
            java.util.Collections.sort(finalList);
        }
        writeLines(finalList, out);
    }

    /**
     * Returns the count of bytes of "Total Memory Allocated" expressed in terms
     * of Mb
     */
    public static String getTotalMemoryMb() {
        return new StringBuilder(String.valueOf(java.lang.Runtime.getRuntime().totalMemory() / (1024 * 1000))).append(StringDecoder.xorDecode("")).toString();
    }

    /**
     * Returns a String without any non alphanumeric characters.
     */
    public static String stripNonAlphanumeric(String text) {
        StringBuffer sb = new StringBuffer(512);

        char[] c = text.toCharArray();

        for (int i = 0; i < text.length(); i++) {

            if ((c[i] >= '0' && c[i] <= '9') || (c[i] >= 'a' && c[i] <= 'z') || (c[i] >= 'A' && c[i] <= 'Z')) {
                sb.append(c[i]);
            } else {
                sb.append("");

            }
        }
        return sb.toString();
    }

    /**
     * Join the array of Objects
     */
    public static String joinArray(Object[] array, String delimiter) {
        StringBuffer sb = new StringBuffer(1024);
        boolean first = true;
        if (array == null) {
            return "";
        }

        for (int i = 0; i < array.length; i++) {
            if (array[i] != null) {
                if (!first) {
                    sb.append(delimiter);
                }
                sb.append(array[i].toString());
                first = false;
            }
        }
        return sb.toString();
    }

    /**
     * Collapses/removes blank lines in a document
     */
    public static String collapseBlankLines(String document) {
        if (document == null) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        LineNumberReader lnr = new LineNumberReader(new java.io.StringReader(document));
        String temp;
        boolean skipping = false;
        try {
            while (true) {
                temp = lnr.readLine();
                if (temp == null) {
                    break;
                }

                // Determine whether we can suppress/eliminate this line
                if (!temp.trim().isEmpty()) {
                    sb.append(temp).append(LINE_SEPARATOR);
                    skipping = false; // Always reset this
                } else {
                    // Skip this blank line
                    if (skipping) {
                        continue; // don't update skipping because we're already
                    }
                    // in skipping mode
                    sb.append(LINE_SEPARATOR);
                    skipping = true;
                }
            }
        } catch (IOException e) {
            // won't happen
        }

        return sb.toString().trim();
    }

    /**
     * Returns the bytes of the text, in the platform's default charset, as
     * an input stream.
     * 
     * @param text
     *            a <code>String</code> value
     * @return an <code>InputStream</code> value
     */
    public static InputStream toInputStream(String text) {
        return new java.io.ByteArrayInputStream(text.getBytes());
    }

    public static String cleanText2(String text) {
        return mixKey(text, StringDecoder.xorDecode(""));

    }

    /**
     * Returns one line for every half-hour time slot of the day, each keyed by
     * its time in hhmm-style format. If the <code>selected</code> time slot
     * is not null, the corresponding time slot is marked as the selected time.
     * 
     * @param selected
     *            an <code>String</code> value of the time to select from
     *            hhmm-style format
     * @return a <code>String</code> value
     */
    public static String buildTimeSlots(String selected) {
        StringBuffer sb = new StringBuffer();

        int slotsPerHour = 60;
        int interval = 30;
        String pad;
        String timestamp;
        String none;
        String keyValue;
        for (int i = 0; i < 24; i++) {
            for (int j = 0; j < slotsPerHour / interval; j++) {
                pad = padLeft(new StringBuilder().append(i).toString(), 2, '0');
                timestamp = padLeft(new StringBuilder().append(j * interval).toString(), 2, '0');

                keyValue = new StringBuilder(String.valueOf(pad)).append(timestamp).toString();
                none = formatTime(i, j * interval);

                sb.append(StringDecoder.xorDecode("")).append(keyValue).append(StringDecoder.xorDecode("")).append(keyValue.equals(selected) ? StringDecoder.xorDecode("") : "").append(StringDecoder.xorDecode("")).append(none).append(StringDecoder.xorDecode("")).append("\r\n");
            }
        }
        return sb.toString();
    }

    /**
     * Returns the current timestamp as a String.
     * 
     */
    public static String getCurrentTimestamp() {
        return formatDateTime2(System.currentTimeMillis());
    }

    /**
     * Deserialize an object from a byte array.
     * 
     * @param compressed
     *            a <code>boolean</code> value determining whether the
     *            <code>byte</code> array is compressed or uncompressed. This
     *            method will uncompress if <code>true</code>
     * @param data
     *            a <code>byte</code> array to convert to an object
     * @return <code>Object</code> deserialized object
     * @exception IOException
     *                if an error occurs
     * @exception ClassNotFoundException
     *                if the specified data could not be converted to a
     *                recognized object
     */
    public static Object deserialize(boolean compressed, byte[] data) throws java.io.IOException, java.lang.ClassNotFoundException {
        Object object = null;
        java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(data);
        java.io.ObjectInputStream ois;
        if (compressed) {
            java.util.zip.GZIPInputStream gzis = new java.util.zip.GZIPInputStream(bais);
            ois = new java.io.ObjectInputStream(gzis);
        } else {
            ois = new java.io.ObjectInputStream(bais);
        }
        object = ois.readObject();
        bais.close();
        return object;
    }

    /**
     * Returns the date in a compact form.
     */
    public static String formatDateCompact(Date date) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(date);
        return "" + gc.get(Calendar.YEAR) + zeroPad(gc.get(Calendar.MONTH) + CommonUtil.ONE, CommonUtil.TWO) + zeroPad(gc.get(Calendar.DAY_OF_MONTH), CommonUtil.TWO);
    }

    /**
     * Implement a ByteArray indexOf method. This is implemented according to
     * the <i>Knuth-Morris-Pratt</i> algorithm.
     * 
     * @param data
     *            a <code>byte</code> array of data to search
     * @param what
     *            a <code>byte</code> array of search data
     * @param startAt
     *            a <code>int</code> value to start the search at
     * @return a <code>int</code> value indicating the position at which data
     *         occurs in the <code>data</code> array, or -1
     */
    public static int indexOfBytes(final byte[] data, final byte[] what, int startAt) {

        final int[] table = prefixTable(what);
        int j = 0;
        for (int i = startAt; i < data.length; i++) {

            while (j > 0 && what[j] != data[i]) {
                j = table[j - 1];
            }

            if (what[j] == data[i]) {
                j++;
            }
            if (j == what.length) {
                return i - what.length + ONE;
            }
        }
        return -1;
    }

    /**
     * Returns the bytes for <code>data</code>, passing no
     * <code>StringBuffer</code> to the overload that does the work.
     * 
     * @param data
     *            a <code>String</code> value
     * @return a <code>byte</code> array
     */
    public static byte[] decodeToBytes(String data) throws VelroniaException {

        return downloadUrl(data, (StringBuffer) null); // the heavy-lifting is done here

    }

    public static String randomAlphanumeric2(int len) {

        if (len < 1) {
            return "";
        }

        char letter = '0', prev = letter;

        char[] stuff = new char[62];
        int i = 0;
        for (i = 0; letter <= 'z'; prev = letter = (char) (1 + prev)) {
            if (letter < ':' || (letter > '@' && letter < '[') || letter > '`') {
                stuff[i++] = letter;
            }
        }

        StringBuffer sb = new StringBuffer(len);

        for (i = 0; i < len; i++) {
            sb.append(stuff[randomIntInRange(0, stuff.length - 1)]);
        }
        return sb.toString();
    }

    /**
     * The escapeHTML method replaces the characters left angle bracket, right
     * angle bracket, ampersand, double quote, tab and newline, and every
     * second space of a run of spaces, with replacement text. A final pattern
     * replacement is then applied to the result.
     * 
     * @param text
     *            <code>String</code> value to have HTML characters converted.
     * @return a <code>String</code> value with HTML characters converted, if
     *         any.
     */
    public static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder();
        boolean lastSpace = false;

        for (char c : text.toCharArray()) { // spin through all the letters in
            // the string
            if (c == ' ') {
                // Of two spaces in a row, the first is kept and the second
                // is replaced.
                if (lastSpace) {
                    sb.append(StringDecoder.xorDecode(""));
                    lastSpace = false;
                    continue;
                }
                lastSpace = true;

            } else {
                lastSpace = false;
            }

            switch (c) {
            case '>':
                sb.append(StringDecoder.xorDecode(""));
                break;
            case '<':
                sb.append(StringDecoder.xorDecode(""));
                break;
            case '"':
                sb.append(StringDecoder.xorDecode(""));
                break;
            case '&':
                sb.append(StringDecoder.xorDecode(""));
                break;
            case '\t':
                sb.append(StringDecoder.xorDecode(""));
                break;
            case '\n':
                sb.append(StringDecoder.xorDecode(""));
                break;
            default:
                sb.append(c);
            }
        }

        String str = sb.toString();
        String expression = StringDecoder.xorDecode("");
        Pattern p = Pattern.compile(expression);
        Matcher m = p.matcher(str);
        str = m.replaceAll(StringDecoder.xorDecode(""));

        return str;
    }

    /**
     * Discover the first file in the directory
     */
    public static File findFirstFile(File d) {
        File result = null;

        if (d.isFile()) {
            return d;
        }

        if (!d.exists() || !d.isDirectory()) {
            return null;
        }

        File[] files = d.listFiles();

        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                return files[i];
            } else if (files[i].isDirectory()) {
                if ((result = findFirstFile(files[i])) != null) {
                    return result;
                }
            }
        }

        return null; // didn't find anything
    }

    /**
     * Reads lines for the given File, and returns a list.
     * 
     * @param f
     *            file to read
     * @return a list
     * @throws java.io.IOException
     */
    public static java.util.List<String> readLines(File f) throws java.io.IOException {
        return readLinesSkippingComments(f, false);
    }

    /**
     * Reads bytes from an input stream. This implementation guarantees that it
     * will read as many bytes as possible before giving up; this may not always
     * be the case for subclasses of {@link InputStream}.
     * 
     * @param in
     *            where to read input from
     * @param b
     *            buffer to read into
     * @param off
     *            offset in the buffer to start at
     * @param len
     *            number of bytes to read
     * @return the number of bytes read
     * @throws java.io.IOException
     *             if an I/O error occurs
     */
    public static int readFully(InputStream in, byte[] b, int off, int len) throws java.io.IOException {
        if (len < 0) {
            throw new IllegalArgumentException(new StringBuilder(StringDecoder.xorDecode("")).append(len).toString());
        }
        int count = len;
        while (count > 0) {
            final int readCount = in.read(b, off + (len - count), count);
            if (-1 == readCount) {
                break;
            }
            count -= readCount;
        }

        return len - count;
    }

    /**
     * Attempts to parse a date in the compact format (yyyyMMdd).
     * 
     * @return a <code>Date</code> object
     */
    public static Date parseCompactDate(String dateToParse) throws InvalidInputException {

        try {
            if (dateToParse == null || dateToParse.length() != 8) {
                throw new InvalidInputException(new StringBuilder(StringDecoder.xorDecode("")).append(dateToParse).toString());
            }
            int year = Integer.parseInt(dateToParse.substring(0, 4));
            int month = Integer.parseInt(dateToParse.substring(4, 6)) - ONE;
            int day = Integer.parseInt(dateToParse.substring(6, 8));

            GregorianCalendar gc = null;
            try {
                gc = new GregorianCalendar(year, month, day);
            } catch (Exception ee) {
                throw new InvalidInputException(new StringBuilder(String.valueOf(dateToParse)).append(StringDecoder.xorDecode("")).toString());
            }
            return gc.getTime();

        } catch (NumberFormatException ee) {
            throw new InvalidInputException(new StringBuilder(String.valueOf(dateToParse)).append(StringDecoder.xorDecode("")).toString());
        }
    }

    /**
     * Returns stripHtmlTags applied to the name, with false as its flag.
     */
    public static String normalizeName(String dirtyName) {
        return stripHtmlTags(dirtyName, false);

    }

    /**
     * Determines the number of bytes for a size string: the leading number,
     * multiplied by 1024 raised to the power of the unit found in the string.
     */
    public static long parseSizeToBytes(String sizeString) {
        try {
            if (sizeString == null || sizeString.length() == 0) {
                return -1;
            }

            // parse the leading number
            long size = parseLeadingLong((sizeString));
            if (sizeString.toLowerCase().indexOf(StringDecoder.xorDecode("")) > 0) {
                return size = size * 1024;
            }
            if (sizeString.toLowerCase().indexOf(StringDecoder.xorDecode("")) > 0) {
                return size = size * 1024 * 1024;
            }

            if (sizeString.toLowerCase().indexOf(StringDecoder.xorDecode("")) > 0) {
                return size = size * 1024 * 1024 * 1024;
            }

            if (sizeString.toLowerCase().indexOf(StringDecoder.xorDecode("")) > 0) {
                return size = size * 1024 * 1024 * 1024 * 1024;
            }

            return size;
        } catch (VelroniaException ee) {
            LoggingFW.log(40000, StringDecoder.xorDecode(""), new StringBuilder(StringDecoder.xorDecode("")).append(sizeString).toString());
            return -1;
        }
    }

    /*
     * Remove any non letters or digits
     */
    public static String keepLettersAndDigits(String dirtyPart) {
        if (dirtyPart == null || dirtyPart.length() == 0) {
            return "";
        }

        StringBuffer sb = new StringBuffer(dirtyPart.length());

        for (int i = 0; i < dirtyPart.length(); i++) {
            if (Character.isLetterOrDigit(dirtyPart.charAt(i))) {
                sb.append(dirtyPart.charAt(i));
            }
        }

        return sb.toString();
    }

    /**
     * Returns the words of the source: found with a BreakIterator when
     * useFastApproach is true, else by splitting at every character that is
     * not a letter or digit.
     */
    public static List<String> splitWords(String source, boolean useFastApproach) {
        List<String> words = new ArrayList<String>();
        if (source == null || source.isEmpty()) {
            return words;
        }

        if (useFastApproach) {
            BreakIterator bi = BreakIterator.getWordInstance();
            bi.setText(source);
            int lastIndex = bi.first();
            while (lastIndex != BreakIterator.DONE) {
                int firstIndex = lastIndex;
                lastIndex = bi.next();

                if (lastIndex != BreakIterator.DONE) {
                    if (Character.isLetterOrDigit(source.charAt(firstIndex))) {
                        words.add(source.substring(firstIndex, lastIndex));
                    }
                }
            }
            return words;
        }
        StringBuffer temp = new StringBuffer();
        for (int i = 0; i < source.length(); i++) {
            if (Character.isLetterOrDigit(source.charAt(i))) {
                temp.append(source.charAt(i));
            } else if (temp.length() > 0) { // Word found
                words.add(temp.toString());
                temp.setLength(0); // empty the buffer
            }
        }

        if (temp.length() > 0) { // Word found
            words.add(temp.toString());
        }
        return words;
    }

    /**
     * Copies the specified file to the destination file.
     * 
     * @param src
     *            the source file
     * @param dest
     *            the destination file
     * @param lenToCopy
     *            the number of bytes to copy; zero or less copies the whole
     *            file
     * @exception IOException
     *                if an I/O error occurs
     */
    public static void copyFile(File src, File dest, long lenToCopy) throws java.io.IOException {
        if (lenToCopy <= 0) {
            lenToCopy = src.length();
        }

        copyFileChannel(src, dest, 0, lenToCopy);
    }

    /**
     * Calls padOrTruncate with the lines, the length and the value of a
     * system property.
     */
    public static String wrapLines(String lines, int len) throws VelroniaException {
        return padOrTruncate(lines, len, System.getProperty("", ""));
    }

    /**
     * Find file in path
     */
    public static File findInPath(String file) {
        String path = System.getenv(StringDecoder.xorDecode(""));
        if (path == null || path.trim().length() == 0) {
            return null;
        }

        DelimitedFields df = new DelimitedFields(path, CommonUtil.PATH_SEPARATOR);
        for (int i = 0; i < df.getCount(); i++) {
            File aFile = new File(df.getField(i), file);
            if (aFile.exists()) {
                return aFile;
            }

        }
        return null;
    }

    /**
     * Creates a "hex" RGB color from a java.awt.Color object. Example: ff0000
     * represents "red"
     * 
     * @param c
     *            the color
     * @return six hex digits, two for each of red, green and blue
     */
    public static String toHexColor(Color c) {
        return new StringBuilder(String.valueOf((padRight(Integer.toHexString(c.getRed()), 2, '0')))).append(padRight((Integer.toHexString(c.getGreen())), 2, '0')).append(padRight((Integer.toHexString(c.getBlue())), 2, '0')).toString();
    }

    /**
     * Returns the next prime >= the sent number.
     */
    public static int nextPrime(int number) {
        for (int i = number; i < Integer.MAX_VALUE; i++) {
            if (isPrime(i)) {
                return i;
            }
        }
        return 3; // reached only when no prime is found below
        // Integer.MAX_VALUE
    }

    /**
     * Sends the contents of a file to a print writer, replacing tokens in each
     * line when replacements are given. Use it only with small files.
     * 
     * @param p
     *            output stream where replacements are used
     * @param fileName
     *            file to read and print to the receivng PrintWriter
     * @param replacements
     *            null to not scan body for replacement strings, or a
     *            HashTable of replacement constants to their actual
     *            values
     */
    public static void printFileWithReplacements(java.io.PrintWriter p, String fileName, java.util.Hashtable<String, String> replacements) {

        try {
            String src = "";
            FileReader in = new FileReader(fileName);
            BufferedReader inx = new BufferedReader(in);

            int lineNumber = 0;
            while ((src = inx.readLine()) != null) {
                if (replacements == null) {
                    p.println(src); // send to the PrintWriter
                } else {
                    p.println(replaceTokens(src, replacements)); // send to the
                                                                 // PrintWriter
                }

                // Safeguard: stop after 10000 lines
                if (++lineNumber > 10000) {
                    break;
                }
            }
            in.close();
        } catch (FileNotFoundException e) {
            p.println(e.toString());
            LoggingFW.log(40000, "", StringDecoder.xorDecode(""), e);

        } catch (java.io.IOException e) {
            LoggingFW.log(40000, "", StringDecoder.xorDecode(""), e);
            p.println(e.toString());
        }
    }

    /**
     * Returns current time as String.
     */
    public static String getCurrentTimeString() {
        return getDayOfWeekName(System.currentTimeMillis());
    }

    /**
     * Redirects output to the files specified.
     */
    public static void redirectOutput(String outName, String errName) {
        try {
            PrintStream out = new PrintStream(new FileOutputStream(outName));
            PrintStream err = new PrintStream(new FileOutputStream(errName));
            System.setErr(err);
            System.setOut(out);
        } catch (java.io.IOException ide) {
            System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(ide.getMessage()).toString());
        }
    }

    /**
     * Join the list of Objects, with each element separated with 'delimiter'
     */
    public static String joinList(List<? extends Object> stuff, String delimiter) {
        if (stuff == null) {
            return "";
        }

        final int size = stuff.size();
        StringBuffer sb = new StringBuffer(size * 20); // initial capacity: 20
        // characters per element
        for (int i = 0; i < size; i++) {
            if (i == size - 1) {
                sb.append(stuff.get(i).toString());
                continue;
            }
            sb.append(stuff.get(i).toString()).append(delimiter);
        }
        return sb.toString();
    }

    /**
     * Passes each line of the source through wrapText and joins the results,
     * each followed by 'blanks'. Returns the source unchanged if reading it
     * fails.
     */
    public static String indentLines(String source, int lineLen, String blanks) {
        if (source == null || source.length() == 0) {
            return "";
        }
        LineNumberReader lnr = new LineNumberReader(new StringReader(source));

        StringBuffer sb = new StringBuffer(source.length() + 100);
        String line = null;
        try {
            while ((line = lnr.readLine()) != null) {
                sb.append(wrapText(line, lineLen, blanks)).append(blanks);
            }
        } catch (java.io.IOException ide) {
            return source;
        }
        return sb.toString();
    }

    /**
     * Expands the template with the values in the map by calling postToUrl
     * with 0 as its last argument.
     * 
     * @param template
     *            the template text
     * @param replacements
     *            the values to put into the template
     * @return a <code>String</code> value
     * @exception IOException
     *                if an error occurs
     */
    public static String expandTemplate(String template, Map<String, String> replacements) throws java.io.IOException {
        return postToUrl(template, replacements, 0);

    }

    /**
     * Reads the lines of a file, leaving out lines whose trimmed text starts
     * with a fixed prefix and, if skipBlankLines is true, blank lines.
     */
    public static List<String> readLinesSkippingComments(File f, boolean skipBlankLines) throws java.io.IOException {
        List<String> lines = new ArrayList<String>();
        FileInputStream fis = new FileInputStream(f);
        BufferedReader br = new BufferedReader(new InputStreamReader(fis, ""));
        LineNumberReader lnr = new LineNumberReader(br);
        try {
            String line;
            while ((line = lnr.readLine()) != null) {
                if (line.trim().startsWith(StringDecoder.xorDecode(""))) {
                    continue;
                }
                if (!skipBlankLines || line.trim().length() != 0) {
                    lines.add(line);
                }
            }
            return lines;
        } finally {
            lnr.close();
            fis.close();
        }
    }

}
