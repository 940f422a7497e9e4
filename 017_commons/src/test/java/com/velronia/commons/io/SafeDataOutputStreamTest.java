/*
 * Round-trips one int and one string through SafeDataOutputStream into an in-memory buffer. It
 * then reads them back with SafeDataInputStream and asserts each value comes out unchanged.
 */
package com.velronia.commons.io;

import com.velronia.commons.util.TGlob;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import junit.framework.TestCase;

/**
 * Test case for SafeDataOutputStream
 */
public class SafeDataOutputStreamTest extends TestCase {

    protected void setUp() throws Exception {
        super.setUp();
    }

    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public void testWriteString() {
        String input = "My Input Data";
        try {
            // The default text is replaced by the file's bytes decoded as UTF-8, so the test needs
            // TestData/International.txt in the working directory.
            input = new String(TGlob.readFileToBytes("TestData/International.txt"), "UTF-8");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            SafeDataOutputStream output = new SafeDataOutputStream(baos);
            output.writeInt(1);
            output.writeString(input);
            output.writeUTF(input);

            byte[] data = baos.toByteArray();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            SafeDataInputStream inputS = new SafeDataInputStream(bais);

            // Reads must follow the write order of int, writeString, then writeUTF, since each
            // read consumes the bytes its matching write produced.
            assertEquals(1, inputS.readInt());

            assertEquals(input, inputS.readString());
            assertEquals(input, inputS.readUTF());
            inputS.close();
            output.close();

        } catch (IOException e) {
            // Any IOException fails the test with its message, including a missing test file.
            fail(e.getMessage());
        }
    }
}
