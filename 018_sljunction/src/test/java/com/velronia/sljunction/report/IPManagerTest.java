/*
 * Writes five PIX log lines, two Built and three Teardown, to a temporary file and loads them
 * through the IPManager singleton. Each Teardown's bytes are expected to count toward the inside
 * address of the Built connection with the same number. They count as outbound or inbound
 * according to that Built line. The WAN address is expected to come from the Built line's second
 * parenthesised address.
 */
package com.velronia.sljunction.report;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * A log of PIX Built/Teardown lines, loaded through IPManager and PixParser, gives the byte
 * totals per LAN address.
 */
public class IPManagerTest {

    @Test
    public void builtAndTeardownLinesAddUpPerLanAddress() throws Exception {
        File log = File.createTempFile("pix", ".log");
        log.deleteOnExit();
        Files.write(log.toPath(), Arrays.asList(
            "<166>%PIX-6-302013: Built outbound TCP connection 9001 for outside:203.0.113.10/80 (203.0.113.10/80) to inside:192.168.1.112/1785 (203.0.113.20/49328)",
            "<166>%PIX-6-302013: Built inbound TCP connection 9002 for outside:198.51.100.7/40000 (198.51.100.7/40000) to inside:192.168.1.50/25 (203.0.113.21/25)",
            "<166>%PIX-6-302014: Teardown TCP connection 9001 for outside:203.0.113.10/80 to inside:192.168.1.112/1785 duration 0:10:13 bytes 6518 FIN Timeout",
            "<166>%PIX-6-302014: Teardown TCP connection 9002 for outside:198.51.100.7/40000 to inside:192.168.1.50/25 duration 0:00:05 bytes 20000 TCP FINs",
            "<166>%PIX-6-302014: Teardown TCP connection 9003 for outside:203.0.113.10/80 to inside:192.168.1.112/1790 duration 0:00:01 bytes 999 TCP FINs"));

        // getInstance returns one shared manager, so totals loaded here stay in it for any later
        // test in the same JVM.
        IPManager manager = IPManager.getInstance();
        // 5 is one count per line read.
        assertEquals(5, manager.loadFromFile(log));

        IPSummaryHolder lan112 = manager.getIPSummaryHolder("192.168.1.112");
        assertEquals(6518, lan112.getOutboundBytes());   // the teardown without a Built adds nothing
        assertEquals(0, lan112.getInboundBytes());
        assertEquals("203.0.113.20", lan112.getWanIP());
        // Connection 9002 was built inbound, so its 20000 bytes count as inbound for 192.168.1.50.
        assertEquals(20000, manager.getIPSummaryHolder("192.168.1.50").getInboundBytes());
    }
}
