package com.velronia.commons.beanmapping;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.velronia.commons.csv.RowReader;

/**
 * BeanMapper is an implementation of {@link BeanSource} which maps columns from 
 * a {@link RowReader} to a JavaBean of the specified type. BeanMapper will look for 
 * case-insensitive matches between column names and names of properties in JavaBeans; however, 
 * when the same matching is not possible, client classes should instantiate the 
 * {@link AliasBeanMapper}
 */
public class BeanMapper<T> implements BeanSource<T>
{
	protected Class<T> beanType; // must be assigned before use
	protected Map<String, PropertyDescriptor> descriptorsByName = null;
	protected String[] columnNames;
	
	protected PropertyDescriptor findDescriptor(String columnName) throws IntrospectionException
	{
	    if (descriptorsByName == null)
	    {
	    	descriptorsByName = buildDescriptorMap(getBeanType());
	    }
	    
	    return descriptorsByName.get(columnName.toUpperCase().trim());
	}

	@Override
	public PropertyDescriptor getDescriptor(int index) throws IntrospectionException
	{
		String columnName;
		if ((columnName = getColumnName(index)) != null && columnName.trim().length() > 0)
		{
			return findDescriptor(columnName);
		}
		
		return null;
	}

	protected String getColumnName(int index)
	{
		if (columnNames != null && index < columnNames.length)
		{
			return columnNames[index];
		}
		
		return null;
	}
	
	@Override
	public T newBean() throws InstantiationException, IllegalAccessException
	{
		return beanType.newInstance();
	}

	protected Map<String, PropertyDescriptor> buildDescriptorMap(Class<T> beanType) throws IntrospectionException
	{
	    Map<String, PropertyDescriptor> map = new HashMap<String, PropertyDescriptor>();
	    PropertyDescriptor[] descriptors;
	    for (PropertyDescriptor element : descriptors = introspect(getBeanType()))
	    {
    	    PropertyDescriptor propertyDescriptor = element;
    	    map.put(propertyDescriptor.getName().toUpperCase().trim(), propertyDescriptor);
	    }

	    return map;
	}

	public Class<T> getBeanType()
	{
	    return beanType;
	}

	protected boolean namesMatch(String aliasName, PropertyDescriptor propertyDescriptor)
	{
	    return propertyDescriptor.getName().equals(aliasName.trim());
	}

	public void setBeanType(Class<T> newBeanType)
	{
	    beanType = newBeanType;
	}

	private PropertyDescriptor[] introspect(Class<T> clazz) throws IntrospectionException
	{
		BeanInfo beanInfo = Introspector.getBeanInfo(clazz);
		return beanInfo.getPropertyDescriptors();
	}

	@Override
	public void loadColumns(RowReader rowReader) throws IOException
	{
		this.columnNames = rowReader.readRow();
	}
}
