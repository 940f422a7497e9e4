package com.velronia.commons.beanmap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A row source that is aware of names.
 * @param <T> The type of bean that is assumed to be used.
 */
public class MapRowSource<T> extends BeanRowSource<T> {

	private Map<String, String> valueMap = new HashMap<String, String>();
	
	@Override
	protected String getValue( int pColumnIndex ) {
		if ( pColumnIndex < tokens.length ) {
			return valueMap.get( tokens[ pColumnIndex ].toUpperCase() );
		} else {
			return null;
		}
	}
	
	public void loadValues( Map<String, String> pValueMap ) {
		for ( Iterator iter = pValueMap.keySet().iterator(); iter.hasNext(); ) {
			String name = (String) iter.next();
			valueMap.put( name.toUpperCase(), pValueMap.get( name ) );
		}
	}

	public Map<String, String> getValueMap() {
		return valueMap;
	}


}
