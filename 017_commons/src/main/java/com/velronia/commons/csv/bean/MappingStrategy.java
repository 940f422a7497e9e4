package com.velronia.commons.csv.bean;

import au.com.bytecode.opencsv.CSVReader;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.IOException;

/**
 * Class to locate properties from beans
 * 
 * @param <T>
 *          Type of the bean to be located
 * 
 */
public interface MappingStrategy<T> {
  /**
   * Find a descriptor based on a column number
   * 
   * @param col
   * @return the descriptor - can be null if not found
   */
	public PropertyDescriptor findDescriptor(int col) throws IntrospectionException;
	/**
	 * Creates a new instance of T; instantiation and access failures propagate to the caller.
	 */
	public T createBean() throws InstantiationException, IllegalAccessException;
	/**
	 * Reads header data from the given CSVReader; I/O failures propagate.
	 */
	public void captureHeader(CSVReader reader) throws IOException;
}
