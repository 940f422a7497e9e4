/*
 * Contract every scanner meets: a type code, scanning one file, writing its XML config, a name and
 * an enabled flag.
 */
package com.velronia.wefmanager.antivirus;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface Scanner {

	public int getType();
	public ScanResult scan( File file);
	void writeConfig(Document doc, Element containerElement, String elementName);
	public String getName() ;
	public boolean isEnabled() ;
}
