package com.velronia.commons.beanmapping;

import java.util.HashMap;
import java.util.Map;

/**
 * AliasBeanMapper is an implementation of {@link BeanSource} which maps columns from 
 * a {@link RowReader} to a JavaBean of the specified type.  This mapper allows clients 
 * to specify column aliases to simplify column name matching. 
 */
public class AliasBeanMapper<T> extends BeanMapper<T>
{
	private Map<String, String> aliases = new HashMap<String, String>();

	@Override
	protected String getColumnName(int index)
	{
		if (index < columnNames.length)
		{
			return aliases.get(columnNames[index].toUpperCase());
		}
		
		return null;
	}
	
	public Map<String, String> getAliases()
	{
		return this.aliases;
	}
	
	public void addAliases(Map<String, String> aliases)
	{
		for (String key : aliases.keySet())
		{
			this.aliases.put(key.toUpperCase(), aliases.get(key));
		}
	}

}
