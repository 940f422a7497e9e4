/*
 * Turns text rows from a RowReader into a list of beans. readAll first has the BeanSource load its
 * column layout, then calls buildRow for each remaining row. buildRow creates a bean and, for each
 * column index the source maps to a property descriptor, optionally trims the text, converts it
 * through a PropertyEditor and calls the property's setter. An editor comes from the descriptor's
 * custom editor class when one is set; otherwise it comes from PropertyEditorManager and is cached
 * per property type in editorCache. Any failure aborts the whole read.
 */
package com.velronia.commons.beanmapping;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.velronia.commons.csv.RowReader;

import unnamed.StringDecoder;

public class BeanLoader<T>
{
	/**
	 * Created lazily by findEditor and holds only non-null editors, so a type with no registered
	 * editor is looked up again on every value. The same cached editor instance is reused for
	 * every row and bean.
	 */
	private Map<Class<?>, PropertyEditor> editorCache = null;

	/**
	 * Tabs and New line characters will be trimmed from the value.
	 */
	private String normalizeValue(String value, PropertyDescriptor descriptor)
	{
		if (isTrimmable(descriptor))
		{
			return value.trim();
		}
		
		return value;
	}

	protected Object convertValue(String value, PropertyDescriptor descriptor)
		throws InstantiationException, IllegalAccessException
	{
	    PropertyEditor editor = getEditor(descriptor);
		// With no editor the raw string is passed on unchanged, so the setter must then accept a
		// String.
		Object convertedVal = value;
		if (editor != null)
		{
			// setAsText and getValue must run back to back because a cached editor is shared and
			// keeps the last value set.
			editor.setAsText(value);
			convertedVal = editor.getValue();
		}
		return convertedVal;
	}

	protected PropertyEditor getEditor(PropertyDescriptor descriptor) 
			throws InstantiationException, IllegalAccessException
	{
	    Class<?> customEditorClass;
	    // A custom editor class gets a new instance on every call and is never cached.
	    if ((customEditorClass = descriptor.getPropertyEditorClass()) != null)
	    {
	        return (PropertyEditor) customEditorClass.newInstance();
	    }
	    return findEditor(descriptor.getPropertyType());
	}

	private PropertyEditor findEditor(Class<?> typeName)
	{
	    PropertyEditor editor;
	    
	    if (editorCache == null)
	    {
	        editorCache = new HashMap<Class<?>, PropertyEditor>();
	    }
	    
	    if ((editor = (PropertyEditor) editorCache.get(typeName)) == null)
	    {
	        editor = PropertyEditorManager.findEditor(typeName);
	        // cacheEditor ignores null, so failed lookups are not remembered.
	        cacheEditor(typeName, editor);
	    }
	    
	    return editor;
	}

	public List<T> readAll(BeanSource<T> beanSource, RowReader rowReader)
	{
		try
		{
		    List<T> beansList = new ArrayList<T>();
	  
		    // Must run before any data row is read: BeanMapper consumes the first row here as its
		    // header, while ArrayBeanMapper reads nothing.
		    beanSource.loadColumns(rowReader);
		    
		    String[] values;
		    // readRow returning null marks the end of input.
		    while ((values = rowReader.readRow()) != null)
			{
		        beansList.add(buildRow(beanSource, values));
			}
		    
		    return beansList;
		}
		catch (Exception e)
		{
			// Checked reflection, introspection and I/O exceptions become unchecked, and the beans
			// built so far are discarded.
			throw new RuntimeException(StringDecoder.decode(""), e);
		}
	}

	protected T buildRow(BeanSource<T> beanSource, String[] values) 
			throws IllegalAccessException, InvocationTargetException, InstantiationException, IntrospectionException
	{
		Object bean = beanSource.newBean();
		// The loop is bounded by the row's own length. Extra values with no mapped column get a
		// null descriptor and are skipped, and a short row leaves the remaining properties at
		// their defaults.
		for (int index = 0; index < values.length; index++)
		{
			PropertyDescriptor descriptor;
			if ((descriptor = beanSource.getDescriptor(index)) != null)
			{
			    String normalValue;
			    Object convertedValue;
		        normalValue = normalizeValue(values[index], descriptor);
			    convertedValue = convertValue(normalValue, descriptor);
		        // Requires the property to have a write method. A conversion or setter failure
		        // propagates up to readAll.
		        descriptor.getWriteMethod().invoke(bean, convertedValue);
			}
		}

		return (T) bean;
	}

	private void cacheEditor(Class<?> clazz, PropertyEditor editor)
	{
		if (editor != null)
		{
			editorCache.put(clazz, editor);
		}
	}

	public List<T> readAll(BeanSource<T> beanSource, Reader reader)
	{
		// Wraps the Reader in a new RowReader.
		return readAll(beanSource, new RowReader(reader));
	}
	
	/**
	 * Values of properties whose type name contains the marker string are not trimmed.
	 */
	private boolean isTrimmable(PropertyDescriptor descriptor)
	{
		if (descriptor.getPropertyType().getName().contains(StringDecoder.decode("")))
		{
			return false;
		}
		
		return true;
	}
}
