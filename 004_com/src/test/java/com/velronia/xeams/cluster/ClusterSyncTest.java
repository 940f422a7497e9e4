/*
 * Exercises cluster file and message syncing through the ClusterManager singleton against a fully
 * started server. setUp boots the server once, and the tests then read or change shared singleton
 * state such as role and remote host, so one test can affect the next. Role-dependent tests return
 * early, and so pass, when the node is not a slave, while testLoadMessageFile forces the slave
 * role itself. syncFile and verifyFile report their result as an int, and the assertions expect 1
 * on success and 0 on failure.
 */
package com.velronia.xeams.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.TGlob;
import com.velronia.xeams.ServerStarter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

import unnamed.StringDecoder;

public class ClusterSyncTest {

    /**
     * Static because JUnit builds a new instance for each test method; an instance field would
     * reset and restart the server before every test.
     */
    static boolean initialized = false;

    // Sends a series of sync requests; called repeatedly to watch memory usage.
    @Ignore("Have been tested")
    private void runClusterChecks() {

        String userName = StringDecoder.decode("");
        ClusterManager.getInstance().setRemoteHost(StringDecoder.decode(""));
        // Each call must return 1; the first failed assertion ends the run, so the later syncs are
        // skipped.
        int success = ClusterManager.getInstance().syncFile(1, StringDecoder.decode(
                ""), userName, 19, true);
        assertEquals(1, success);
        success = ClusterManager.getInstance().syncFile(1, StringDecoder.decode(
                ""), userName, 1, true);
        assertEquals(1, success);
        success = ClusterManager.getInstance().syncFile(1, StringDecoder.decode(
                ""), userName, 18, true);
        assertEquals(1, success);
        success = ClusterManager.getInstance().syncFile(1, StringDecoder.decode(
                ""), userName, 1, true);
        assertEquals(1, success);
        success = ClusterManager.getInstance().syncFile(1, StringDecoder.decode(
                ""), userName, 16, true);
        assertEquals(1, success);
        success = ClusterManager.getInstance().syncFile(1, StringDecoder.decode(
                ""), userName, 17, true);
        assertEquals(1, success);
    }

    /**
     * Passes without asserting anything, whether or not clustering is enabled; it only needs the
     * isEnabled call to complete after startup.
     */
    @Test
    public void testClusterEnabled() {
        if (!ClusterManager.getInstance().isEnabled())
            return;

    }

    @Before
    public void setUp() throws Exception {
        // Guard so that ServerStarter.main runs once; the two system properties are set before it
        // so they are in place during startup.
        if (ClusterSyncTest.initialized) return;
        String args[] = { StringDecoder.decode("") };
        System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
        System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
        ServerStarter.main(args); // full server startup
        ClusterSyncTest.initialized = true;
    }

    @After
    public void tearDown() throws Exception {

    }

    @Ignore("Have been tested")
    @Test
    public void testRepeatedChecks() {
        // Set above zero to run the checks repeatedly
        int numberOfIterations = 0;

        // With the count at 0 the body never runs; each pass prints memory usage labelled with its
        // 1-based pass number.
        for (int i = 0; i < numberOfIterations; i++) {
            runClusterChecks();
            TGlob.printMemoryUsage(new StringBuilder(StringDecoder.decode("")).append(i + 1).toString());
        }
    }

