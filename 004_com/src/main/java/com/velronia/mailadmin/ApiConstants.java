/*
 * Names shared by the mail admin request and response format: error codes, command names sent as
 * parameter values, and XML element names. The command strings match the literals MailAdminClient
 * posts for adding and removing users and domains and for the existence checks. "Status",
 * "Message" and "Payload" match the elements sendCommand reads from each reply. "DLists"/"DList"
 * and "Users"/"User" match the names DListMap and UserMap pass to getChildMap.
 */
package com.velronia.mailadmin;

/**
 * Declared as an interface holding only constants, so a class that implements it can use these
 * names without qualifying them.
 */
public interface ApiConstants {
	
	public static final int ERROR_CODE_MINUS_1					= -1;
	public static final int ERROR_CODE_MINUS_2					= -2;
	public static final int ERROR_CODE_MINUS_1000				= -1000;
	public static final int ERROR_CODE_MINUS_2000				= -2000;
	
	public static final int ONE									= +1;

	/**
	 * The payload tag
	 */
	public static final String PAYLOAD_TAG						= "Payload";
	/**
	 * Status Tag
	 */	
	public static final String STATUS_TAG						= "Status";
	/**
	 * MESSAGE Tag
	 */	
	public static final String MESSAGE_TAG						= "Message";
	/**
	 * Plural root
	 */
	public static final String PL_ROOT_TAG						= "PLRoot";

	// Command names
	public static final String ADD_NEW_DOMAIN_COMMAND								= "XcAddNewDomain";
	/**
	 * Each value is the command string a request carries. The server selects the operation from
	 * it, so these strings must match what the server expects exactly.
	 */
	public static final String ADD_NEW_DOMAIN_MULTIPLES_COMMAND				= "XcAddNewDomainMultiples";
	public static final String ADD_USER_COMMAND										= "XcAddUser";
	public static final String DOMAIN_EXISTS_COMMAND								= "XcDomainExists";
	public static final String USER_EXISTS_COMMAND									= "XcUserExists";
	public static final String REMOVE_ASSOCIATION_COMMAND							= "XcRemoveAssociation";
	public static final String REMOVE_DOMAIN_COMMAND									= "XcRemoveDomain";
	public static final String REMOVE_USER_COMMAND									= "XcRemoveUser";
	public static final String ADD_UPDATE_DOMAIN_ADMIN_COMMAND					= "XcAddUpdateDomainAdmin";
	public static final String MODIFY_FORWARD_TO_COMMAND							= "XcModifyForwardTo";
	/**
	 * Unlike its neighbours, this value has no Xc prefix, and the constant's name lacks the
	 * _COMMAND suffix.
	 */
	public static final String SEND_TEMP_PASSWORD_TO_USER							= "SEND_TMP_PWD_2_USER";
	public static final String SINGLE_SIGN_ON_COMMAND								= "XcSingleSignOn";
	public static final String TOGGLE_QR_SETTINGS_COMMAND							= "XcToggleQrSettings";
	public static final String ADD_ASSOCIATION_COMMAND									= "XcAddAssociation";
	public final static String REMOVE_PROFILE_COMMAND								= "XcRemoveProfile";		
	public final static String MERGE_PROFILE_COMMAND								= "XcMergeProfile";		
	public final static String WL_SENDER_COMMAND										= "XcWlSender";
	public final static String MONTHLY_SUMMARY_COMMAND								= "XcMonthlySummary";
	public final static String ADD_DLIST_COMMAND										= "XcAddDlist";
	public final static String FETCH_DLIST_COMMAND									= "XcFetchDlist";
	public final static String LIST_USERS_COMMAND									= "XcListUsers";
	public final static String MIGRATE_USERS_COMMAND								= "XcMigrateUsers";
	public final static String FETCH_PROFILE_ID_COMMAND							= "XcFetchProfileId";
	public final static String MIGRATE_BUDDIES_COMMAND								= "XcMigrateBuddies";
	public final static String MIGRATE_DISTRIBUTION_LIST_COMMAND				= "XcMigrateDistributionList";
	public final static String REMOVE_DLIST_COMMAND									= "XcRemoveDList";
	public final static String HOUR_24_REPORT_COMMAND								= "Xc24HourReport";

	/**
	 * TIME_DATA Tag
	 */	
	public static final String TIME_DATA_TAG					= "TimeData";
	public static final String GOOD_COUNT							= "GoodCount";
	public static final String POSSIBLE_COUNT													= "PossibleCount";
	public static final String SPAM_COUNT													= "SpamCount";
	
	/**
	 * Parent and child element pairs for list payloads: DLists with DList, and Users with User.
	 */
	public static final String DLISTS_TAG						= "DLists";
	public static final String DLIST_TAG						= "DList";
	public static final String USERS_TAG						= "Users";
	public static final String USER_TAG							= "User";

}
