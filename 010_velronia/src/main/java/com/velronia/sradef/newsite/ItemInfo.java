package com.velronia.sradef.newsite;

public class ItemInfo {

	private boolean active;
	private String name;
	private String description;
	private String category;
	private String owner;

	/**
	 * @return the name
	 */
	public String getName() {

		return this.name;
	}

	/**
	 * @param owner the owner to set
	 */
	public void setOwner(String owner) {

		this.owner = owner;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {

		this.description = description;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {

		this.name = name;
	}

	/**
	 * @return the owner
	 */
	public String getOwner() {

		return this.owner;
	}

	/**
	 * @param category the category to set
	 */
	public void setCategory(String category) {

		this.category = category;
	}

	/**
	 * @return the category
	 */
	public String getCategory() {

		return this.category;
	}

	/**
	 * @return the active
	 */
	public boolean isActive() {

		return this.active;
	}

	/**
	 * @param active the active to set
	 */
	public void setActive(boolean active) {

		this.active = active;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {

		return this.description;
	}
}
