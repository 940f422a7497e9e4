/*
 * Plain public holder of two flags and a label, with no behavior.
 */
package com.velronia.syncrify.client;

public class FileEntry2 {
	public boolean active;
	public boolean hidden;
	public String label;

}
