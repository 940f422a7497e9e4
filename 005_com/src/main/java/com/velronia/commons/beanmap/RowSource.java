package com.velronia.commons.beanmap;

import com.velronia.util.csv.CsvReader;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.IOException;

/**
 * A source of data.  The row source implementation provides all the necessary information to 
 * generate or find a bean based upon what appears in the row.  The tokens are already loaded, 
 * but can easily be ignored and generation of a bean based upon some other source may be used. 
 * @param <T> The type of bean that will be generated.
 */
public interface RowSource<T> {

	/**
	 * Acquire a property descriptor for the given bean with respect to the value on the given column.
	 * @param pIndex The column index to assist in finding the property description.
	 * @return A property descriptor that is geared for assisting the process to match the value with 
	 * a property that is to be set.
	 */
	public PropertyDescriptor getDescriptor( int pIndex ) throws IntrospectionException;

	/**
	 * Loads the tokens from the given tokenizer.
	 * @param pCsvReader The tokenizer to read from.
	 * @throws IOException If reading fails.
	 */
	public void loadTokens( CsvReader pCsvReader ) throws IOException;
	
	/**
	 * The bean to be set based upon the row source.
	 * @return A new bean instance.
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public T createBean() throws InstantiationException, IllegalAccessException;

}
