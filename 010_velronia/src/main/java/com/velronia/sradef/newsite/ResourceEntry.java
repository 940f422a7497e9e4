package com.velronia.sradef.newsite;

public class ResourceEntry extends FlaggedItem {

	private int size;
	private boolean visible;
	private String name;
	private int index;
	private com.velronia.commons.util.meta.Metadata metadata = null;
	private boolean enabled;

	public int getIndex() {

		return this.index;
	}

	/**
	 * @return
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {

		return this.name;
	}

	/**
	 * @return the name
	 */
	public String getName() {

		return this.name;
	}

	public boolean isVisible() {

		return this.visible;
	}

	/**
	 * @return the size
	 */
	public int getSize() {

		return this.size;
	}

	/**
	 * @param index the index to set
	 */
	public void setIndex(int index) {

		this.index = index;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {

		this.enabled = enabled;
	}

	/**
	 * @param visible the visible to set
	 */
	public void setVisible(boolean visible) {

		this.visible = visible;
	}

	/**
	 * @param metadata the metadata to set
	 */
	public void setMetadata(com.velronia.commons.util.meta.Metadata metadata) {

		this.metadata = metadata;
	}

	/**
	 * @param index the index to set; anything that is not a number sets it to 0
	 */
	public void setIndexFromText(final String index) {

		try {
			this.index = Integer.parseInt(index);
		} catch (NumberFormatException e) {
			this.index = 0;
		}
	}

	/**
	 * @return the key
	 */
	@Override
	public String getKey() {

		return this.key;
	}

	/**
	 * @param key the key to set
	 */
	@Override
	public void setKey(final String key) {

		this.key = key;
	}

	/**
	 * @param size the size to set
	 */
	public void setSize(int size) {

		this.size = size;
	}

	/**
	 * @return the metadata
	 */
	public com.velronia.commons.util.meta.Metadata getMetadata() {

		return this.metadata;
	}

	/**
	 * Returns true if enabled, or false if not
	 *
	 * @return
	 */
	public boolean isEnabled() {

		return this.enabled;
	}

	/**
	 * @param string
	 */
	public void setName(String string) {

		this.name = string;
	}
}
