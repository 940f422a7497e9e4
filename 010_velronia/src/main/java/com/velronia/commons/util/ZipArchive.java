/*
 * Reads a whole archive in the constructor, so readEntry later only looks up a map. A command-line
 * main reports an entry's length. loadEntries fills entrySizes before entryData, and the streaming
 * pass depends on the first pass whenever an entry's size is unknown.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Reads every file entry of a zip archive into memory, keyed by entry name.
 *
 * The archive is opened twice: first through ZipFile to log each entry and remember its size,
 * then as a stream to read the contents. When the stream reports a size of -1, the size
 * remembered in the first pass is used.
 */
public final class ZipArchive {
    /**
     * Sizes from the central directory, cast to int, including those of directory entries.
     */
    private Hashtable<String,Integer> entrySizes = new Hashtable<>();
    /**
     * Holds the contents of file entries only. Directories never appear here, so readEntry returns
     * null for them, for unknown names and for anything not read before a failure.
     */
    private Hashtable<String,byte[]> entryData = new Hashtable<>();
    private String zipPath;

    /**
     * Hashtable rejects null keys, so a null name throws NullPointerException.
     */
    public byte[] readEntry(String name) {
        return entryData.get( name );
    }

    private void loadEntries() {

        try {
            ZipFile zipfile = new ZipFile( zipPath );

            Enumeration entries = zipfile.entries();
            ZipEntry entry;

            while ( entries.hasMoreElements() ) {
                entry = (ZipEntry) entries.nextElement();
                LoggingFW.log(10000, this, describeEntry( entry ) );
                entrySizes.put(entry.getName(), new Integer((int) entry.getSize()) );
            }
            zipfile.close();

            FileInputStream fis = new FileInputStream(zipPath);
            BufferedInputStream bis = new BufferedInputStream(fis);
            ZipInputStream zis = new ZipInputStream(bis);
            ZipEntry ze = null;
            while ((ze = zis.getNextEntry()) != null) {
                if ( ze.isDirectory() ) {
                    continue;
                }
                LoggingFW.log(10000, this, unnamed.G.L("") + ze.getName() + unnamed.G.L("") + unnamed.G.L("") + ze.getSize() );

                int fileSize = (int) ze.getSize();
                // If the name is missing from entrySizes, intValue on null throws
                // NullPointerException. The catch below prints a message, and entries already read
                // are kept.
                if ( fileSize == -1 ) {
                    fileSize = entrySizes.get( ze.getName() ).intValue();
                }
                byte[] buffer = new byte[fileSize];
                int cummulative = 0;
                // ZipInputStream.read may return fewer bytes than asked, so reading loops until
                // the buffer is full or the stream ends, for example 1000 bytes arriving as 512
                // then 488. An early end leaves the rest of the buffer zeroed and cummulative
                // below fileSize, which the next log line shows.
                while ( (fileSize - cummulative) > 0) {
                    int readThisIteration = zis.read(buffer , cummulative, fileSize - cummulative);
                    if ( readThisIteration == -1) {
                        break;
                    }
                    cummulative += readThisIteration;
                }
                entryData.put( ze.getName(), buffer);
                LoggingFW.log(10000, this, ze.getName() + unnamed.G.L("") + cummulative + unnamed.G.L("") + fileSize + unnamed.G.L("") + ze.getCompressedSize() );
            }
            zis.close();

        } catch ( NullPointerException ex) {
            System.out.println( unnamed.G.L("") );
        } catch ( FileNotFoundException ex) {
            // Errors are printed, not rethrown, so construction can succeed with some or no
            // entries loaded.
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Builds one debug log line: a directory or file marker, a stored or compressed marker, the
     * name and size, and the compressed size for deflated entries only.
     */
    private String describeEntry(ZipEntry e) {
        StringBuffer sb = new StringBuffer();
        if ( e.isDirectory() ) {
            sb.append(unnamed.G.L(""));
        } else {
            sb.append(unnamed.G.L(""));
        }
        if ( e.getMethod() == ZipEntry.STORED ) {
            sb.append(unnamed.G.L(""));
        } else {
            sb.append(unnamed.G.L(""));
        }
        sb.append( e.getName() );
        sb.append( unnamed.G.L("") );
        sb.append( e.getSize() + "" );
        if ( e.getMethod() == ZipEntry.DEFLATED ) {
            sb.append("" + e.getCompressedSize() );
        }
        return sb.toString();
    }

    /**
     * Expects the archive path and an entry name. Any other argument count prints usage and exits
     * with status 1.
     */
    public static void main( String[] args) throws IOException {

        if (args.length != 2) {
            System.err.println(unnamed.G.L(""));
            System.exit(1);
        }
        ZipArchive archive = new ZipArchive( args[0]);
        byte[] data = archive.readEntry( args[1]);
        if ( data == null) {
            System.out.println( unnamed.G.L("") + args[1] + unnamed.G.L(""));
        } else {
            System.out.println( unnamed.G.L("") + args[1] + unnamed.G.L("") + data.length + unnamed.G.L(""));
        }
    }

    /**
     * Loading happens during construction, so every file entry is held in memory once the
     * constructor returns.
     */
    public ZipArchive( String zipFile) {
        super();
        zipPath = zipFile;
        loadEntries();
    }
}
