/*
 * JUnit tests for two pieces of helper logic. One parses two input strings with
 * VelroniaWebDav.parseValues and checks selected keys in the resulting Hashtable. The other reads
 * a file and checks that HashUtil produces the same MD5 text as Tomcat's digest classes for the
 * same content.
 */
package com.velronia.sradef.webdav;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.HashUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.apache.tomcat.util.security.ConcurrentMessageDigest;
import org.apache.tomcat.util.security.MD5Encoder;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class VelroniaWebDavTest {
    
    @Before
    public void setUp() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
    }

    @Test
    public void testParseValues() {
        String data;
        data = StringDecoder.decode("");
        Hashtable<String, String> h;
        // A new VelroniaWebDav is created for each parse, so the second case cannot see any state
        // left by the first.
        h = (new VelroniaWebDav()).parseValues(data);
        Assert.assertEquals(h.get(StringDecoder.decode("")), StringDecoder.decode(""));
        Assert.assertEquals(h.get(StringDecoder.decode("")), StringDecoder.decode(""));
        
        
        data = StringDecoder.decode("");
        h = (new VelroniaWebDav()).parseValues(data);
        Assert.assertEquals(h.get(StringDecoder.decode("")), StringDecoder.decode(""));
        Assert.assertEquals(h.get(StringDecoder.decode("")), StringDecoder.decode(""));
        Assert.assertEquals(h.get(StringDecoder.decode("")), StringDecoder.decode(""));
    }

    /**
     * Checks that the MD5 digest computed with Tomcat's internal classes matches
     * the one produced by HashUtil for the same file content, read as ISO-8859-1.
     */
    @Test
    public void testFileDigest() {
        // s is set beforehand because Assert.fail in the catch blocks is an ordinary method call
        // to the compiler, and Java requires s to be definitely assigned before it is used below.
        String s = StringDecoder.decode("");
        try {
            File file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
            s = FileUtils.readFile(file);
        } catch (FileNotFoundException e) {
            Assert.fail(e.getMessage());
        } catch (IOException e) {
            Assert.fail(e.getMessage());
        }
        
        // Both digests start from the same string encoded as ISO-8859-1, which turns each
        // character below 256 into exactly one byte; the assertion therefore checks that HashUtil
        // hashes those bytes and formats the result exactly as MD5Encoder does.
        String expect = MD5Encoder.encode(
            ConcurrentMessageDigest.digestMD5(
                (s.getBytes(StandardCharsets.ISO_8859_1))));

        String expect2 = HashUtil.hashText(s, StandardCharsets.ISO_8859_1);
        Assert.assertEquals(expect2, expect);
    }
}
