package com.velronia.xeams.bean;

public interface CountryFilterBean {

	String getCountryCode();

	int getOrigin();

	String getCountry();

	int getScore();

	boolean isAllIP();

}
