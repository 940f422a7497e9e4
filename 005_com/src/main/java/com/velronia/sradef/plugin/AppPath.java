package com.velronia.sradef.plugin;

import com.velronia.sradef.config.StaticConfig;

public class AppPath {

	private String name;
	private int index;
	private AppDefinition plugin;

	/** Set the plugin */
	public void setPlugin(AppDefinition plugin) {
		this.plugin = plugin;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/** Build the path from the controller path, the name, and the plugin's route and base path */
	public String getPath() {
		return unnamed.F.c("") + StaticConfig.getInstance().getControllerPath() + unnamed.F.c("") + name + unnamed.F.c("")
				+ plugin.getRoute() + unnamed.F.c("") + plugin.getBasePath() + unnamed.F.c("");  
	}
	
	public AppDefinition getPlugin() {
		return plugin;
	}

}
