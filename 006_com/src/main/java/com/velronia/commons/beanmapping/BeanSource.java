/*
 * Contract BeanLoader follows on each read: loadColumns once, then newBean for each row and
 * getDescriptor for each column index, where null skips the column.
 */
package com.velronia.commons.beanmapping;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.IOException;

import com.velronia.commons.csv.RowReader;

public interface BeanSource<T>
{
	public void loadColumns(RowReader rowReader) throws IOException;
	public PropertyDescriptor getDescriptor(int index) throws IntrospectionException;
	public T newBean() throws InstantiationException, IllegalAccessException;
}
