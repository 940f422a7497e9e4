/*
 * Holds a fixed table of country names mapped to two-letter codes and renders it either as HTML
 * option elements or as a plain list of names. The constructor fills one case-insensitive sorted
 * map per instance through init, and both public methods only read that map. Each public method
 * walks the map's keys in alphabetical order, ignoring case. Names are the keys and codes the
 * values, so the selected-option test matches by name, not by code.
 */
package com.velronia.commons.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class returns a list of countries either as HTML OPTION tags or
 * name/ISOcode pairs
 */
public class Countries {
	
	/**
	 * Map that contains name/ISO code pairs
	 */
	Map<String, String> cMap = new TreeMap<String, String>( String.CASE_INSENSITIVE_ORDER);  // Contains ISO country codes
	
	/**
	 * Initialize the map
	 */
	public Countries () { 
		// This call must run before either public method is useful. Without the entries from init,
		// getCountryOptions returns an empty string and getCountryList an empty list. Every new
		// instance repeats the whole fill, because the map belongs to the instance.
		init();
	}
	
	/**
	 * Returns a list of countries as HTML OPTION tags
	 * @param selected The value that should be marked as "selected"
	 * @return Returns a list of countries as HTML OPTION tags
	 */
	public String getCountryOptions( String selected) {
		// One option line per map entry is collected here, so an empty map yields an empty string.
		StringBuffer buffer = new StringBuffer();
		// Keys come back sorted by String.CASE_INSENSITIVE_ORDER, so the options appear
		// alphabetically by name, for example Afghanistan, then Albania, then Algeria, whatever
		// order init inserted them in.
		for( String ctry : cMap.keySet()) {
			String isSelected = "";
			// The comparison is against the country name, not the code, and ignores case: selected
			// "albania" marks Albania, while selected "AL" marks nothing. A null selected makes
			// equalsIgnoreCase return false, so no option is marked.
			if( ctry.equalsIgnoreCase(selected)) {
				// The attribute text carries its own leading and trailing spaces, which is why a
				// marked option has two spaces after the closing quote of its value.
				isSelected = " selected='selected' ";
			}
			// The code becomes the option value, the name becomes the visible text, and each entry
			// ends with CRLF. For Albania this gives <option value="AL" >Albania</option> when
			// unselected and <option value="AL"  selected='selected' >Albania</option> when
			// selected.
			buffer.append("<option value=\"").append(cMap.get( ctry)).append("\" ").append(isSelected).append(">").append(ctry).append("</option>").append("\r\n");
		}
		return buffer.toString();
	}
	
	/**
	 * Returns a list of all countries sorted by their names
	 * @return Returns a list of all countries sorted by their names
	 */
	public List<String> getCountryList() {
		// Copies the keys into a fresh ArrayList on each call. The caller gets the names in the
		// map's case-insensitive alphabetical order and can change the list without touching the
		// map.
		List<String> countryNames = new ArrayList<String>();
		countryNames.addAll( cMap.keySet());

		return countryNames;
	}
	
