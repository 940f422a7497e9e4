package com.velronia.commons.beanmap;

import com.velronia.util.csv.CsvReader;

import java.io.IOException;

/**
 * A row source based upon array of values.
 * @param <T> The type of bean that will be hashed out.
 */
public class ArrayRowSource<T> extends BeanRowSource<T> {

	private String[] values = new String[ 0 ];

	public String[] getValues() { return ( values != null )? values.clone(): null; }
	public void setValues( String[] values ) { this.values = ( values != null )? values.clone(): null;}
	
	@Override
	protected String getValue( int pColumnIndex ) {
		if ( values != null && pColumnIndex < values.length ) {
			return values[ pColumnIndex ];
		} else {
			return null;
		}
	}

	@Override
	public void loadTokens( CsvReader pCsvReader ) throws IOException {}

}
