package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import unnamed.StringDecoder;

public final class ZipArchive {


	// Pair of <String namePath, byte[] content>
	private Hashtable<String, byte[]> entries = new Hashtable<String, byte[]>();

	// Pair of <String name, Integer size>
	private Hashtable<String, Integer> sizes = new Hashtable<String, Integer>();
	private String zipPath;



	public byte[] getEntryBytes(String whichFile) {
		return entries.get(whichFile);
	}

	/**
	 * Helper method that describes a zip entry for logging.
	 * 
	 * @param e
	 *            The ZipEntry for which the attributes are passed to
	 *            <code>LoggingFW.log()</code>
	 * @return String The line that would be logged
	 */
	private String describeEntry(ZipEntry e) {
		StringBuffer tmpBuff = new StringBuffer( );

		if ( e.isDirectory( ) )
			tmpBuff.append( StringDecoder.decode( "" ) ); //$NON-NLS-1$
		else
			tmpBuff.append( StringDecoder.decode( "" ) ); //$NON-NLS-1$

		if ( e.getMethod( ) == ZipEntry.STORED )
			tmpBuff.append( StringDecoder.decode( "" ) ); //$NON-NLS-1$
		else
			tmpBuff.append( StringDecoder.decode( "" ) ); //$NON-NLS-1$

		tmpBuff.append( e.getName( ) );
		tmpBuff.append( "\t" ); //$NON-NLS-1$
		tmpBuff.append( "" + e.getSize( ) ); //$NON-NLS-1$
		if ( e.getMethod( ) == ZipEntry.DEFLATED ) {
			tmpBuff.append( "" //$NON-NLS-1$
					+ e.getCompressedSize( ) );
		}
		return tmpBuff.toString( );
	}//describeEntry()






	/**
	 * Constructor
	 */
	public ZipArchive(String zipPath) {
		this.zipPath = zipPath;
		loadArchive();
	}


	/**
	 * Helper method called by the constructor to load all the data in the
	 * <code>entries</code> collection object.
	 * 
	 */
	private void loadArchive() {
		// Log all the items in the archive

		try {

			ZipFile zipFile = new ZipFile(zipPath);
			for (Enumeration<?> zes = zipFile.entries( ); zes
					.hasMoreElements( ); ) {
				final ZipEntry ze = (ZipEntry) zes.nextElement( );
				LoggingFW.log( 10000, this,
						describeEntry( ze ) );
				sizes.put( ze.getName( ), new Integer( (int) ze.getSize( ) ) );
			}
			zipFile.close( );

			// Read the content of each item in the archive

			FileInputStream fis = new FileInputStream(zipPath);
			BufferedInputStream big = new BufferedInputStream(fis);
			ZipInputStream in = new ZipInputStream(big);

			ZipEntry ze = null;
			while ((ze = in.getNextEntry()) != null) {
				if (ze.isDirectory()) {
					// Directories have no content to read
				} else {
					LoggingFW.log(10000, this, StringDecoder.decode("")
							+ ze.getName() + ""
							+ StringDecoder.decode("") + ze.getSize()); //$NON-NLS-1$ //$NON-NLS-2$
					int size = (int) ze.getSize();
					// -1 means unknown size.
					if (size == -1) {
						size = ((Integer) sizes.get(ze.getName())).intValue();
					}

					ByteArrayOutputStream content = new ByteArrayOutputStream();
					byte[] buf = new byte[8192];
					int rb = 0;
					int chunk = 0;
					while (size < 0 || ((int) size - rb) > 0) {
						int want = size < 0 ? buf.length : Math.min(buf.length, (int) size - rb);
						chunk = in.read(buf, 0, want);

						if (chunk == -1) {
							break;
						}
						content.write(buf, 0, chunk);
						rb += chunk;
					}
					byte[] b = content.toByteArray();
					entries.put(ze.getName(), b);

					LoggingFW.log(10000, this,
							ze.getName() + StringDecoder.decode("") + rb + StringDecoder.decode("") + size //$NON-NLS-1$
									+ StringDecoder.decode("") + ze.getCompressedSize()); //$NON-NLS-1$
				} // else
			} // while

			in.close();

		} catch (NullPointerException ne) {
			System.out.println(StringDecoder.decode(""));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}// loadArchive

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println(StringDecoder.decode(""));
			System.exit(1);
		}

		ZipArchive zipArchive = new ZipArchive(args[0]);

		byte[] b = zipArchive.getEntryBytes(args[1]);
		if (b == null) {
			System.out.println(StringDecoder.decode("") + args[1]+ ""); //$NON-NLS-1$
			return;
		}
		System.out.println(StringDecoder.decode("") + args[1]+ StringDecoder.decode("") + b.length+ StringDecoder.decode("")); //$NON-NLS-1$
	} // main

}//class ZipArchive
