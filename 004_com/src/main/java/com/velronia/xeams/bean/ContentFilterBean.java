package com.velronia.xeams.bean;

public interface ContentFilterBean {
	
	String OPP_CONTAINS_STR = "Contains";
	
	int OPP_ENDS_WITH = 3;

	String OPP_STARTS_WITH_STR = "Starts with";
	
	String OPP_ENDS_WITH_STR = "Ends with";
	
	int OPP_DOES_NOT_CONTAIN = 4;

	String OPP_EQUALS_STR = "Equals";
	
	int OPP_REGEX = 7;
	
	int OPP_CONTAINS = 1;
	
	int FT_ATTACHMENT = 5;
	
	int OPP_STARTS_WITH = 2;
	
	int OPP_IS_BLANK = 5;
	
	String OPP_REGEX_STR = "Regular expression";
	
	int FT_SENDER = 3;
	
	int FT_HEADER = 2;

	String OPP_WORD_STR = "Contains word";
	
	int OPP_INVALID = -1;
	
	int FT_BODY = 1;
	
	String OPP_IS_BLANK_STR = "Is blank";
	
	int FT_SUBJECT = 4;
	
	int OPP_EQUALS = 6;
	
	String OPP_DOES_NOT_CONTAIN_STR = "Does not Contain";

	int OPP_WORD = 8;
	
	int getOperator();

	String getExpirationDateString();
	
	String getOperatorString();
	
	int getWeight();

	boolean isMatchCase();

	int getFilterType();

	String getValue();
	
	String getValueForWeb();
}
