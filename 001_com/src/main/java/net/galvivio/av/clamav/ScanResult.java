/*
 * Holds the virus name a scan reported, or null if none.
 */
package net.galvivio.av.clamav;

public class ScanResult {

	private String virusName;

	public String getVirusName() {
		
		return virusName;
	}

	public void setVirusName(String virusName) {
		
		this.virusName = virusName;
	}
}
