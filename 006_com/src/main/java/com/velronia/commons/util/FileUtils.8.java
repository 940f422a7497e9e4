package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexMatcher;
import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class FileUtils {

    public static int counter = 0;
    public static final String STATIC_TEXT;
    public static final String EMPTY_TEXT = "";
    public static final long TERABYTE = 1099511627776L;
    public static final int NONE = 0;
    public static final String BLANK_TEXT = "";
    public final static String separator = System.getProperty(unnamed.I.d(""));
    public static final int TWO = 2;
    public static final int ONE = 1;
    public static final long KILOBYTE = 1024L;
    public static final long ONE_HOUR_MILLIS = 3600000L;
    public static final long TEN_MINUTES_MILLIS = 600000L;
    public static final String DEFAULT_TEXT = "";

    public static String[] getCipherSuites() {
        try {
            SSLSocketFactory sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
            SSLSocket s = (SSLSocket) sf.createSocket();
            String[] cs = s.getSupportedCipherSuites();
            return cs;
        } catch (IOException e) {
            LoggingFW.log(40000, "", unnamed.I.d("") + e.getMessage());

        }
        return null; // on error
    }

    /**
     * joins array element using the separator
     */
    public static String join(int i[], String delim) {
        StringBuffer sb = new StringBuffer(1024);

        if (i == null) {
            return "";
        }

        boolean first = true;
        for (int ii = 0; ii < i.length; ii++) {
            if (!first) {
                sb.append(delim);
            }
            sb.append(i[ii]);
            first = false;
        }

        return sb.toString();
    }

    /**
     * Serializes an object, and gzips it. The result is returned.
     *
     * @param object -
     *            is the object you wish to gzip and serialize
     * @return a byte array
     *
     * @throws IOException
     */
    public static byte[] toGzipBytes(Object object) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gz = null;
        ObjectOutputStream oos = null;
        gz = new GZIPOutputStream(bos);
        oos = new ObjectOutputStream(gz);
        oos.writeObject(object);
        oos.flush();
        gz.finish();
        bos.close();
        return bos.toByteArray();
    }

    public static String readAll(Reader r) {
        BufferedReader in = new BufferedReader(r);
        StringBuffer sb = new StringBuffer();
        try {
            String line = null;
            while ((line = in.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static void showMessage2(Component cmp, String msg) {

        JOptionPane.showMessageDialog(cmp, msg, "", JOptionPane.INFORMATION_MESSAGE);

    }

    public static int showOptionDialog(Component cmp, String title, String message, String[] buttons) {
        JOptionPane pane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, buttons);

        JDialog dialog = pane.createDialog(cmp, title);
        dialog.setVisible(true);
        Object value = pane.getValue();
        if (value == null) {
            return JOptionPane.CLOSED_OPTION;
        }
        for (int c = 0; c < buttons.length; c++) {
            if (value.equals(buttons[c])) {
                return c;
            }
        }
        return JOptionPane.CLOSED_OPTION;
    }

    /**
     * Concatenates <code>second</code> to <code>first</code>. If either
     * array is null, the other one is returned.
     */
    public static byte[] concatBytes(byte[] first, byte[] second) {

        if (second == null) {
            return first;
        }
        if (first == null) {
            return second;
        }

        byte[] concatbuf = new byte[first.length + second.length];
        System.arraycopy(first, 0, concatbuf, 0, first.length);
        System.arraycopy(second, 0, concatbuf, first.length, second.length);

        return concatbuf;
    }

    public static void configureProxy(String proxyHost, int proxyPort, int secondProxyPort, String proxyOption,
            final String proxyUser, final String proxyPassword) {

        if (proxyHost != null && proxyHost.length() > 0) {
            System.setProperty(unnamed.I.d(""), proxyHost);
            System.setProperty(unnamed.I.d(""), unnamed.I.d(""));
        } else {
            System.clearProperty(unnamed.I.d(""));
            System.clearProperty(unnamed.I.d(""));
        }

        if (proxyPort <= 0) {
            System.clearProperty(unnamed.I.d(""));
        } else {
            System.setProperty(unnamed.I.d(""), "" + proxyPort);
        }

        if (proxyHost == null || proxyHost.length() <= 0) {
            System.clearProperty(unnamed.I.d(""));
        } else {
            System.setProperty(unnamed.I.d(""), proxyHost);
        }

        if (secondProxyPort <= 0) {
            System.clearProperty(unnamed.I.d(""));
        } else {
            System.setProperty(unnamed.I.d(""), "" + secondProxyPort);
        }

        if (proxyOption == null || proxyOption.length() <= 0) {
            System.clearProperty(unnamed.I.d(""));
        } else {
            System.setProperty(unnamed.I.d(""), proxyOption);
        }

        if (proxyUser != null && proxyPassword != null && proxyUser.length() > 0 && proxyPassword.length() > 0) {
            System.setProperty(unnamed.I.d(""), proxyUser);
            System.setProperty(unnamed.I.d(""), proxyPassword);

            Authenticator.setDefault(new Authenticator() {

                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
                }

            });

        }
    }

    /**
     * Returns reverse of the array
     */
    public static byte[] reverseBytes(byte[] list) {

        byte[] reverse = new byte[list.length];

        for (int c = 0, count = list.length - 1; count >= 0; c++, count--) {
            reverse[c] = list[count];
        }

        return reverse;
    }

    /**
     * Each item corresponds one file or a directory
     */
    public static List<FileItem> listFileItems(String pathname, FilenameFilter fnf, int subDirects,

    boolean recu) {

        List list = new ArrayList();

        File fl = new File(pathname);
        File[] listfiles = null;

        if (fnf == null) {
            listfiles = fl.listFiles();

        } else {
            listfiles = fl.listFiles(fnf);

        }

        for (int c = 0; c < listfiles.length; c++) {
            list.add(new FileItem(listfiles[c], subDirects, recu));
        }

        Collections.sort(list);
        return list;

    }

    public static String encodeEntities(String s, boolean alsoAscii) {

        int codePoint;
        StringBuffer sb = new StringBuffer(s.length());

        int len = s.length();
        for (int i = 0; i < len; i += Character.charCount(codePoint)) {
            codePoint = s.codePointAt(i);

            if (codePoint >= 'a' && codePoint <= 'z' || codePoint >= 'A' && codePoint <= 'Z'
                    || codePoint >= '0' && codePoint <= '9' || codePoint == ' ' || codePoint == '\t' || codePoint == '\r'
                    || codePoint == '\n' || codePoint == '\'' || codePoint == '"' || alsoAscii && codePoint < 128) {
                sb.append(s.charAt(i));
            } else {
                sb.append(unnamed.I.d("")).append(codePoint).append(unnamed.I.d(""));
            }
        }

        return sb.toString();

    }

    /**
     * Reads the stream line by line. The stream is not closed.
     * 
     * @param is -
     *            the stream to be processed
     * @param maxCharacters -
     *            maximum post-transcoded characters that should be read. If
     *            maxCharacters is <= 0, then no limit checks are performed.
     */
    public static String readLimited(InputStream is, long maxCharacters) {
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        StringBuffer sb = new StringBuffer();
        try {
            String line = null;
            boolean firstLine = true;
            while ((line = in.readLine()) != null) {
                if (firstLine) {
                    sb.append(line);
                    firstLine = false;
                } else {
                    sb.append(separator);
                    sb.append(line);
                }
                if (maxCharacters > 0 && sb.length() > maxCharacters) {
                    break;
                }
            }
        } catch (IOException e) {
            LoggingFW.log(10000, "", unnamed.I.d("") + e.getMessage());
        }
        return sb.toString();
    }

    /**
     * Removes non-alphanumeric characters
     */
    public static String stripNonAlphanumeric(String s) {
        StringBuffer sb = new StringBuffer(512);
        char[] cc = s.toCharArray();

        for (int c = 0; c < s.length(); c++) {

            if (cc[c] >= '0' && cc[c] <= '9' || cc[c] >= 'a' && cc[c] <= 'z' || cc[c] >= 'A' && cc[c] <= 'Z') {
                sb.append(cc[c]);
            } else {
                sb.append("");
            }
        }
        return sb.toString();
    }

    /**
     * @param pathname
     * @return a byte array containing the file contents.
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static byte[] readFileBytes(String pathname) throws IOException, FileNotFoundException {
        File f = new File(pathname);
        return readFileBytes(f);
    }

    public static String toTitleCase(String s) {

        if (s == null) {
            return "";
        }

        boolean nextTitleCase = true;
        char[] chaArray = s.toCharArray();
        StringBuffer sb = new StringBuffer(s.length());

        for (int c = 0; c < chaArray.length; c++) {

            if (nextTitleCase) {
                sb.append(Character.toUpperCase(chaArray[c]));
            } else {
                sb.append(Character.toLowerCase(chaArray[c]));
            }

            nextTitleCase = chaArray[c] < 'A' ? true : false;

        }

        return sb.toString();
    }

    public static String removeChar2(String s, char ch) {
        StringBuffer sb = new StringBuffer();
        char[] ca = s.toCharArray();
        for (int c = 0; c < ca.length; c++) {
            if (ca[c] != ch) {
                sb.append(ca[c]);
            }
        }
        return sb.toString();

    }

    public static boolean isSameHost(String name1, String name2) {
        try {
            InetAddress ip1 = InetAddress.getByName(name1);
            InetAddress ip2 = InetAddress.getByName(name2);
            return ip1.equals(ip2);
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * Dont show seconds and time zone
     */
    public static String formatDateTime3(long l) {
        try {
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
            Date date = new Date(l);
            return df.format(date);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A value of 0 for either bound means that bound is not checked
     */
    public static boolean isModifiedBetween(File f, long since, long bet) {

        if (since == 0 && bet == 0) // Select all files
            return true;

        if (bet < since) { // Invalid range
            return false;
        }

        long lastModify = f.lastModified();

        if (since == 0 && lastModify < bet)
            return true; // Dont check beginning
        else if (bet == 0 && lastModify > since) // Dont check end
            return true;

        else if (since < lastModify && lastModify < bet)
            return true;
        else
            return false;
    }

    public static boolean isModifiedSince(File f, String since) {
        return writeText(f, since, null);
    }

    /**
     * Formats the date-time with a fixed pattern
     */
    public static String formatSimpleDate(long date) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(unnamed.I.d(""));
            Date d = new Date(date);
            return sdf.format(d);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String escapeText(String s) {
        String uescaped = soundex(s, 4);
        return uescaped;
    }

    public static String readInput(String msg, String defaultValue) {

        if (defaultValue.length() > 0) {
            System.out.print(msg + unnamed.I.d("") + defaultValue + unnamed.I.d(""));
        } else {
            System.out.print(msg + unnamed.I.d(""));
        }
        String strread = readConsoleLine();

        strread = strread.trim();
        if (strread.length() == 0) {
            strread = defaultValue;
        }
        return strread;
    }

    public static Object readSerializedObject(boolean gzip, String pathname) throws FileNotFoundException, IOException,
            ClassNotFoundException {
        InputStream in = new BufferedInputStream(new FileInputStream(pathname));
        GZIPInputStream gzIn = null;
        ObjectInputStream oos;

        if (gzip) {
            gzIn = new GZIPInputStream(in);
            oos = new ObjectInputStream(gzIn);
        } else {
            oos = new ObjectInputStream(in);
        }

        Object ret = null;
        try {
            ret = oos.readObject();

        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            // Invalid class etc.
            LoggingFW.log(40000, "", unnamed.I.d("") + pathname + unnamed.I.d("")
                    + t.getMessage());
        } finally {
            in.close();
        }
        return ret;
    }

    /**
     * Returns the date shifted by the raw offset of the default time zone,
     * formatted with a fixed pattern
     * 
     * @return a String representing local date
     */
    public static String formatLocalDate(long date) {

        date += TimeZone.getDefault().getRawOffset();

        SimpleDateFormat sdf = new SimpleDateFormat(unnamed.I.d(""));
        Date d = new Date(date);

        return sdf.format(d) + unnamed.I.d("");

    }

    /**
     * Removes HTML tags
     * 
     * @param unformatDoc -
     *            HTML document that needs to be normalized
     * @param retainSpaces
     * @param removeScript
     *            true removes script. false does not
     * @return normalized document
     */
    public static String normalizeText(String unformatDoc, boolean retainSpaces, boolean removeScript) {
        if (removeScript) {
            List ret = new ArrayList();
            RegexMatcher.findAll(unformatDoc, unnamed.I.d(""), ret);
            for (int counter = ret.size() - 1; counter >= 0; counter--) {
                RegexMatch rm = (RegexMatch) ret.get(counter);
                if (retainSpaces) {
                    unformatDoc = unformatDoc.substring(0, rm.start()) + padRight("", rm.end() - rm.start(), ' ')
                            + unformatDoc.substring(rm.end());
                } else {
                    unformatDoc = unformatDoc.substring(0, rm.start()) + unformatDoc.substring(rm.end());
                }
            }

            if (retainSpaces) {
                unformatDoc = replaceTokens(unformatDoc, unnamed.I.d(""), unnamed.I.d(""), true);
                unformatDoc = replaceTokens(unformatDoc, unnamed.I.d(""), unnamed.I.d(""), true);
            } else {
                unformatDoc = replaceTokens(unformatDoc, unnamed.I.d(""), "", true);
                unformatDoc = replaceTokens(unformatDoc, unnamed.I.d(""), "", true);
            }

        }
        char[] chars = unformatDoc.toCharArray();
        StringBuffer sb = new StringBuffer(unformatDoc.length());

        int idle = 0, open = 1, dash = 2, content = 4, space = 5, dashed = 6, spaced = 7, closing = 8, other = 9;

        int state = content;
        StringBuffer tagName = new StringBuffer(10);
        for (int c = 0; c < chars.length; c++) {
            tagName.append(chars[c]);
            switch (chars[c]) {
            case '!':
                if (state == space) {
                    if (retainSpaces)
                        sb.append(' ');
                } else if (state == idle) {
                    state = dashed;
                } else {
                    state = other;
                }
                break;
            case '-':
                if (state == dashed) {
                    state = dash;
                } else if (state == dash) {
                    state = space;
                    if (retainSpaces) {
                        sb.append(unnamed.I.d(""));
                    }
                    tagName.setLength(0);
                } else if (state == space) {
                    if (retainSpaces)
                        sb.append(' ');
                    state = spaced;
                } else if (state == spaced) {
                    if (retainSpaces)
                        sb.append(' ');
                    state = closing;
                } else {
                    state = other;
                }
                break;
            case '<':
                if (state == space) {
                    if (retainSpaces)
                        sb.append(' '); // Some formatting was deleted
                } else {
                    state = idle;
                }
                break;
            case '>':
                if (state == space) {
                    if (retainSpaces) {
                        sb.append(' ');
                    }
                } else if (state == closing) {
                    if (retainSpaces) {
                        sb.append(' ');
                    }
                    tagName.setLength(0);
                    state = open;
                } else {
                    sb.append('>');
                    tagName.setLength(0);
                    state = open;
                }
                break;
            default:
                if (state == content) {
                    sb.append(chars[c]);
                } else if (state == spaced || state == closing) {
                    state = space;
                    if (retainSpaces) {
                        sb.append(' ');
                    }
                } else if (state == space) {
                    if (retainSpaces) {
                        if (chars[c] > '\r') { // Keep only control characters
                                               // up to carriage return
                            sb.append(' ');
                        } else {
                            sb.append(chars[c]);
                        }
                    }
                } else {
                    // This character indicates, that the tags are over
                    state = content;
                    sb.append(tagName);
                }
                tagName.setLength(0);
                break;
            }
        }

        if (removeScript) {
            return stripTags(sb.toString(), retainSpaces);
        }
        return sb.toString();
    }

}
