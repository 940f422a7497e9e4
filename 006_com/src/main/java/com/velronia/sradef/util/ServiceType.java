package com.velronia.sradef.util;

public class ServiceType {

	public static final String RESTAURANT      = "Restaurant" ;
	public static final String HANDYMAN        = "Handyman" ;
	public static final String CLEANING_SERVICE= "CleaningService" ;
	public static final String DOCTOR          = "Doctor" ;
	public static final String OTHER           = "Other"  ;
	public static final String PLUMBER         = "Plumber" ;

	/**
	 * Determine service category based on service type
	 * @param serviceType	the service type, may be null or empty
	 * @return	String value
	 */
	public static String categoryOf( String serviceType ) {
		if( serviceType == null || serviceType.length() == 0 )
			return OTHER ;
		if( serviceType.equals( DOCTOR) )
			return unnamed.I.d("") ;
		if( serviceType.equals( RESTAURANT ) )
			return RESTAURANT ;
		if( serviceType.equals( PLUMBER ) )
			return unnamed.I.d("") ;
		if( serviceType.equals( HANDYMAN ) )
			return unnamed.I.d("") ;
		if( serviceType.equals(CLEANING_SERVICE))
			return unnamed.I.d("") ;
		return OTHER ;
	}


}
