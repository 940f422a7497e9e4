package com.velronia.v.retention;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

/**
 * The retention job's grouping: files named by year and month fall into one batch a month, whose archive is named
 * by the year and the two-digit month. (Packing the batch stops in ZipArchive on a hidden property name.)
 */
public class FileCleanerTest {

	@Test
	public void groupsFilesByMonthAndNamesTheArchive() {
		File[] files = { new File("20230105.log"), new File("20230117.log"), new File("20231102.log") };

		Collection<FileBatch> batches = new FileCleaner().groupFiles(files);

		assertEquals(2, batches.size());
		List<String> names = new ArrayList<String>();
		for (FileBatch batch : batches) {
			names.add(batch.buildFileName(null) + "=" + batch.buildFilter().accept(null, "20230117.log"));
		}
		names.sort(null);
		assertEquals("[202301=true, 202311=false]", names.toString());
	}
}
