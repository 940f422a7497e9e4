/*
 * Plain holder for a menu item's display state: title, description, tooltip, and enabled, visible
 * and checked switches. It has only getters and setters, and its fields start as null or false, so
 * a new instance is disabled, hidden and unchecked until set.
 */
package com.velronia.wefmanager.client;

public class MenuItemState
{
	private String title;
	private boolean enabled;
	private String description;
	private boolean visible;
	private boolean checked;
	private String tooltip;

	public void setTitle( String title )
	{
		this.title = title;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public String getDescription()
	{
		return description;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setTooltip( String tooltip )
	{
		this.tooltip = tooltip;
	}

	public void setVisible( boolean visible )
	{
		this.visible = visible;
	}

	public String getTitle() 
	{
		return title;
	}

	public boolean isChecked()
	{
		return checked;
	}

	public void setEnabled( boolean enabled )
	{
		this.enabled = enabled;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	public String getTooltip()
	{
		return tooltip;
	}

	public void setChecked( boolean checked )
	{
		this.checked = checked;
	}

}

// End of MenuItemState.java
