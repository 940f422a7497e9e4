/*
 * Holds one entry's permissions on a shared folder identified by key. The permissions are packed
 * into an int with BitMath: visible 1, writable 2, enabled 4, shared 8, locked 16, readable 32,
 * favorite 64. The selected state is kept outside the bits. The display name is looked up in
 * LicenseCatalog on every call, so it follows changes to the folder.
 */
package com.velronia.wefmanager.files;

import com.velronia.util.BitMath;

public class FileLink {

	private String key;

	/** What is the label for this file? */
	private String label;

	private boolean selected;

	/**
	 * Each boolean setter changes only its own bit and leaves the others as they are.
	 */
	private int flags;

	public boolean isShared() {

		return BitMath.containsInt(flags, 8);
	}

	public void setKey( String key) {
		this.key = key;
	}

	public void setWritable(boolean writable) {

		if (writable) {
			flags = BitMath.orInt(flags, 2);
		} else {
			flags = BitMath.andNotInt(flags, 2);
		}
	}

	public boolean isWritable() {

		return BitMath.containsInt(flags, 2);
	}

	public boolean isReadable() {

		return BitMath.containsInt(flags, 32);
	}

	public boolean isVisible() {

		return BitMath.containsInt(flags, 1);
	}

	public void setEnabled(boolean enabled) {

		if (enabled) {
			flags = BitMath.orInt(flags, 4);
		} else {
			flags = BitMath.andNotInt(flags, 4);
		}
	}

	public void setVisible(boolean visible) {

		if (visible) {
			flags = BitMath.orInt(flags, 1);
		} else {
			flags = BitMath.andNotInt(flags, 1);
		}
	}

	public boolean isFavorite() {

		return BitMath.containsInt(flags, 64);
	}

	public void setShared(boolean shared) {

		if (shared) {
			flags = BitMath.orInt(flags, 8);
		} else {
			flags = BitMath.andNotInt(flags, 8);
		}
	}

	public void setFavorite(boolean favorite) {

		if (favorite) {
			flags = BitMath.orInt(flags, 64);
		} else {
			flags = BitMath.andNotInt(flags, 64);
		}
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getKey() {

		return key;
	}

	/**
	 * A writable link also gets all the other permission bits.
	 */
	public void grantAll() {

		if (isWritable()) {
			flags = flags | 0x10;
			flags = flags | 4;
			flags = flags | 0x20;
			flags = flags | 8;
			flags = flags | 0x40;
		}

	}

	public void setReadable(boolean readable) {

		if (readable) {
			flags = BitMath.orInt(flags, 32);
		} else {
			flags = BitMath.andNotInt(flags, 32);
		}
	}

	/**
	 * Get the label of this link.
	 */
	public String getLabel() {

		return label;
	}

	/**
	 * Replaces every bit at once; for example, 3 makes the link visible and writable and clears
	 * everything else.
	 */
	public void setFlags(int flags) {

		this.flags = flags;
	}

	public void setLabel(String label) {

		this.label = label;
	}

	public void setLocked(boolean locked) {

		if (locked) {
			this.flags = BitMath.orInt(flags, 16);
		} else {
			this.flags = BitMath.andNotInt(flags, 16);
		}
	}

	public boolean isLocked() {

		return BitMath.containsInt(flags, 16);
	}

	/**
	 * Get the display label value for the link. If the linked entry does not
	 * exist, returns an empty string.
	 */
    public String getDisplayName() {

		// Passes null as the second argument to the lookup; a missing folder yields "".
		FileInfo fi = LicenseCatalog.getInstance().resolveSharedFolder(this.key,null);

		if (fi != null) {
			return fi.getName();
		} else {
			return "";
		}
	}

    public boolean isEnabled() {

		return BitMath.containsInt(flags, 4);
	}

    public boolean isSelected() {

		return this.selected;
	}

	public int getFlags() {

		return this.flags;
	}

}
