/*
 * Maps the columns of a CSV header row to JavaBean properties of a configured class and creates
 * that class's beans. loadTokens reads one row into tokens, and getDescriptor(int) looks up the
 * header name at a column in a case-insensitive map of property descriptors. setBeanClass must be
 * called before getDescriptor or createBean, which both depend on beanClass.
 */
package com.velronia.commons.beanmap;

import com.velronia.util.csv.CsvReader;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BeanRowSource<T> implements RowSource<T> {

	protected Class<T> beanClass;
	protected String[] tokens;
	/**
	 * Built on the first name lookup and then reused, so a bean class set after that lookup is not
	 * reflected.
	 */
	protected Map<String, PropertyDescriptor> descriptorsByName = null;

	protected PropertyDescriptor getDescriptor( String pName ) 
	throws IntrospectionException {
		if ( descriptorsByName == null ) descriptorsByName = buildDescriptorMap( getBeanClass() );
		// Both sides are upper-cased and trimmed, so a header " firstName " matches property
		// firstName; an unknown name gives null.
		return descriptorsByName.get( pName.toUpperCase().trim() );
	}

	private PropertyDescriptor[] introspectProperties( Class<T> pBeanClass ) 
	throws IntrospectionException {
		return Introspector.getBeanInfo( pBeanClass ).getPropertyDescriptors();
	}
	
	protected Map<String, PropertyDescriptor> buildDescriptorMap( Class<T> pBeanClass ) 
	throws java.beans.IntrospectionException {
		final Map<String, PropertyDescriptor> descriptorMap = new HashMap<String, PropertyDescriptor>();
		for ( PropertyDescriptor propertyDescriptor: introspectProperties( getBeanClass() ) ) {
			descriptorMap.put( propertyDescriptor.getName().toUpperCase().trim(), propertyDescriptor );
		}
		return descriptorMap;
	}
	
	public void setBeanClass( Class<T> beanClass ) { this.beanClass = beanClass; }
	protected String getValue( int pColumnIndex ) {
		// Columns past the header row, or any column before loadTokens, give null, so that column
		// is skipped.
		if ( tokens != null && pColumnIndex < tokens.length ) {
			return tokens[ pColumnIndex ];
		} else {
			return null;
		}
	}
	
	public Class<T> getBeanClass() { return beanClass; }
	@Override
	public PropertyDescriptor getDescriptor( int pIndex ) throws IntrospectionException {
		String name = null;
		// A blank header cell also gives null, so its column is ignored rather than looked up.
		if ( ( name = getValue( pIndex ) ) != null && name.trim().length() > 0 ) {
			return getDescriptor( name );
		} else {
			return null;
		}
	}
	
	@Override
	public void loadTokens( CsvReader pCsvReader ) throws IOException {
		tokens = pCsvReader.readNext();
	}

	@Override
	public T createBean() throws InstantiationException, IllegalAccessException {
		// Calls the no-argument constructor of beanClass.
		return beanClass.newInstance();
	}
	
	protected boolean matchesName( String pName, PropertyDescriptor pPropertyDescriptor ) {
		return pPropertyDescriptor.getName().equals( pName.trim() );
	}

}