    @Test
    public void testSlaveFileListing() {

        if (ClusterManager.getInstance().getRole() != ClusterManager.ClusterRole.CR_SLAVE)
            return;
        // The property is emptied for the listing and set back afterwards; the reset is reached
        // only if the assertion and removal complete without throwing.
        System.setProperty(StringDecoder.decode(""), "");
        List<ClusterFile> clusterFiles = ClusterManager.getInstance().listFiles(
                TGlob.calculateDateString());
        // Requires at least one file listed for the current date string before removeFiles is
        // given that same list.
        assertTrue(clusterFiles.size() > 0);
        for (ClusterFile clusterFile : clusterFiles) {
            System.out.println(clusterFile.file);
        }
        ClusterManager.getInstance().removeFiles(clusterFiles);

        System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    @Ignore("Have been tested")
    @Test
    public void testSlaveReplication() {

        if (ClusterManager.getInstance().getRole() != ClusterManager.ClusterRole.CR_SLAVE)
            return;

        String userName = StringDecoder.decode("");
        try {

            ClusterManager.getInstance().setRemoteHost(StringDecoder.decode(""));
            // Explicit request an invalid file, should return 0
            int success = ClusterManager.getInstance().syncFile(1, StringDecoder.decode(
                    ""), userName, 18, true);
            assertEquals(0, success);
            System.out.println(StringDecoder.decode(""));

            // These files do not exist, should return 0
            success = ClusterManager.getInstance().syncFile(1, StringDecoder.decode(
                    ""), userName, 19, true);
            assertEquals(0, success);
            ClusterManager.getInstance().syncFile(1, StringDecoder.decode(
                    ""), userName, 18, true);
            assertEquals(0, success);
            ClusterManager.getInstance().syncFile(1, StringDecoder.decode(
                    ""), userName, 18, true);
            assertEquals(0, success);

            // Pull real files and make sure successful sync
            ClusterManager.getInstance().setRemoteHost(StringDecoder.decode(""));
            success = ClusterManager.getInstance().syncFile(1, StringDecoder.decode(
                    ""), userName, 19, true);
            assertEquals(1, success);
            // Contents are captured after the first successful pull so that the next pull can be
            // checked to leave the same file content.
            String originalFileContents = TGlob.getFileContents(StringDecoder.decode(
                    ""));
            success = ClusterManager.getInstance().syncFile(1, StringDecoder.decode(
                    ""), userName, 1, true);
            assertEquals(1, success);
            assertEquals(originalFileContents, TGlob.getFileContents(StringDecoder.decode(
                    "")));

            //  Sync messages
            SyncResult syncResult = new SyncResult();
            ClusterManager.getInstance().syncMessages(syncResult, StringDecoder.decode(""), StringDecoder.decode(
                    ""), "", false, 1, userName, 0, 1, 50);
            // Completion and success are separate flags, so both are asserted.
            assertTrue(syncResult.isCompleted());
            assertTrue(syncResult.isSucceeded());

            // Register a file name and a message file
            ClusterManager.getInstance().getFileNames().add(StringDecoder.decode(""));
            // get(0) throws IndexOutOfBoundsException if syncMessages gathered no message files,
            // which fails the test here.
            ClusterManager.getInstance().addMessageFile(syncResult.getMessageFiles().get(0));

            // Directory Listing
            List diskEntries = new ArrayList<>();
            // Passed into syncDirectory alongside diskEntries; afterwards only the entry count is
            // printed.
            int[] counters = new int[4];
            String directory = StringDecoder.decode("");
            ClusterManager.getInstance().syncDirectory(StringDecoder.decode(""), 0,
                    StringDecoder.decode(""), TGlob.calculateDateString(), directory, diskEntries, 1, 1,
                    counters, 0L);
            System.out.println(new StringBuilder(StringDecoder.decode("")).append(diskEntries.size()).toString());

            // Sync auto-purge
            ClusterManager.getInstance().purgeMessages(syncResult, new Date(System.currentTimeMillis() - 3 * 24 * 60
                    * 60 * 1000), 4, StringDecoder.decode(""), StringDecoder.decode(
                    ""), 6, userName, 0,
                    1, 10,
                    StringDecoder.decode(""));

            // Printed through SyncCounters.toString, which shows the total, failure and success
            // counts.
            SyncCounters syncCounters = ClusterManager.getInstance().getSyncCounters(null, 1);
            System.out.println(syncCounters);

        } catch (FileNotFoundException e) {
            fail(e.getMessage());
        } catch (IOException e) {
            fail(e.getMessage());
        }

    }

    @Test
    public void testLoadMessageFile() {

        // Sets the role directly instead of returning early, so this test runs on any node and
        // leaves the singleton in the slave role for later tests.
        ClusterManager.getInstance().setRole(ClusterManager.ClusterRole.CR_SLAVE);
        ClusterManager.getInstance().setRemoteHost("");
        assertEquals(ClusterManager.ClusterRole.CR_SLAVE, ClusterManager.getInstance().getRole());

        File f = new File(StringDecoder.decode(""), StringDecoder.decode(
                ""));
        try {

            byte[] bytes = TGlob.readFileToBytes(f);
            // Points a system property at the message file's absolute path before the file is
            // parsed and verified.
            System.setProperty(StringDecoder.decode(""), f.getAbsolutePath());
            MailMessage2 mailMessage2 = new MailMessage2(bytes);
            int success = ClusterManager.getInstance().verifyFile(mailMessage2, StringDecoder.decode(
                    ""));
            // verifyFile must report 1 for the parsed message.
            assertEquals(1, success);
        } catch (IOException e) {
            fail(e.getMessage());
        }
    }
}
