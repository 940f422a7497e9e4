/*
 * Reads a sample message from a test directory and builds an approval message for it. The
 * ApprovalDataBean has a fixed id and a null sender. The result is written back to the same
 * directory. Only FileNotFoundException or IOException fails the test; the output bytes are not
 * checked.
 */
package com.velronia.xeams.transformers;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.bean.ApprovalDataBean;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class ApprovalTransformTest {

    @After
    public void tearDown() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
    }

    @Test
    public void testTransform() {
    	File dir = new File (StringDecoder.decode(""));
    	try {
			byte[] text = TGlob.readFileToBytes(new File (dir, StringDecoder.decode("")));	
			ApprovalTransformer trans = new ApprovalTransformer();
			ApprovalDataBean bean = new ApprovalDataBean();
			bean.forwardTo = "";
			bean.id = 1234567890789L;
			bean.originalRecipient = "";
			bean.sender = null;
			bean.subject = "";
			bean.subjectIsRegex = false;
			
			byte[] bts = trans.buildApprovalMessage (text, null, bean);
			TGlob.saveBytesToFile(new File(dir, StringDecoder.decode("")), bts);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Assert.fail (e.getMessage());
		}
    	
        
    }

}
