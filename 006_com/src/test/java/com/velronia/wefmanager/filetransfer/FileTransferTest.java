/*
 * Two JUnit tests: one checks how java.io.File derives parent paths, printing each parent and the
 * IoUtil-normalized form of a path, and one runs real UDP uploads against a local UdpReceiver
 * whose FileCache resolver is UftFileProvider.
 */
package com.velronia.wefmanager.filetransfer;

import com.velronia.commons.app.ArbitraryFile;
import com.velronia.commons.util.IoUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.udpft.FileCache;
import com.velronia.udpft.UdpFileClient;
import com.velronia.udpft.UdpFileTransferHandler;
import com.velronia.udpft.UdpReceiver;
import com.velronia.udpft.UftException;
import com.velronia.wefmanager.client.UploadTask;

import java.io.File;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

import unnamed.StringDecoder;

/**
 * Unit tests for parent folder paths and for the file transfer interface.
 */
public class FileTransferTest {

    @Test
    public void testParentPaths() {

        // Only this first case is asserted to have no parent; the later cases are printed, and
        // calling getPath on them assumes each has a parent.
        File file = new File(StringDecoder.decode(""));
        Assert.assertNull(file.getParentFile());

        file = new File(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode("") + file.getParentFile().getPath());

        file = new File(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode("") + file.getParentFile().getPath());

        file = new File(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode("") + file.getParentFile().getPath());

        System.out.println(IoUtil.normalizePath(StringDecoder.decode("")));

    }

    @Test
    public void testFileDownload() {

        System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));

        // Create file to be transferred
        final File fileToBeTransferred;

        fileToBeTransferred = new File(StringDecoder.decode(""), StringDecoder.decode(""));
        // The test file is created only when absent, so a file left by an earlier run is reused as
        // it is.
        if (fileToBeTransferred.exists() == false) {
            try {
                ArbitraryFile.createFile(fileToBeTransferred.getAbsolutePath(), 30.0, false);
            } catch (IOException e) {
                Assert.fail(StringDecoder.decode(""));
            }
        }

        // Fire up the server
        FileCache.getInstance().setResolver(new UftFileProvider());

        // The receiver listens on the same configured port, default 21000, that the client below
        // connects to.
        UdpReceiver receiver = new UdpReceiver(AppConfig.getInstance().getIntValue("", 21000), new UdpFileTransferHandler());
        try {
            receiver.start(true);

            // Now do the test
            File outputFile;

            outputFile = new File(StringDecoder.decode(""));
            // Output from a previous run is deleted first, so the exists assertion after the first
            // upload shows that this run wrote the file.
            if (outputFile.exists()) {
                outputFile.delete();
            }

            // Try uploading now. First call should succeed, second call should fail
            UdpFileClient client = new UdpFileClient("", AppConfig.getInstance().getIntValue("", 21000));
            client.uploadFile(new UploadTask(true, null, null, null), fileToBeTransferred, StringDecoder.decode(""), "", StringDecoder.decode(""));
            Assert.assertTrue(outputFile.exists());

            // This second upload has to throw UftException, which the catch treats as success; if
            // it returns, Assert.fail raises an AssertionError that no catch here handles.
            client.uploadFile(new UploadTask(true, null, null, null), fileToBeTransferred, StringDecoder.decode(""), StringDecoder.decode(""),
                    StringDecoder.decode(""));

            // This statement should never execute!
            Assert.fail(StringDecoder.decode(""));

        } catch (IOException ex) {
            // An IOException is only printed, so a failed receiver start or upload does not fail
            // the test.
            ex.printStackTrace();
        } catch (UftException ex) {
            // Ignored. Expected exception
        } finally {
            // stop runs in finally, so the receiver is shut down on every outcome, including a
            // failed assertion.
            receiver.stop();
        }
    }
}
