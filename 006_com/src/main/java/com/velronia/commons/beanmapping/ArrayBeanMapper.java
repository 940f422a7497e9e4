package com.velronia.commons.beanmapping;

import java.io.IOException;

import com.velronia.commons.csv.RowReader;

/**
 * ArrayBeanMapper is an implementation of {@link BeanSource} which maps columns from 
 * a {@link RowReader} to a JavaBean of the specified type.  This mapper allows clients 
 * to specify an array of column names.  This class is useful when {@link RowReader} 
 * loads data that does not contain headers. 
 */
public class ArrayBeanMapper<T> extends BeanMapper<T>
{
	private String[] columns = new String[0];

	public String[] getColumns()
	{
		if (columns != null)
		{
			return (String[]) columns.clone();
		}
		
		return null;
	}
	
	@Override
	protected String getColumnName(int index)
	{
		if ( columns != null && index < columns.length)
		{
			return columns[index];
		}
		
		return null;
	}
	
	public void setColumns(String[] columns)
	{
		this.columns = columns != null ? (String[]) columns.clone() : null;
	}

	@Override
	public void loadColumns(RowReader rowReader) throws IOException
	{
	}
}
