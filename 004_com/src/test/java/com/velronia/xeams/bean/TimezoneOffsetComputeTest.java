/*
 * Checks that TimezoneOffsetCompute names a zone for an offset given in minutes, after setUp sets
 * a system property before each test.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.util.TGlob;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class TimezoneOffsetComputeTest {
    @Before
    public void setUp() throws Exception {
        System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    @After
    public void tearDown() throws Exception {
    }

    @Test
    public void testGetTimezoneName() {
        TimezoneOffsetCompute toc;
        
        // 600 minutes becomes 36,000,000 ms for the zone lookup; this case is only printed, not
        // asserted.
        toc = new TimezoneOffsetCompute(10.0f * 60);
        System.out.println(toc.getTimezoneName() + StringDecoder.decode("")
                + TGlob.formatDate(System.currentTimeMillis(), toc.getOffset()));
        
        toc = new TimezoneOffsetCompute(-5.0f * 60);
        System.out.println(toc.getTimezoneName());
        // -300 minutes gives -18,000,000 ms; the expected name depends on the preferred zone list,
        // the current zone property and the JVM's time zone data.
        Assert.assertEquals(StringDecoder.decode(""), toc.getTimezoneName());
        
    }

}
