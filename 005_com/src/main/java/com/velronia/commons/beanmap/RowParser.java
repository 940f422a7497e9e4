package com.velronia.commons.beanmap;

import com.velronia.util.csv.CsvReader;
import unnamed.StringDecoder;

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

/**
 * This is a bean parser that also allows for custom conversion.
 * @param <T> The type of bean which will be parsed.
 */
public class RowParser<T> {
	
	private Map<Class<?>, PropertyEditor> editorCache = null;

	/**
	 * Conditionally trim the value based upon the property type.
	 * @param pValue The value to be potentially trimmed.
	 * @param pPropertyDescriptor The property descriptor whose type decides the trimming.
	 * @return The value, potentially trimmed.
	 */
	private String trimIfNeeded( String pValue, PropertyDescriptor pPropertyDescriptor ) {
		return ( shouldTrim( pPropertyDescriptor ) )? pValue.trim(): pValue;
	}

	/**
	 * Applies a property editor to the given string value, and then returns the value.
	 * @param pValue The value to be converted into an object.
	 * @param pPropertyDescriptor The property descriptor.
	 * @return The value as an object.
	 * @throws InstantiationException See {@link PropertyEditor} for more information.
	 * @throws IllegalAccessException See {@link PropertyEditor} for more information.
	 */
	protected Object convertValue( String pValue, PropertyDescriptor pPropertyDescriptor ) throws InstantiationException, IllegalAccessException {
		Object o = pValue;
		final PropertyEditor pe = getEditor( pPropertyDescriptor );
		if ( pe != null ) {
			pe.setAsText( pValue );
			o = pe.getValue();
		}
		return o;
	}

	/**
	 * Parse an entire reader by using a @see {@link CsvReader}.
	 * @param pRowSource The row source to be used.
	 * @param pReader The reader supplying the data.
	 * @return The set of beans that are derived from the parsing at hand.
	 */
	public List<T> parseReader( RowSource<T> pRowSource, Reader pReader ) {
		CsvReader tokenizer = new CsvReader( pReader );
		return parseTokens( pRowSource, tokenizer );
	}

	/**
	 * Acquire the property editor for the given class.  The results are obtained by checking the 
	 * descriptor and then the cache.
	 * @param pPropertyDescriptor The property descriptor from the bean.
	 * @return The property editor that can be associated with the given class object.
	 * @throws InstantiationException See {@link PropertyEditor} for more information.
	 * @throws IllegalAccessException See {@link PropertyEditor} for more information.
	 */
	protected PropertyEditor getEditor( PropertyDescriptor pPropertyDescriptor ) throws InstantiationException, IllegalAccessException {
		
		/* quick check for explicit editor */
		Class<?> editorClass = null;
		if ( ( ( editorClass = pPropertyDescriptor.getPropertyEditorClass() ) != null ) ) {
			return (PropertyEditor) editorClass.newInstance();
		}		
		
		/* fall back to the type-based lookup */
		return lookupEditor( pPropertyDescriptor.getPropertyType() );
		
	}
	
	/**
	 * Cache the value.
	 * @param pClass The class.
	 * @param pPropertyEditor The property editor.
	 */
	private void cacheEditor( Class<?> pClass, PropertyEditor pPropertyEditor ) {
		if ( pPropertyEditor != null ) editorCache.put( pClass, pPropertyEditor );
	}
	
	/**
	 * Look up a property editor for the given class.
	 * @param pClass The class.
	 * @return The property editor for the given class.
	 */
	private PropertyEditor lookupEditor( Class<?> pClass ) {
		
		/* create cache if it doesn't exist */
		if ( editorCache == null ) editorCache = new HashMap<Class<?>, PropertyEditor>();
		
		/* check the cache first, then the editor manager */
		PropertyEditor pe;
		if ( ( pe = editorCache.get( pClass ) ) == null ) {
			pe = PropertyEditorManager.findEditor( pClass );
			cacheEditor( pClass, pe );
		}
		return pe;
		
	}
	
	/**
	 * Build a bean.
	 * @param pRowSource The row source to assist in the build operations.
	 * @param pTokens The tokens for the value
	 * @return The bean defined by the row source.
	 * @throws IllegalAccessException If the setter cannot be accessed.
	 * @throws InvocationTargetException Shouldn't be a problem, assuming that the property descriptor 
	 * and bean are all interacting properly.
	 * @throws InstantiationException Shouldn't be a problem.  It's some other problem that we can't 
	 * handle right here.
	 * @throws IntrospectionException Shouldn't be a problem either, but it's some other problem that we 
	 * may not be able to handle.
	 */
	protected T buildBean( RowSource<T> pRowSource, String[] pTokens ) 
	throws IllegalAccessException, InvocationTargetException, InstantiationException, IntrospectionException {
		
		/* Set properties for the associated bean */
		T bean = pRowSource.createBean();
		PropertyDescriptor descriptor = null;
		for ( int i = 0; i < pTokens.length; ++i ) {
			if ( ( descriptor = pRowSource.getDescriptor( i ) ) != null ) {
				
				/* trim if necessary */
				String trimmedValue = trimIfNeeded( pTokens[ i ], descriptor );
				
				/* convert value */
				Object convertedValue = convertValue( trimmedValue, descriptor );
				
				descriptor.getWriteMethod().invoke( bean, convertedValue );
				
			}
		}
		
		/* done */
		return bean;
		
	}
	
	/**
	 * Parse the given tokens based upon the row source.  The row source loads its tokens 
	 * first, and every following row becomes a bean.
	 * @param pRowSource The row source to be used to generate or find the row source.
	 * @param pCsvReader The tokenizer used to convert tokens to strings.
	 * @return A list of beans.
	 */
	public List<T> parseTokens( RowSource<T> pRowSource, CsvReader pCsvReader ) {

		try {
			
			/* start off by initialize the row source */
			pRowSource.loadTokens( pCsvReader );
			
			/* just parse everything for now */
			List<T> beanList = new ArrayList<T>();
			String[] tokens;
			while ( ( tokens = pCsvReader.readNext() ) != null ) {
				beanList.add( buildBean( pRowSource, tokens ) );
			}
			
			/* done */
			return beanList;

		} catch ( Exception exception ) {
			throw new RuntimeException( StringDecoder.xorDecode( "" ), exception );
		}
		
	}

	/**
	 * Tell whether the value should be trimmed.  This depends upon the property type.
	 * @param pPropertyDescriptor The property description whose type name is checked.
	 * @return Flag telling if we should trim the value of not.
	 */
	private boolean shouldTrim( PropertyDescriptor pPropertyDescriptor ) {
		if ( pPropertyDescriptor.getPropertyType().getName().contains( StringDecoder.xorDecode( "" ) ) ) {
			return false;
		} else {
			return true;
		}
	}

}
