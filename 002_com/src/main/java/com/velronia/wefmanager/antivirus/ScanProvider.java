/*
 * Defines what each scanner must offer so AntivirusManager can scan with it, filter by enabled
 * state, persist it and find it by type code.
 */
package com.velronia.wefmanager.antivirus;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface ScanProvider {
	boolean isEnabled();
	ScanResult scan(File file);
	void writeConfig(Document document, Element element, String name);
	String getDisplayName();
	int getType();
}