	/**
	 * Fills the map with name-to-code pairs, and since the map sorts by name, the order of these
	 * puts does not affect any output. Because keys compare ignoring case, putting a name that
	 * differs from an earlier one only in case would replace that entry's code instead of adding a
	 * new entry.
	 */
	private void init() {
		cMap.put( "Andorra, Principality Of", "AD");
		cMap.put( "United Arab Emirates", "AE");
		cMap.put( "Afghanistan", "AF");
		cMap.put( "Antigua And Barbuda", "AG");
		cMap.put( "Anguilla", "AI");
		cMap.put( "Albania", "AL");
		cMap.put( "Armenia", "AM");
		cMap.put( "Netherlands Antilles", "AN");
		cMap.put( "Angola", "AO");
		cMap.put( "Antarctica", "AQ");
		cMap.put( "Argentina", "AR");
		cMap.put( "American Samoa", "AS");
		cMap.put( "Austria", "AT");
		cMap.put( "Australia", "AU");
		cMap.put( "Aruba", "AW");
		cMap.put( "Azerbaidjan", "AZ");
		cMap.put( "Bosnia-Herzegovina", "BA");
		cMap.put( "Barbados", "BB");
		cMap.put( "Bangladesh", "BD");
		cMap.put( "Belgium", "BE");
		cMap.put( "Burkina Faso", "BF");
		cMap.put( "Bulgaria", "BG");
		cMap.put( "Bahrain", "BH");
		cMap.put( "Burundi", "BI");
		cMap.put( "Benin", "BJ");
		cMap.put( "Bermuda", "BM");
		cMap.put( "Brunei Darussalam", "BN");
		cMap.put( "Bolivia", "BO");
		cMap.put( "Brazil", "BR");
		cMap.put( "Bahamas", "BS");
		cMap.put( "Bhutan", "BT");
		cMap.put( "Bouvet Island", "BV");
		cMap.put( "Botswana", "BW");
		cMap.put( "Belarus", "BY");
		cMap.put( "Belize", "BZ");
		cMap.put( "Canada", "CA");
		cMap.put( "Cocos (Keeling) Islands", "CC");
		cMap.put( "Central African Republic", "CF");
		// Its position after CF does not matter, because iteration order comes from the map's
		// comparator, not from insertion order.
		cMap.put( "Congo, The Democratic Republic Of The", "CD");
		cMap.put( "Congo", "CG");
		cMap.put( "Switzerland", "CH");
		cMap.put( "Ivory Coast (Cote D'Ivoire)", "CI");
		cMap.put( "Cook Islands", "CK");
		cMap.put( "Chile", "CL");
		cMap.put( "Cameroon", "CM");
		cMap.put( "China", "CN");
		cMap.put( "Colombia", "CO");
		cMap.put( "Costa Rica", "CR");
		cMap.put( "Former Czechoslovakia", "CS");
		cMap.put( "Cuba", "CU");
		cMap.put( "Cape Verde", "CV");
		cMap.put( "Christmas Island", "CX");
		cMap.put( "Cyprus", "CY");
		cMap.put( "Czech Republic", "CZ");
		cMap.put( "Germany", "DE");
		cMap.put( "Djibouti", "DJ");
		cMap.put( "Denmark", "DK");
		cMap.put( "Dominica", "DM");
		cMap.put( "Dominican Republic", "DO");
		cMap.put( "Algeria", "DZ");
		cMap.put( "Ecuador", "EC");
		cMap.put( "Estonia", "EE");
		cMap.put( "Egypt", "EG");
		cMap.put( "Western Sahara", "EH");
		cMap.put( "Eritrea", "ER");
		cMap.put( "Spain", "ES");
		cMap.put( "Ethiopia", "ET");
		cMap.put( "Finland", "FI");
		cMap.put( "Fiji", "FJ");
		cMap.put( "Falkland Islands", "FK");
		cMap.put( "Micronesia", "FM");
		cMap.put( "Faroe Islands", "FO");
		cMap.put( "France", "FR");
		cMap.put( "France (European Territory)", "FX");
		cMap.put( "Gabon", "GA");
		// This shares the code UK with United Kingdom further down. Two options therefore carry
		// the same value, and a submitted code alone cannot tell which of the two names was
		// chosen.
		cMap.put( "Great Britain", "UK");
		cMap.put( "Grenada", "GD");
		cMap.put( "Georgia", "GE");
		cMap.put( "French Guyana", "GF");
		cMap.put( "Ghana", "GH");
		cMap.put( "Gibraltar", "GI");
		cMap.put( "Greenland", "GL");
		cMap.put( "Gambia", "GM");
		cMap.put( "Guinea", "GN");
		cMap.put( "Guadeloupe (French)", "GP");
		cMap.put( "Equatorial Guinea", "GQ");
		cMap.put( "Greece", "GR");
		cMap.put( "S. Georgia & S. Sandwich Isls.", "GS");
		cMap.put( "Guatemala", "GT");
		cMap.put( "Guam (USA)", "GU");
		cMap.put( "Guinea Bissau", "GW");
		cMap.put( "Guyana", "GY");
		cMap.put( "Hong Kong", "HK");
		cMap.put( "Heard And McDonald Islands", "HM");
		cMap.put( "Honduras", "HN");
		cMap.put( "Croatia", "HR");
		cMap.put( "Haiti", "HT");
		cMap.put( "Hungary", "HU");
		cMap.put( "Indonesia", "ID");
		cMap.put( "Ireland", "IE");
		cMap.put( "Israel", "IL");
		cMap.put( "India", "IN");
		cMap.put( "British Indian Ocean Territory", "IO");
		cMap.put( "Iraq", "IQ");
		cMap.put( "Iran", "IR");
		cMap.put( "Iceland", "IS");
		cMap.put( "Italy", "IT");
		cMap.put( "Jamaica", "JM");
		cMap.put( "Jordan", "JO");
		cMap.put( "Japan", "JP");
		cMap.put( "Kenya", "KE");
		cMap.put( "Kyrgyz Republic (Kyrgyzstan)", "KG");
		cMap.put( "Cambodia, Kingdom Of", "KH");
		cMap.put( "Kiribati", "KI");
		cMap.put( "Comoros", "KM");
		cMap.put( "Saint Kitts & Nevis Anguilla", "KN");
		cMap.put( "North Korea", "KP");
		cMap.put( "South Korea", "KR");
		cMap.put( "Kuwait", "KW");
		cMap.put( "Cayman Islands", "KY");
		cMap.put( "Kazakhstan", "KZ");
		cMap.put( "Laos", "LA");
		cMap.put( "Lebanon", "LB");
		cMap.put( "Saint Lucia", "LC");
		cMap.put( "Liechtenstein", "LI");
		cMap.put( "Sri Lanka", "LK");
		cMap.put( "Liberia", "LR");
		cMap.put( "Lesotho", "LS");
		cMap.put( "Lithuania", "LT");
		cMap.put( "Luxembourg", "LU");
		cMap.put( "Latvia", "LV");
		cMap.put( "Libya", "LY");
		cMap.put( "Morocco", "MA");
		cMap.put( "Monaco", "MC");
		cMap.put( "Moldavia", "MD");
		cMap.put( "Madagascar", "MG");
		cMap.put( "Marshall Islands", "MH");
		cMap.put( "Macedonia", "MK");
		cMap.put( "Mali", "ML");
		cMap.put( "Myanmar", "MM");
		cMap.put( "Mongolia", "MN");
		cMap.put( "Macau", "MO");
		cMap.put( "Northern Mariana Islands", "MP");
		cMap.put( "Martinique (French)", "MQ");
		cMap.put( "Mauritania", "MR");
		cMap.put( "Montserrat", "MS");
		cMap.put( "Malta", "MT");
		cMap.put( "Mauritius", "MU");
		cMap.put( "Maldives", "MV");
		cMap.put( "Malawi", "MW");
		cMap.put( "Mexico", "MX");
		cMap.put( "Malaysia", "MY");
		cMap.put( "Mozambique", "MZ");
		cMap.put( "Namibia", "NA");
		cMap.put( "New Caledonia (French)", "NC");
		cMap.put( "Niger", "NE");
		cMap.put( "Norfolk Island", "NF");
		cMap.put( "Nigeria", "NG");
		cMap.put( "Nicaragua", "NI");
		cMap.put( "Netherlands", "NL");
		cMap.put( "Norway", "NO");
		cMap.put( "Nepal", "NP");
		cMap.put( "Nauru", "NR");
		cMap.put( "Neutral Zone", "NT");
		cMap.put( "Niue", "NU");
		cMap.put( "New Zealand", "NZ");
		cMap.put( "Oman", "OM");
		cMap.put( "Panama", "PA");
		cMap.put( "Peru", "PE");
		cMap.put( "Polynesia (French)", "PF");
		cMap.put( "Papua New Guinea", "PG");
		cMap.put( "Philippines", "PH");
		cMap.put( "Pakistan", "PK");
		cMap.put( "Poland", "PL");
		cMap.put( "Saint Pierre And Miquelon", "PM");
		cMap.put( "Pitcairn Island", "PN");
		cMap.put( "Puerto Rico", "PR");
		cMap.put( "Portugal", "PT");
		cMap.put( "Palau", "PW");
		cMap.put( "Paraguay", "PY");
		cMap.put( "Qatar", "QA");
		cMap.put( "Reunion (French)", "RE");
		cMap.put( "Romania", "RO");
		cMap.put( "Russian Federation", "RU");
		cMap.put( "Rwanda", "RW");
		cMap.put( "Saudi Arabia", "SA");
		cMap.put( "Solomon Islands", "SB");
		cMap.put( "Seychelles", "SC");
		cMap.put( "Sudan", "SD");
		cMap.put( "Sweden", "SE");
		cMap.put( "Singapore", "SG");
		cMap.put( "Saint Helena", "SH");
		cMap.put( "Slovenia", "SI");
		cMap.put( "Svalbard And Jan Mayen Islands", "SJ");
		cMap.put( "Slovak Republic", "SK");
		cMap.put( "Sierra Leone", "SL");
		cMap.put( "San Marino", "SM");
		cMap.put( "Senegal", "SN");
		cMap.put( "Somalia", "SO");
		cMap.put( "Suriname", "SR");
		cMap.put( "Saint Tome (Sao Tome) And Principe", "ST");
		cMap.put( "Former USSR", "SU");
		cMap.put( "El Salvador", "SV");
		cMap.put( "Syria", "SY");
		cMap.put( "Swaziland", "SZ");
		cMap.put( "Turks And Caicos Islands", "TC");
		cMap.put( "Chad", "TD");
		cMap.put( "French Southern Territories", "TF");
		cMap.put( "Togo", "TG");
		cMap.put( "Thailand", "TH");
		cMap.put( "Tadjikistan", "TJ");
		cMap.put( "Tokelau", "TK");
		cMap.put( "Turkmenistan", "TM");
		cMap.put( "Tunisia", "TN");
		cMap.put( "Tonga", "TO");
		cMap.put( "East Timor", "TP");
		cMap.put( "Turkey", "TR");
		cMap.put( "Trinidad And Tobago", "TT");
		cMap.put( "Tuvalu", "TV");
		cMap.put( "Taiwan", "TW");
		cMap.put( "Tanzania", "TZ");
		cMap.put( "Ukraine", "UA");
		cMap.put( "Uganda", "UG");
		cMap.put( "United Kingdom", "UK");
		cMap.put( "USA Minor Outlying Islands", "UM");
		cMap.put( "United States", "US");
		cMap.put( "Uruguay", "UY");
		cMap.put( "Uzbekistan", "UZ");
		cMap.put( "Holy See (Vatican City State)", "VA");
		cMap.put( "Saint Vincent & Grenadines", "VC");
		cMap.put( "Venezuela", "VE");
		cMap.put( "Virgin Islands (British)", "VG");
		cMap.put( "Virgin Islands (USA)", "VI");
		cMap.put( "Vietnam", "VN");
		cMap.put( "Vanuatu", "VU");
		cMap.put( "Wallis And Futuna Islands", "WF");
		cMap.put( "Samoa", "WS");
		cMap.put( "Yemen", "YE");
		cMap.put( "Mayotte", "YT");
		cMap.put( "Yugoslavia", "YU");
		cMap.put( "South Africa", "ZA");
		cMap.put( "Zambia", "ZM");
		cMap.put( "Zaire", "ZR");
		cMap.put( "Zimbabwe", "ZW");
	}
}
