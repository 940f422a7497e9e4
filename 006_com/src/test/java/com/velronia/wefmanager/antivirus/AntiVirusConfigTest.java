/*
 * Checks the shared AntiVirusConfig singleton for three providers, then writes a probe message
 * into a temporary file and scans it with the executable and daemon providers. Each scan is
 * asserted to report an infection, but only when that provider is enabled and the file exists;
 * otherwise a message is printed instead.
 */
package com.velronia.wefmanager.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.StringCipher.decode;

import com.velronia.commons.util.SocketClient;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.TempFileManager;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AntiVirusConfigTest {

    @After
    public void tearDown() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
    }


    /**
     * Three providers come from the constructor's defaults, one daemon, one remote and one
     * executable, or from a loaded config file that holds three valid providers.
     */
    @Test
    public void testAntiVirusProviders() {
        // One provider of each type is expected.
        assertEquals(3, AntiVirusConfig.getInstance().getProviders().size());

        File testFile = new File(decode(""), decode(""));
        File infectedFile = TempFileManager.getInstance().createDefaultTempFile();
        FileUtils.writeFile(infectedFile, SocketClient.buildProbeMessage());

        Scanner2 scanner = null;
        // A command-line provider is expected even off the checked platform, where the
        // configuration adds a placeholder scanner of that type.
        assertNotNull(scanner = AntiVirusConfig.getInstance().getProviderByType(AntiVirusConfig.TYPE_EXECUTABLE));
        // Command line scanner --------------------------------------------------
        if (scanner.getEnabled()) {
            if (infectedFile.exists()) {
                ScanResult result = null;
                assertTrue((result = scanner.scan(infectedFile)).getInfected());
                System.out.println(decode("") + result.getVirusName());
            }
        } else {
            System.out.println(decode(""));
        }

        // Clam scanner ----------------------------------------------------------
        Scanner2 clamScanner = null;
        assertNotNull(clamScanner = AntiVirusConfig.getInstance().getProviderByType(AntiVirusConfig.TYPE_DAEMON));
        // A disabled daemon is not contacted, so the test passes without a running service.
        if (clamScanner.getEnabled()) {
            if (infectedFile.exists()) {
                ScanResult result = null;
                assertTrue((result = clamScanner.scan(infectedFile)).getInfected());
                System.out.println(decode("") + result.getVirusName());
            }
        } else {
            System.out.println(decode(""));
        }
    }
}
