package com.velronia.sradef.util;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.PropertyReplacer;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.db.SiteIterator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * <p>
 * {@link SiteDataCopier} is an utility class that provides methods to copy over
 * the template files and other data for a site.
 */
public class SiteDataCopier {

	/**
	 * Copies a file from src to dest if dest doesn't exist or if dest exists
	 * and overwrite flag is true
	 *
	 * @param src
	 *            File that exists and needs to be copied
	 * @param dest
	 *            File to copy src to; must not be null
	 * @param overwrite
	 * @throws java.io.IOException
	 */
	protected void copyIfNeeded(final File src, final File dest, final boolean overwrite) throws IOException {

		if (dest.exists() && overwrite) {
			FileUtils.copyFile(src, dest);
		} else if (!dest.exists()) {
			FileUtils.copyFile(src, dest);
		}

	}

	public void copyAllSites(final SiteIterator si) throws IOException {

		final int size = si.getSize();

		for (int i = 0; i < size; i++) {
			final ExSITE exSITE = si.getCurrent();
			copySite(exSITE);
			LoggingFW.log(10000, this, StringDecoder.d("") + exSITE.getDIRNAME());
			si.moveNext();
		}
	}

	/**
	 * Copies the necessary files for the given site.
	 */
	public void copySite(final ExSITE exSITE) throws IOException {
		copySiteFiles(exSITE.getDIRNAME());
	}

	/**
	 * Copies the files listed in the file data list into the site directory and
	 * applies the site's properties to the files marked for overwriting.
	 *
	 * @throws java.io.IOException
	 */
	protected void copySiteFiles(final String id) throws IOException {
		String src = "";
		String dst = id;
		if (!dst.endsWith("")) {
			dst = dst + "";
		}
		dst = StringDecoder.d("") + dst;
		final File dstFile = new File(dst);
		if (!dstFile.exists()) {
			dstFile.mkdirs();
		}
		final ArrayList list = new ArrayList(20);

		FileUtils.readLines(list, new File(StringDecoder.d("")));
		// Each entry holds the source path, the destination path and the
		// overwrite flag

		Properties p = null;
		final File propFile = new File(dst, StringDecoder.d(""));
		if (propFile.exists()) {
			p = FileUtils.loadProperties(propFile);
		}

		final int size = list.size();
		for (int i = 0; i < size; i++) {
			final String data = (String) list.get(i);
			final Tokenizer t = new Tokenizer(data, "");
			if (t.countTokens() == 3) {
				final File dstCopy = new File(dst + t.getToken(1));
				final File srcCopy = new File(src + t.getToken(0));
				copyIfNeeded(srcCopy, dstCopy, Boolean.parseBoolean(t.getToken(2)));
				if (p != null && Boolean.parseBoolean(t.getToken(2))) {
					final PropertyReplacer r = new PropertyReplacer();
					try {
						r.substituteInHtmlAttributes(dstCopy, p);
					} catch (final IOException ex) {
						LoggingFW.log(40000, this, StringDecoder.d("") + dstCopy.getAbsolutePath() + StringDecoder.d("") + ex.getMessage());
					}
				}
			}

		}
	}

}
