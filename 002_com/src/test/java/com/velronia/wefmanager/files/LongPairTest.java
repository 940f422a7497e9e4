package com.velronia.wefmanager.files;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class LongPairTest {

    @After
    public void tearDown() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
    }

    @Test
    public void testParsing(){
        LongPair sample1rec = new LongPair(StringDecoder.decode(""));
        Assert.assertEquals(123L, sample1rec.first);
        Assert.assertEquals(456L, sample1rec.second);

        LongPair sample2rec = new LongPair(StringDecoder.decode(""));
        Assert.assertEquals(123456L, sample2rec.first);
        Assert.assertEquals(0L, sample2rec.second);
        
        LongPair sample3rec = new LongPair("");
        Assert.assertEquals(0L, sample3rec.first);
        Assert.assertEquals(0L, sample3rec.second);
    }
    
}
