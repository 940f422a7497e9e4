/*
 * Runs MessageModifier over four sample .eml files, with the test class itself acting as the
 * MessageModifierWorker that swaps searchFor for replaceWith in either body. Each run writes the
 * modified bytes to a sibling .out file, asserts that the new value appears, then deletes that
 * file.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

public class MessageModifierTest extends TestCase implements MessageModifierWorker {

	String searchFor = "OldValueString";
	String replaceWith = "ABrandNewValue";

	public void testModifyByteArrayMessageModifierWorker() {

		performTestOnOneFile(new File("TestData", "MultipartAlternativeWithInlineAttachment.eml"));

		performTestOnOneFile(new File("TestData", "MultipartAlternative.eml"));

		performTestOnOneFile(new File("TestData", "SimpleHTML.eml"));
		
		performTestOnOneFile(new File("TestData", "SimpleText.eml"));

	}

	private void performTestOnOneFile(File inputFile) {

		File outputFile = new File(inputFile.getAbsolutePath() + ".out");
		if (outputFile.exists()) {
			outputFile.delete();
		}

		MessageModifier modifier = new MessageModifier();
		try {
			byte[] rawMessage = TGlob.readFileToBytes(inputFile);
			// The test passes itself as the worker; the third argument is left null.
			byte[] modifiedMessage = modifier.modify(rawMessage, this, null);
			assertNotNull(modifiedMessage);
			// Decoded with the platform default charset, which is enough for the plain ASCII
			// marker strings checked below.
			String modifiedString = new String(modifiedMessage);
			TGlob.saveBytesToFile(outputFile, modifiedMessage);
			assertTrue(modifiedString.indexOf(replaceWith) >= 0);
			outputFile.delete();
		} catch (IOException e) {
			// An IOException is only printed, so an unreadable input file does not fail the test.
			e.printStackTrace();
		}		
	}

	public String modifyHtmlBody(String original) {
		return modifyValue(original);
	}

	private String modifyValue(String original) {
		if (original.indexOf(searchFor) >= 0) {
			return original.replaceAll(searchFor, replaceWith);
		}

		// Returning null signals that this body holds no searchFor text; replaceAll treats
		// searchFor as a regex, which does no harm for these plain letters.
		return null;
	}

	public String modifyPlainTextBody(String original) {
		return modifyValue(original);
	}

}
