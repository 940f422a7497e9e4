/*
 * JUnit 3 test that a FileValidator reports itself available and accepts one file without
 * throwing. A VelroniaException from validate fails the test with its message. setUp and tearDown
 * only call the base class.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class FileValidatorTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testValidation() {
		FileValidator validator = new FileValidator();
		
		// Availability is asserted first, so validate is reached only when the validator says it
		// can run.
		assertTrue(validator.isAvailable());
		
		File file = new File(StringDecoder.d(""));
		try {
			validator.validate(file, false);
		}
		catch (VelroniaException e) {
			fail(e.getMessage());
		}
	}
}
