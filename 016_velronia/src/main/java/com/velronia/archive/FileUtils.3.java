package com.velronia.archive;

import com.velronia.commons.util.logging.LoggingFW;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.commons.lang.StringEscapeUtils;
import com.velronia.archive.errors.AppException;
import com.velronia.archive.progress.ProgressCallback;
import com.velronia.archive.progress.ProgressListener2;
import unnamed.StringDecoder;

public class FileUtils {

	// ─── Constants and fields ───────────────────────────────────────────────────

	public static final String LINE_SEPARATOR2;
	public static final String LINE_SEPARATOR  = System.getProperty(StringDecoder.decode(""));
	public static final int    lLength          = LINE_SEPARATOR.length();
	public static final String USER_AGENT_CHROME = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/111.0.0.0 Safari/537.36";
	public static final long MILLIS_PER_DAY= 86400000L;
	public static int counter = 0;
	public static final long KILOBYTE            = 1024L;
	public static final String USER_AGENT_EDGE = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/111.0.0.0 Safari/537.36 Edg/111.0.1661.41";
	private static final String PLACEHOLDER  = "com.velronia.util.TGlob";
	public static final long MEGABYTE          = 1048576L;
	public static final long TEN_MINUTES_MILLIS = 600000L;
	public static final String USER_AGENT_FIREFOX = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:109.0) Gecko/20100101 Firefox/110.0";
	public static final int ONE = 1;

	/**
	 * Reads a serialized object from a file, optionally gzipped. Returns null if the object
	 * cannot be read for a reason other than an I/O error.
	 */
	public static Object readObjectFile(boolean gzipped, String filePath) throws FileNotFoundException, IOException, ClassNotFoundException {

	    InputStream fileStream = new BufferedInputStream(new FileInputStream(filePath));
	    ObjectInputStream objectInputStream;
	    if (gzipped) {
	        objectInputStream = new ObjectInputStream(new GZIPInputStream(fileStream));
	    } else {
	        objectInputStream = new ObjectInputStream(fileStream);
	    }
	    Object result = null;
	    try {
	        result = objectInputStream.readObject();
	    } catch (IOException e) {
	        throw e;
	    } catch (Throwable t) {
	        LoggingFW.log(40000, PLACEHOLDER, StringDecoder.decode("") + filePath + StringDecoder.decode("") + t.getMessage());
	    } finally {
	        fileStream.close();
	    }
	    return result;
	}

	public static boolean isModifiedWithin(File file, long startMillis, long endMillis) {

	    if (startMillis == 0 && endMillis == 0) {
	        return true;
	    }
	    if (endMillis < startMillis) {
	        return false;
	    }
	    long lastModifiedMillis = file.lastModified();
	    if (startMillis == 0 && lastModifiedMillis < endMillis) {
	        return true;
	    }
	    if (endMillis == 0 && lastModifiedMillis > startMillis) {
	        return true;
	    }
	    if (startMillis < lastModifiedMillis && lastModifiedMillis < endMillis) {
	        return true;
	    }
	    return false;
	}

	public static String unescapeHtml(String html) {
	    return StringEscapeUtils.unescapeHtml(html);
	}

	/** Searches the pattern in the byte array, starting at the beginning. */
	public static int indexOfBytes(byte[] bytes, byte[] pattern) {
	    return indexOfBytes(bytes, pattern, 0);
	}

	/**
	 * Insert word wrap on a block of text, given a line length. Inserts the given delimiter (e.g.,
	 * a tab) upon hitting length without breaking words
	 */
	public static String wrapLines(String text, int maxLineLength, String lineBreak) {

	    if (text == null || text.length() == 0) {
	        return "";
	    }

	    // ── Short-circuit: no wrapping needed ───────────────────────────────────
	    if (text.length() <= maxLineLength) {
	        return text;
	    }

	    StringBuffer result = new StringBuffer(text.length() + 10);
	    char[] chars = text.toCharArray();
	    int counter = 1;

	    for (int i = 0; i < chars.length; i++) {
	        if (counter >= maxLineLength
	            && (chars[i] == ' ' || chars[i] == '\t')) {
	            result.append(lineBreak);
	            counter = 1;
	        } else {
	            counter++;
	            result.append(chars[i]);
	        }
	    }

	    return result.toString();
	}

	/**
	 * Strips the string parameter of non-alphanumeric characters.
	 */
	public static String stripNonAlphanumeric(String input) {

	    if (input == null || input.length() == 0) {
	        return "";
	    }
	    StringBuffer result = new StringBuffer(input.length());
	    for (int i = 0; i < input.length(); i++) {
	        if (Character.isLetterOrDigit(input.charAt(i)))
	            result.append(input.charAt(i));
	    }
	    return result.toString();
	}
	/** Copies a file to an output stream, and notifies the progress listener */
	public static void copyFileWithProgress(File sourceFile, OutputStream destStream,
	    ProgressListener2 progressListener) throws IOException {

	    InputStream inputStream = new BufferedInputStream(new FileInputStream(sourceFile));
	    byte[] buffer = new byte[4096];
	    long totalWritten = 0;
	    boolean cancelled = false;

	    while (true) {
	        int bytesRead = inputStream.read(buffer);
	        if (bytesRead <= 0) {
	            break;
	        }
	        destStream.write(buffer, 0, bytesRead);
	        totalWritten += bytesRead;
	        if (progressListener != null) {
	            progressListener.onProgress(sourceFile.length(), totalWritten);
	        }
	        if (cancelled) {
	            break;
	        }
	    }
	    inputStream.close();
	    destStream.flush();
	}

	/** Reads a serialized object from a byte array, optionally gzipped. */
	public static Object readObjectBytes(boolean gzipped, byte[] data) throws IOException,
	    ClassNotFoundException {

	    ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
	    ObjectInputStream objectStream = null;

	    if (gzipped) {
	        objectStream = new ObjectInputStream(
	            new GZIPInputStream(byteStream)
	        );
	    } else {
	        objectStream = new ObjectInputStream(byteStream);
	    }

	    Object result = objectStream.readObject();
	    byteStream.close();
	    return result;
	}

	/**
	 * Reads a UTF-8 file and returns the content in a string.
	 */
	public static String readFile(File sourceFile) throws FileNotFoundException, IOException {

	    StringBuffer buffer = new StringBuffer(2048);
	    Reader reader = new InputStreamReader(
	        new BufferedInputStream(new FileInputStream(sourceFile)),
	        Charset.forName("UTF-8")
	    );
	    BufferedReader lineReader = new BufferedReader(reader);

	    String line;
	    while ((line = lineReader.readLine()) != null) {
	        buffer.append(line).append(LINE_SEPARATOR);
	    }
	    reader.close();
	    return buffer.toString();
	}

	/**
	 * Accepts a line from the console.
	 */
	public static String readConsoleLine() {

	    String consoleLine = null;
	    try {
	        BufferedReader stdInReader =
	            new BufferedReader(new InputStreamReader(System.in));
	        consoleLine = stdInReader.readLine();
	        if (consoleLine == "") {
	            consoleLine = "";
	        }
	    } catch (IOException e) {
	        System.err.println(e.getMessage());
	    }
	    return consoleLine;
	}

	/** Passes the text through a new TextHelper. */
	public static String decodeText2(String encodedText) {

	    TextHelper helper = new TextHelper();
	    return helper.process(encodedText);
	}

	/** Centers the container on its parent, or on the screen when there is no parent. */
	public static void centerOn(Container container, Container parentContainer) {

	    if (parentContainer == null) {
	        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	        Dimension containerSize = container.getSize();
	        if (containerSize.height > screenSize.height) {
	            containerSize.height = screenSize.height;
	        }
	        if (containerSize.width > screenSize.width) {
	            containerSize.width = screenSize.width;
	        }
	        container.setLocation(
	            (screenSize.width - containerSize.width) / 2,
	            (screenSize.height - containerSize.height) / 2
	        );
	        return;
	    }

	    Dimension containerSize = container.getPreferredSize();
	    Dimension parentSize = parentContainer.getSize();
	    Point parentLocation = parentContainer.getLocationOnScreen();

	    container.setLocation(
	        (parentSize.width - containerSize.width) / 2 + parentLocation.x,
	        (parentSize.height - containerSize.height) / 2 + parentLocation.y
	    );
	}

	/**
	 * Handles every segment of text between the start and end markers built from the marker
	 * name. If removeMarkers is true, the segment, markers included, is blanked out with spaces
	 * (control characters are kept); otherwise the segment is cut out of the text.
	 */
	public static String replaceMarkedSection(String text, String markerName,
	    boolean removeMarkers) {

	    StringBuffer result = new StringBuffer(text.length());
	    char[] chars = text.toCharArray();

	    String startMarker = new StringBuilder(StringDecoder.decode("")).append(markerName).append(StringDecoder.decode("")).toString();
	    String endMarker =
	        new StringBuilder(StringDecoder.decode("")).append(markerName).append(StringDecoder.decode("")).toString();

	    int startIndex = MessageStore.TextIndex.indexOf(text, startMarker);
	    int endIndex =
	        MessageStore.TextIndex.indexOf(text, endMarker,
	            startIndex + startMarker.length());

	    if (!(startIndex > 0 && endIndex > 0)) {
	        return text;
	    }

	    if (removeMarkers) {
	        for (int i = startIndex; i < endIndex + endMarker.length(); i++) {
	            chars[i] = chars[i] > 13 ? ' ' : chars[i];
	        }
	        result.append(chars);
	    } else {
	        result.append(text.substring(0, startIndex));
	        result.append(text.substring(endIndex + endMarker.length(), text.length()));
	    }

	    return replaceMarkedSection(result.toString(), markerName, removeMarkers);
	}

	/** Writes the paths of the file tree to the stream and returns how many were written. */
	public static int writeTree(File directory, FilenameFilter filter, DataOutputStream outputStream,
	    boolean includeDirectories) throws IOException {

	    int count = 0;
	    if (directory.isDirectory()) {
	        if (includeDirectories) {
	            count++;
	            outputStream.writeUTF(directory.getPath());
	        }
	        File[] listing = filter == null ? directory.listFiles()
	            : directory.listFiles(filter);
	        if (listing != null) {
	            count++;
	            outputStream.writeUTF(directory.getPath());
	            for (int i = 0; i < listing.length; i++) {
	                File child = listing[i];
	                count += writeTree(child, filter, outputStream, includeDirectories);
	            }
	            return count;
	        }
	        return count;
	    }
	    count++;
	    outputStream.writeUTF(directory.getPath());
	    return count;
	}

	/**
	 * Prints the given label and some runtime information.
	 */
	public static void printInfo(String label) {

	    System.out.println(new StringBuilder(StringDecoder.decode("")).append(label).append(StringDecoder.decode("")).toString());
	    System.out.println(new StringBuilder(StringDecoder.decode("")).append(totalMemoryMb()).toString());
	    System.out.println(new StringBuilder(StringDecoder.decode("")).append(getUsedMemoryMB()).toString());
	    System.out.println(new StringBuilder(StringDecoder.decode("")).append(getMaxMemoryMb()).toString());
	}

	/**
	 * Writes the template with the given variables into a string and returns it.
	 */
	public static String substitute(String templateText, Hashtable<String, String> variableMap) {

	    StringWriter writer = new StringWriter(1024);
	    FileUtils.printFileLines(
	        new PrintWriter(writer, true),
	        templateText,
	        variableMap
	    );
	    return writer.toString();
	}

	/**
	 * Reads lines from a file into the collection. Blank lines and lines that start with the
	 * marker prefix (after being trimmed) are skipped.
	 */
	public static boolean loadLines(Collection<String> collection, File sourceFile,
	    boolean toLowerCase) {

	    if (!sourceFile.exists()) {
	        return false;
	    }
	    try {
	        FileReader fileReader = new FileReader(sourceFile);
	        LineNumberReader lineNumberReader = new LineNumberReader(fileReader);

	        while (true) {
	            String line = lineNumberReader.readLine();
	            if (line == null) {
	                break;
	            }
	            String trimmed = line.trim();
	            if (trimmed.length() <= 0 || trimmed.startsWith(StringDecoder.decode(""))) {
	                continue;
	            }
	            collection.add(toLowerCase ? line.toLowerCase().trim() : trimmed);
	        }

	        fileReader.close();
	        return true;
	    } catch (FileNotFoundException e) {
	        return false;
	    } catch (IOException e) {
	        return false;
	    }
	}

	public static String resolveName(String escapedName) throws AppException {
		return TextCodec.decode(escapedName);
	} 

	/**
	 * Returns system time minus x minutes
	 */
	public static long millisMinutesAgo(int minutes) {

	    return System.currentTimeMillis() - 60000L * minutes;
	}
	/**
	 * Creates and returns a string made of the input string, without line breaks. The passed
	 * string can have any type of line breaks (CRLF, or just CR or LF) in it. When we detect a
	 * line break, we use the string specified in the parameter lineSeparator. Can be used to get
	 * rid of line breaks in a piece of text. Leaves non-line break characters untouched.
	 */
	public static String joinLines(String inputText, String lineSeparator) {

	    if (inputText == null || inputText.length() == 0) {
	        return "";
	    }
	    LineNumberReader lineReader = new LineNumberReader(new StringReader(inputText));
	    StringBuffer result = new StringBuffer(inputText.length());

	    while (true) {
	        try {
	            String line = lineReader.readLine();
	            if (line == null) {
	                break;
	            }
	            if (result.length() > 0 && lineSeparator != null && lineSeparator.length() > 0) {
	                result.append(lineSeparator);
	            }
	            result.append(line);
	        } catch (IOException e) {
	            break;
	        }
	    }

	    return result.toString();
	}

	/**
	 * Turns a string into an input stream
	 */
	public static InputStream toInputStream(String inputString) {

	    return new ByteArrayInputStream(inputString.getBytes());
	}

	public static int parseIntOrDefault(String value, int defaultValue) {

	    if (value == null || value.isEmpty()) {
	        return defaultValue;
	    }
	    try {
	        return Integer.parseInt(value);
	    } catch (NumberFormatException e) {
	        return defaultValue;
	    }
	}
	/**
	 * Copies an entire file to an outputstream (without closing the stream).
	 */
	public static void copyFile(File sourceFile, OutputStream destStream) throws IOException {

	    copyFileWithProgress(
	        sourceFile,
	        destStream,
	        (ProgressListener2) null
	    );
	}

	/**
	 * Creates and returns a string made of the tokens found in the input string. Uses the passed
	 * delimiters to find tokens and joins them up with the passed separator.
	 */
	public static String joinTokens(String inputText, String delimiters,
	    String separator) {

	    if (inputText == null || delimiters == null) {
	        return "";
	    }
	    StringBuffer result = new StringBuffer(inputText.length());
	    StringTokenizer tokenizer = new StringTokenizer(inputText, delimiters);

	    while (tokenizer.hasMoreTokens()) {
	        result.append(tokenizer.nextToken()).append(separator);
	    }
	    return result.toString();
	}

	/**
	 * Calls setWaitCursor for the component on a new thread.
	 */
	public static void centerAsync(Component component, boolean setVisible) {

	    final boolean visible = setVisible;
	    Runnable runnable = new Runnable() {
	        @Override
	        public void run() {
	            FileUtils.setWaitCursor(component, visible);
	        }
	    };
	    new Thread(runnable).start();
	}

	/**
	 * Copies a file to a destination.
	 */
	public static void copyFileFull(File sourceFile, File destFile)
							throws IOException {

		copyFileWithLength(sourceFile, destFile, sourceFile.length());
	}

	/**
	 * Shows a dialog box with the given options. Returns the index of the chosen option, or -1.
	 */
	public static int showChoiceDialog(Component parent, String title, String message,
	    String[] options) {

	    JOptionPane optionPane =
	        new JOptionPane(message, JOptionPane.QUESTION_MESSAGE,
	            JOptionPane.YES_NO_OPTION, null, options);
	    JDialog dialog = optionPane.createDialog(parent, title);
	    dialog.setVisible(true);
	    Object selectedValue = optionPane.getValue();

	    if (selectedValue == null) {
	        return -1;
	    }
	    for (int i = 0; i < options.length; i++) {
	        if (selectedValue.equals(options[i])) {
	            return i;
	        }
	    }
	    return -1;
	}
	/** Copies a file to an output stream without a callback and returns the result of the copy. */
	public static long copyFileReturningSize(File sourceFile, OutputStream destStream)
	    throws IOException {

	    return copyWithCallback(sourceFile, destStream, (ProgressCallback) null);
	}

	/**
	 * Loads the passed file into the passed collection, keeping the case of the lines. Returns
	 * true if the file could be read, or false otherwise.
	 */
	public static boolean loadLinesDefault(Collection<String> collection, File sourceFile) {

	    return loadLines(collection, sourceFile, false);
	}

	/**
	 * Recursively deletes a file or directory.
	 */
	public static boolean deleteRecursively(File fileOrDir) {

	    if (!fileOrDir.exists()) {
	        return false;
	    }
	    if (fileOrDir.isDirectory()) {
	        String[] children = fileOrDir.list();
	        if (children == null) {
	            return false;
	        }
	        for (int i = 0; i < children.length; i++) {
	            if (!deleteRecursively(new File(fileOrDir, children[i]))) {
	                return false;
	            }
	        }
	    }
	    return fileOrDir.delete();
	}

	public static int parseIntSafe(String value, int defaultValue) {

	    try {
	        return parseLeadingInt(value);
	    } catch (AppException e) {
	        return defaultValue;
	    }
	}

	/** Surrounds the input with random alphanumeric characters on both sides. */
	public static String padWithRandomChars(String input, int paddingCount) {

	    // Build list of alphanumeric chars
	    char[] alphanumeric = new char[62];
	    int index = 0;
	    char candidate = '0';
	    while (candidate <= 'z') {
	        if ((candidate >= '0' && candidate <= '9')
	            || (candidate >= 'A' && candidate <= 'Z')
	            || (candidate >= 'a' && candidate <= 'z')) {
	            alphanumeric[index++] = candidate;
	        }
	        candidate++;
	    }

	    StringBuffer result = new StringBuffer(input.length() + paddingCount * 2);

	    for (int i = 0; i < paddingCount; i++) {
	        int randomIndex = randomInRange(0, 61);
	        result.append(alphanumeric[randomIndex]);
	    }

	    result.append(input);

	    for (int i = 0; i < paddingCount; i++) {
	        int randomIndex = randomInRange(0, 61);
	        result.append(alphanumeric[randomIndex]);
	    }

	    return swapPairedChars(result.toString());
	}

	public static String toBinaryString(int value) {

	    return Integer.toBinaryString(value);
	}

	public static String[] splitToStringArray(String line) {

	    String[] emptyArray = new String[] {};
	    List<String> tokens = tokenize(line);
	    return tokens.toArray(emptyArray);
	}

	/**
	 * Copies the first length bytes of a file to another file, or the whole file when length is
	 * not positive. The destination file is overwritten.
	 */
	public static void copyFileWithLength(File fromFile, File toFile, long length)
	    throws IOException {

	    if (length <= 0) {
	        length = fromFile.length();
	    }
	    copyFileSegment(fromFile, toFile, 0L, length);
	}

	/**
	 * Returns system time minus x hours
	 */
	public static long millisHoursAgo(int hours) {

	    return System.currentTimeMillis() - 3600000L * hours;
	}

	/**
	 * Writes the passed string to a named file, using the given character encoding, or the
	 * platform default if the encoding is null. Returns false if the file could not be written.
	 */
	public static boolean writeStringToFile(File destFile, String content,
	    String encoding) {

	    try {
	        PrintWriter writer =
	            encoding == null ? new PrintWriter(
	                new BufferedWriter(new FileWriter(destFile))) : new PrintWriter(
	                destFile,
	                encoding);
	        writer.write(content);
	        writer.flush();
	        writer.close();
	        return true;
	    } catch (IOException e) {
	        LoggingFW.log(
	            40000,
	            PLACEHOLDER,
	            e.getMessage());
	        return false;
	    }
	}

	/**
	 * Formats a long as a number with commas separating thousands
	 */
	public static String formatNumber(long value) {

	    return NumberFormat.getInstance().format(value);
	}
	
	public static String formatTimestamp2(long millis) {

	    String format = StringDecoder.decode("");
	    SimpleDateFormat dateFormatter = new SimpleDateFormat(format);
	    return dateFormatter.format(new Date(millis));
	}
	
	/**
	 * Shows a yes/no/cancel dialog.
	 * Returns YES_OPTION, NO_OPTION or CANCEL_OPTION
	 */
	public static int showYesNoDialog(Component parent, String title, String question) {

	    return JOptionPane.showConfirmDialog(
	        parent,
	        title,
	        question,
	        JOptionPane.YES_NO_CANCEL_OPTION
	    );
	}

	/**
	 * Copies a segment of a file to a destination, which is overwritten.
	 */
	public static void copyFileSegment(File sourceFile, File destFile, long startOffset,
	    long length) throws IOException {

	    FileInputStream fileInputStream = new FileInputStream(sourceFile);
	    FileOutputStream fileOutputStream = new FileOutputStream(destFile);
	    FileChannel inputChannel = fileInputStream.getChannel();
	    FileChannel outputChannel = fileOutputStream.getChannel();

	    long remainingBytes = length <= 0 ? sourceFile.length() : length;
	    long bytesTransferred = remainingBytes;

	    while (remainingBytes > 0) {
	        bytesTransferred = inputChannel.transferTo(startOffset, remainingBytes, outputChannel);
	        if (bytesTransferred <= 0) {
	            // end of the source file reached
	            break;
	        }
	        remainingBytes -= bytesTransferred;
	        startOffset += bytesTransferred;
	    }
	    inputChannel.close();
	    outputChannel.close();
	    fileInputStream.close();
	    fileOutputStream.close();
	}

	/** Replaces occurrences of oldValue in text with newValue. */
	public static String replaceOccurrences(String text, String oldValue,
	    String newValue, boolean caseSensitive) {

	    return FileUtils.replaceText(
	        text,
	        oldValue,
	        newValue,
	        caseSensitive,
	        false
	    );
	}
	
	/**
	 * Generates a random id made of the length of a random alphanumeric part, that part itself
	 * and a value derived from it.
	 */
	public static String generateId() {

	    int length = randomInRange(10, 15);
	    String alphanumeric = randomAlphanumeric(length);
	    String hash = hashToDigits(alphanumeric, StringDecoder.decode(""));
	    return new StringBuilder(String.valueOf(length)).append(alphanumeric).append(hash).toString();
	}

	/**
	 * Reads the stream as UTF-8 text, stopping after about maxBytes bytes when maxBytes is
	 * positive. A read error ends the reading but keeps what was read so far.
	 */
	public static String readStreamToString2(InputStream inputStream, long maxBytes) {

	    ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
	    long totalRead = 0;

	    try {
	        int currentByte;
	        while ((currentByte = inputStream.read()) != -1) {
	            if (maxBytes > 0 && totalRead > maxBytes) {
	                break;
	            }
	            totalRead++;
	            byteOutputStream.write(currentByte);
	        }
	    } catch (IOException e) {
	        // keep the bytes read so far
	    }
	    try {
	        byte[] allBytes = byteOutputStream.toByteArray();
	        return new String(allBytes, "UTF-8");
	    } catch (UnsupportedEncodingException e) {
	        LoggingFW.log(
	            40000,
	            PLACEHOLDER,
	            e.getMessage(),
	            e
	        );
	        return "";
	    }
	}

	/**
	 * Returns a string array of strings, given a string and the length of each element. Handy for
	 * breaking a blob of text into smaller pieces.
	 */
	public static String[] splitIntoChunks(String text, int chunkLength) {

	    int chunkCount;
	    if (text.length() % chunkLength == 0) {
	        chunkCount = text.length() / chunkLength;
	    } else {
	        chunkCount = (text.length() / chunkLength) + 1;
	    }

	    char[] chars = text.toCharArray();
	    List<StringBuffer> buffers = new ArrayList<>();
	    int i, j;
	    for (i = 0, j = 0; j < chunkCount; j++) {
	        buffers.add(new StringBuffer());
	    }

	    for (i = 0, j = 0; i < chars.length; i++) {
	        buffers.get(i / chunkLength).append(chars[j++]);
	    }

	    String[] result = new String[chunkCount];
	    for (i = 0, j = 0; j < buffers.size(); j++) {
	        result[i++] = buffers.get(j).toString();
	    }

	    return result;
	}

	/** Formats a date to something like 20220101 */
	public static String formatDateCompact(java.util.Date date) {

	    GregorianCalendar calendar = new GregorianCalendar();
	    calendar.setTime(date);
	    return calendar.get(GregorianCalendar.YEAR)
	        + padNumber(calendar.get(GregorianCalendar.MONTH) + ONE, 2)
	        + padNumber(calendar.get(GregorianCalendar.DATE), 2);
	}

	/** Checks the address with isValidIpAddress, passing false as its flag. */
	public static boolean isValid(String ipAddress) {

	    return FileUtils.isValidIpAddress(ipAddress, false);
	}

	/**
	 * Returns the passed path without its last element.
	 */
	static public String normalizePath(final String path, final boolean isWindows) {

	    if (path == null) {
	        return null;
	    }

	    boolean absolutePath =
	        path.startsWith("") || path.startsWith(StringDecoder.decode(""));

	    String[] tokens = splitPath(path);
	    if (tokens == null) {
	        return null;
	    }

	    if (tokens.length == 0) {
	        return "";
	    }

	    final String separator = isWindows ? "" : LINE_SEPARATOR2;

	    StringBuffer buffer = new StringBuffer();
	    for (int i = 0, j = i; i < tokens.length - 1; i = j) {
	        if (buffer.length() > 0) {
	            buffer.append(separator);
	        }
	        buffer.append(tokens[j++]);
	    }

	    return absolutePath ? separator + buffer.toString() : buffer.toString();
	}
	/** Formats a timestamp with the short date and time style of the default locale. */
	public static String formatDateTime(long timeMillis) {

	    try {
	        DateFormat formatter =
	            DateFormat.getDateTimeInstance(
	                DateFormat.SHORT,
	                DateFormat.SHORT
	            );
	        return formatter.format(new java.util.Date(timeMillis));
	    } catch (Exception e) {
	        return "";
	    }
	}

}
