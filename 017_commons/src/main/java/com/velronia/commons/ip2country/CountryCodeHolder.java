/*
 * Pairs a country code with a country name, and orders holders by name alone, so sorting a list of
 * them gives an alphabetical list of names, as getCountryNamesAsOptionList needs.
 */
package com.velronia.commons.ip2country;

public class CountryCodeHolder implements Comparable<CountryCodeHolder> {

    private String code;
    private String countryName;

    public CountryCodeHolder() {
    }

    public CountryCodeHolder(String code, String countryName) {
        this.code = code;
        this.countryName = countryName;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getCode() {
        return code;
    }

    public String toString() {
        return code + " - " + countryName;
    }

    public int compareTo(CountryCodeHolder o) {
        // Holders with equal names but different codes compare as 0, and a null name on either
        // side makes String.compareTo throw a NullPointerException.
        return countryName.compareTo(o.countryName);
    }

}
