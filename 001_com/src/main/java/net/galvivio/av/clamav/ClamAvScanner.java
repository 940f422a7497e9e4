/*
 * Scans a byte array by writing it to a file, running an external process on that file's directory
 * and reading a virus name out of the process output. scanBytes drives the flow: writeTempFile
 * stores the bytes, scanDirectory runs the process and parses its output, and the file is deleted
 * afterwards. The directory is named by the session id fixed when the instance is created. Every
 * scan through one instance therefore reuses the same directory and file name.
 */
package net.galvivio.av.clamav;

import com.velronia.icapclient.digest.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.StringDecoder;

public class ClamAvScanner {

    /**
     * Generated once per instance, so scans from different instances write into separate
     * directories.
     */
    private final String sessionId = UUID.randomUUID().toString();

    // Runs the external scanner on the parent directory of the given file
    private ScanResult scanDirectory(File dir) throws ClamAVException {

        // The process is given the parent directory rather than the file; the file name is only
        // used in the log line.
        String path = dir.getParent();
        String filename = dir.getName();

        Logger.getGlobal().info(new StringBuilder(StringDecoder.decode("")).append(path).append("").append(filename).append(StringDecoder.decode("")).toString());
        Logger.getGlobal().info(new StringBuilder(StringDecoder.decode("")).append(path).append(StringDecoder.decode("")).toString());

        List<String> argList = new LinkedList<>();

        argList.add(StringDecoder.decode(""));
        argList.add(StringDecoder.decode(""));
        argList.add(path);

        String[] args = argList.toArray(new String[0]);

        Process p = null;

        try {

            // waitFor blocks until the process exits; a failure to start it or an interruption is
            // rethrown as a ClamAVException carrying only the message.
            p = Runtime.getRuntime().exec(args);
            p.waitFor();
        } catch (Exception e) {

            throw new ClamAVException(e.getMessage());
        }

        InputStream in = null;
        in = p.getInputStream();

        if (null == in) {
            in = p.getErrorStream();
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try {

            StreamUtil.copyAll(in, output);
        } catch (IOException e) {

            throw new ClamAVException(e.getMessage());
        }

        String out = null;

        try {

            out = new String(output.toByteArray(), StringDecoder.decode(""));
        } catch (UnsupportedEncodingException e) {
        }

        Pattern p1 = Pattern.compile(StringDecoder.decode(""), Pattern.MULTILINE);
        Matcher m1 = p1.matcher(out);

        ScanResult result = new ScanResult();

        // Each match overwrites the previous one, so capture group 1 of the last matching line
        // becomes the virus name; with no match the name stays null.
        while (m1.find()) {

            result.setVirusName(m1.group(1));
        }

        return result;
    }

    public String getSessionId() {

        return sessionId;
    }

    private File writeTempFile(byte[] content) throws ClamAVException {

        // The directory is the session id under the location named by a system property; the
        // mkdirs result is not checked, so a problem surfaces when the stream is opened.
        File dir = new File(System.getProperty(StringDecoder.decode("")), getSessionId());

        dir.mkdirs();

        File file = new File(dir, StringDecoder.decode(""));

        OutputStream out = null;

        try {

            out = new FileOutputStream(file);
        } catch (Exception e) {

            throw new ClamAVException(e.getMessage());
        }

        try {

            out.write(content);
            out.flush();
            out.close();
        } catch (Exception e) {

            throw new ClamAVException(e.getMessage());
        } finally {

            // Closing again here releases the stream even when write or flush threw; errors from
            // this second close are discarded.
            try {

                out.close();
            } catch (IOException e) {
            }
        }

        return file;
    }

    public ScanResult scanBytes(byte[] bytes) throws ClamAVException {

        File f = writeTempFile(bytes);

        ScanResult result = scanDirectory(f);

        // Deletion happens only after scanDirectory returns; if it throws, the file remains on
        // disk.
        f.delete();

        return result;
    }
}
