/*
 * Exercises NameValuesService on in-memory data for merging, and on TestData/WhiteList.csv,
 * relative to the working directory, for loading, saving and backup recovery.
 */
package com.velronia.commons.service;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.fileio.FileIOFactory;

import java.io.File;
import java.util.List;

import junit.framework.TestCase;

public class NameValuesServiceTest extends TestCase {

    /*
     * @see TestCase#setUp()
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    /*
     * @see TestCase#tearDown()
     */
    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public void testMerge() {
        // The shared pair "one","a" checks that duplicates collapse: after merging, "one" holds a,
        // b and c.
        String data1 = "\"one\",\"a\"\r\n" + "\"one\",\"b\"\r\n";
        String data2 = "\"one\",\"a\"\r\n" + "\"one\",\"c\"\r\n" + "\"two\",\"a\"\r\n" + "\"two\",\"b\"\r\n";

        try {
            // A null validator means every pair is kept.
            NameValuesService first = new NameValuesService(data1, null, false, false);
            NameValuesService second = new NameValuesService(data2, null, false, false);
            assertEquals(1, first.getNamesCount());
            assertEquals(2, second.getNamesCount());
            assertEquals(2, first.getValues("one").size());
            assertEquals(0, first.getValues("two").size());
            first.mergeFrom(second);
            assertEquals(2, first.getNamesCount());
            assertEquals(3, first.getValues("one").size());
            assertEquals(2, first.getValues("two").size());
        } catch (Throwable t) {
            fail(t.getMessage());
        }
    }

    public void testGetNamesCount() {
        File dataFile = new File("TestData", "WhiteList.csv");
        try {
            TGlob.printMemoryUsage("Before loading");
            NameValuesService service = new NameValuesService(dataFile);
            int names = service.getNamesCount();
            // Needs a data file with at least one name.
            assertTrue(names > 0);
            System.out.println("Total Names: " + names);
            TGlob.printMemoryUsage("After loading");
            List<String> buddies = service.getValuesForOneName("sample.user@mail.example");
            for (String oneBuddy : buddies) {
                System.out.println(oneBuddy);
            }

            // Test save
            service.save();
            System.out.println("Saved");

            // Test partial save
            System.setProperty("debug.max.users.to.save.for.NVS", "20");
            service.save();

            // Reloading restores the larger backup, so the count matches the full load.
            service = new NameValuesService(dataFile);
            assertEquals(names, service.getNamesCount());

            // Check getBackupFile
            File backupFile = service.getBackupFile(dataFile);
            // Moving the data file to the backup name leaves only the backup, which the
            // constructor renames back.
            FileIOFactory.createFileIO().renameFile(dataFile, backupFile);
            service = new NameValuesService(dataFile);
            assertEquals(names, service.getNamesCount());
        } catch (InvalidInputException e) {
            fail(e.getMessage());
        }
    }
}
