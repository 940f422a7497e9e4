/*
 * Loads every entry of a zip archive into memory when constructed and then serves each file's
 * bytes by entry name. loadEntries makes two passes. It first reads the archive's directory with
 * ZipFile to record each entry's size. It then streams the file with ZipInputStream and fills one
 * byte array per non-directory entry, using the recorded size whenever the stream reports none.
 */
package com.velronia.util;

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

import unnamed.StringDecoder;

public final class ZipResourceLoader
{
    /**
     * Maps entry name to its bytes. Directories never get a slot, so asking for one returns null.
     */
    private Hashtable<String, byte[]> entryData;
    /**
     * Sizes from the first pass, kept for streamed entries whose size is unknown.
     */
    private Hashtable<String, Integer> entrySizes;
    private String zipPath;

    /**
     * Builds a one-line log description: a directory or file marker, a stored or compressed
     * marker, the name, the size, and the compressed size only for deflated entries.
     */
    private String describeEntry(ZipEntry aEntry){
    	StringBuffer sb = new StringBuffer(); 
        if(aEntry.isDirectory()) {
        	sb.append(StringDecoder.decode(""));
        } else sb.append(StringDecoder.decode(""));
        if(aEntry.getMethod() == ZipEntry.STORED) {
            sb.append(StringDecoder.decode(""));
        } else sb.append(StringDecoder.decode(""));
        
        sb.append(aEntry.getName());
        sb.append(StringDecoder.decode(""));
        sb.append("" + aEntry.getSize());
        if(aEntry.getMethod() == ZipEntry.DEFLATED) {
        	sb.append(new StringBuilder("").append(aEntry.getCompressedSize()).toString());
        }
        
        return sb.toString(); 
    }

    public ZipResourceLoader(String aZipPath) {
        entryData = new Hashtable<String, byte[]>();
        entrySizes = new Hashtable<String, Integer>();
        zipPath = aZipPath;
        loadEntries();
    }

    /**
     * Takes a zip path and an entry name, loads the whole archive and prints whether the entry was
     * found and, if so, its length.
     */
    public static void main(String[] args) throws IOException {
        if(args.length != 2) {
        	System.err.println(StringDecoder.decode(""));
        	System.exit(1);
        }

        ZipResourceLoader zr = new ZipResourceLoader(args[0]);
        byte[] b = zr.getEntryData(args[1]);

        if (b == null ) {
        	System.out.println(new StringBuilder(StringDecoder.decode("")).append(args[1]).append(StringDecoder.decode("")).toString());
        } else {
        	System.out.println(new StringBuilder(StringDecoder.decode("")).append(args[1]).append(StringDecoder.decode("")).append(b.length).append(StringDecoder.decode("")).toString());
        }
    }

    @SuppressWarnings("boxing")
	private void loadEntries() {
        try {
            ZipFile z = new ZipFile(zipPath);
            Enumeration<?> entries = z.entries();

            ZipEntry e;
            while(entries.hasMoreElements()){
                e = (ZipEntry) entries.nextElement();
                LoggingFW.log(10000, this, describeEntry(e));
                entrySizes.put(e.getName(), new Integer((int)e.getSize()));
            }

            z.close();

            FileInputStream fis = new FileInputStream(zipPath);
            BufferedInputStream bis = new BufferedInputStream(fis);
            ZipInputStream zis = new ZipInputStream(bis);
            while((e = zis.getNextEntry()) != null) {
                if(e.isDirectory()) continue;

                LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(e.getName()).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(e.getSize()).toString());

                int size = (int)e.getSize();
                // A streamed entry can report -1 when its size is not in the local header. An
                // entry listed at 5000 bytes in the first pass then gets a 5000-byte array here.
                if(size == -1) {
                    size = entrySizes.get(e.getName()).intValue();
                }

                byte[] b = new byte[size];

                int rb = 0;
                int chunk = 0;
                // read may return fewer bytes than asked, so this loops. For 5000 bytes, reads of
                // 2048, 2048 and 904 leave rb at 5000. If the entry ends early, read gives -1 and
                // the rest of the array stays zero.
                while(size - rb > 0){
                    chunk = zis.read(b, rb, size-rb);
                    if(chunk == -1) break;
                    rb += chunk;
                }

                entryData.put(e.getName(),b);
                LoggingFW.log(10000, this, new StringBuilder(String.valueOf(e.getName())).append(StringDecoder.decode("")).append(rb).append(StringDecoder.decode("")).append(size).append(StringDecoder.decode("")).append(e.getCompressedSize()).toString());
            }

            zis.close();
        }catch(NullPointerException e){
        	System.out.println(StringDecoder.decode(""));
        } catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    /**
     * Returns null for any name that was not loaded.
     */
    public byte[] getEntryData(String anEntry)
    {
        return (byte[]) entryData.get(anEntry);
    }
}
