/*
 * Contract the scanners share: scan one file, report name, type code and enabled flag, and write
 * settings to XML.
 */
package com.velronia.wefmanager.antivirus;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface Scanner2 {

	public ScanResult scan(File f);
	public String getName2();
	public int getScannerType();
	public void writeConfig(Document doc, Element parent, String name);
	public boolean getEnabled();

}
