/*
 * Checks CommandLineProvider in two ways. First it runs /bin/echo as a scanner, whose output is
 * matched against a result pattern. Then it writes the provider's settings into a DOM element and
 * builds a new provider from that text. The scan shows that the single-file placeholder is
 * replaced by the file's absolute path. The round trip shows that path, vendor, pattern and
 * arguments survive and that the rebuilt provider is enabled.
 */
package com.velronia.wefmanager.antivirus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.velronia.xml.XmlConfigBase;

public class CommandLineProviderTest {

	@Test
	public void scanReportsWhatTheScannerPrints() throws Exception {
		File f = File.createTempFile("scan", ".txt");
		f.deleteOnExit();
		// echo prints "FOUND <absolute path>". The regex group "(FOUND \S+)" matches it, so the
		// file counts as infected and the match is the result text.
		CommandLineProvider p = new CommandLineProvider("echo", "/bin/echo",
				new String[] {"FOUND", CommandLineProvider.SINGLE_FILE_PLACEHOLDER}, "(FOUND \\S+)");
		ScanResult r = p.scan(f);
		assertTrue(r.isInfected());
		assertEquals("FOUND " + f.getAbsolutePath(), r.getResult());

		p.setResultRegex("(VIRUS \\S+)");
		// The same output has no "VIRUS" word, so the new pattern finds nothing and the scan is
		// clean.
		assertFalse(p.scan(f).isInfected());
	}

	@Test
	public void settingsWrittenToTheConfigAreReadBack() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element provider = doc.createElement("Provider");
		doc.appendChild(provider);
		new CommandLineProvider("vendor", "/usr/bin/scan", new String[] {"-a", "$SINGLE_FILE"}, "x(.*)")
				.writeConfig(doc, provider, "Payload");

		// The settings are read back as the text of the Payload child that writeConfig added under
		// the Provider element.
		String payload = new XmlConfigBase().getNodeText(provider, "Payload", true);
		CommandLineProvider back = new CommandLineProvider(payload, "cmd", true);
		assertEquals("/usr/bin/scan", back.getScannerPath());
		assertEquals("vendor", back.getVendorName());
		assertEquals("x(.*)", back.getResultRegex());
		assertArrayEquals(new String[] {"-a", "$SINGLE_FILE"}, back.getArguments());
		assertTrue(back.isEnabled());
	}
}
