package com.velronia.wefmanager.util;

import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;

public class DataFolders
{
	private static DataFolders instance = null;
	private DataFolders(){}
	
	public static DataFolders getInstance()
	{
		if (instance == null) instance = new DataFolders();
		return instance;
	}
	
	public static final int TYPE_CONFIG = 1;
	public static final int TYPE_DATA = 2;
	
	public void ensureFolder(int type)
	{
		String path = getFolderPath(type);
		if (path.length() > 0)
		{
			File f = new File(path);
			if (f.exists() == false)
				f.mkdirs();
		}
	}
	
	/**
	 * 
	 * @param type Either TYPE_CONFIG or TYPE_DATA
	 * @return Returns the configured path of the specified folder, below the
	 * data folder by default, or an empty string for an unknown type
	 */
	public String getFolderPath(int type)
	{
		if (type == TYPE_CONFIG)
			return AppConfig.getInstance().getStringValue(unnamed.I.C(""), 
					StaticConfig.getInstance().getDataFolder() + unnamed.I.C(""));
		else if (type == TYPE_DATA)
			return AppConfig.getInstance().getStringValue(unnamed.I.C(""),
					StaticConfig.getInstance().getDataFolder() + unnamed.I.C(""));
		return "";
	}
}
