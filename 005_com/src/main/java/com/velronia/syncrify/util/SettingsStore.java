/*
 * Loads a set of string properties once, when getInstance first creates the single store, and
 * answers many narrow queries from it. The constructor loads the properties and then, if the
 * stored expiry time has passed, replaces them with a set holding only that time, dropping every
 * other loaded setting. Most getters follow one pattern: with no properties, or for many of them
 * an empty set, they return a JVM system property or a locale-derived default. Otherwise they
 * return the stored property with that default. The boolean flag methods compare one stored
 * property with a fixed value.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * Holds optional settings read from a properties file in the current working directory or, if that file
 * doesn't exist, from a resource on the classpath.
 */
public class SettingsStore {
    private static final String EMPTY_PREFIX = "";
    private static final String EMPTY_SUFFIX = "";
    public static final String EMPTY = "";
    
    private static SettingsStore instance = null;
    
    /**
     * loadProperties assigns an empty Properties before it can return, so a failed or skipped load
     * leaves this empty rather than null; the size() checks below are what detect that case.
     */
    private Properties properties = null;
    
    public boolean isNotEnabled() {
        if (properties == null) {
            return true;
        }
        
        // Returns true when nothing is loaded; otherwise it returns true when the stored flag,
        // read with a fixed default, equals a fixed value, ignoring case.
        String flagValue = properties.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
        return flagValue.equalsIgnoreCase(StringDecoder.xorDecode(""));
        
    }

    public boolean isBlankFlag() {
        if (properties == null) {
            return true;
        }
        
        String flagValue = properties.getProperty(StringDecoder.xorDecode(""), EMPTY);
        return flagValue.equalsIgnoreCase(EMPTY);
        
    }

    
    public String expandEnvVars(String input) {
        if (properties == null || properties.size() == 0) {
            return input;
        }

        // The stored property, when present, replaces the caller's input before any expansion.
        input = getProperties().getProperty(StringDecoder.xorDecode(""), input);
        // The text between '%' delimiters names an environment variable. When it is set, the token
        // wrapped in the fixed prefix and suffix is replaced by the variable's value; otherwise
        // the string is returned unexpanded.
        String token = CommonUtil.extractDelimited(input, '%', '%', true);
        String value = System.getenv(token);
        if (value == null) {
            return input;
        }
        return CommonUtil.replaceAll(input, new StringBuilder(StringDecoder.xorDecode("")).append(token).append(StringDecoder.xorDecode("")).toString(), value);
    }

    
    public static SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore();
        }
        
        return instance;
    }
    
    /**
     * Country defaults to the JVM locale's country, or to a fixed value when the locale has none.
     * A system property overrides it only when no properties were loaded.
     */
    public String getCountry2() {
        String country = Locale.getDefault().getCountry();
        if (country == null || country.trim().length() == 0) {
            country = StringDecoder.xorDecode("");
        }
        
        if (properties == null || properties.size() == 0) {
        	return System.getProperty(StringDecoder.xorDecode(""), country);
        }
        
        return getProperties().getProperty(StringDecoder.xorDecode(""), country);
    }
    
    /**
     * The caller's fallback is the default both for the system property and for the stored
     * property.
     */
    public String getPropertyWithFallback(String fallback) {
		if (properties == null || properties.size() == 0) {
			return System.getProperty(StringDecoder.xorDecode(""), fallback);
		}
        
        return properties.getProperty(StringDecoder.xorDecode(""), fallback);
    }
    
    public boolean isEmptyValue() {
        if (properties == null) {
            return true;
        }
        
        String flagValue = properties.getProperty(StringDecoder.xorDecode(""), EMPTY);
        return flagValue.equalsIgnoreCase(EMPTY);
        
    }

    
    public boolean isMatchingFlag() {
        if (properties == null) {
            return false;
        }
        
        // Unlike isNotEnabled and isBlankFlag, a null store answers false here.
        String flagValue = properties.getProperty(StringDecoder.xorDecode(""), "");
        if (flagValue.equals(StringDecoder.xorDecode(""))) {
            return true;
        }

        return false;
    }
 
    /**
     * Order matters here: the expiry check reads the properties that loadProperties has just
     * filled.
     */
    private SettingsStore() {
        // Read Properties
        loadProperties();
        
        // Check the expiration time 
        resetIfExpired();

    }
    
    /**
     * Unlike getCountry2, the language falls back to the system property both when nothing was
     * loaded and when the stored override is blank.
     */
    public String getLanguage2() {
        String language = Locale.getDefault().getLanguage();
        if (language == null || language.trim().length() == 0) {
            language = EMPTY;
        }
        
        if (properties == null || properties.size() == 0) {
            return System.getProperty(StringDecoder.xorDecode(""), language);
        }
        
        String customLanguage = getProperties().getProperty(StringDecoder.xorDecode(""), EMPTY);
        if (customLanguage.equals(EMPTY)) {
            return System.getProperty(StringDecoder.xorDecode(""), language);
        } 
        
        return getProperties().getProperty(StringDecoder.xorDecode(""), language);
        
    }
    
    public boolean isEmptyProperty() {
        if (properties == null) {
            return true;
        }
        
        String flagValue = properties.getProperty(StringDecoder.xorDecode(""), EMPTY);
        return flagValue.equals(EMPTY);
        
    }
    
    private void loadProperties() {
	    File file = new File(StringDecoder.xorDecode(""));
	    properties = new Properties();
	    
	    // When the file is missing, a system property matching a fixed value turns off the
	    // classpath fallback and leaves the store empty.
	    if (! file.exists()) {
	        URL url = null;
	        
            if (System.getProperty(StringDecoder.xorDecode(""), EMPTY).equals(StringDecoder.xorDecode("")))
                return;
	        
	        try {
                LoggingFW.log(20000, EMPTY, new StringBuilder(StringDecoder.xorDecode("")).append(getClass().getName()).toString());
                // Throwable is caught so that a failing resource lookup is only logged; url stays
                // null, and the next check ends the load with an empty store.
                url = getClass().getResource(StringDecoder.xorDecode(""));
	            
	        } catch (Throwable t) {
	            LoggingFW.log(40000, this, t.getMessage(), t);
	            
	        }
	        
	        if (url == null) {
	            LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode(""));
	        	return;
	        }
	        
	        LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode(""));
	        try {
	            InputStream inputStream = url.openStream();
		        properties.load(inputStream);
		        inputStream.close();
		        LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
	            
	        } catch (IOException ioe) {
	            LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
	        }

	        return;
	    } 
	    
	    // File exists, read it.
		try {
	        // The file takes precedence; the classpath resource is consulted only when the file
	        // does not exist.
	        InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
	        properties.load(inputStream);
	        inputStream.close();
	        LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
		
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
			return;
			
		}
	    
	}

    public String getDefaultString() {
        String defaultString = StringDecoder.xorDecode("");
        if (properties == null || properties.size() == 0) {
            return System.getProperty(StringDecoder.xorDecode(""), defaultString);
        }
            
        return getProperties().getProperty(StringDecoder.xorDecode(""), defaultString);
    }

	private void resetIfExpired() {
        if (properties == null)
            return;

	    // getExpiryTime returns 0 for a missing or unparsable value and -1 with no properties, so
	    // both cases skip the reset.
	    long expirationTime = getExpiryTime();
	    if (expirationTime <= 0) // No value
	        return;
	        
	    // There is value and it has expired, reset it.
	    if (expirationTime < System.currentTimeMillis()) {
            // The stale settings are dropped, and only the expiry time is kept, stored as its
            // decimal string.
            properties = new Properties();
            properties.put("", EMPTY + expirationTime);
	        return;
	    }
	}
	
	public String getVersionString() {
		if (properties == null) {
			// With no properties this reads a system property instead, using the same fixed
			// default.
			return System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		}
		return getProperties().getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
	}
	
	public String getRawProperty() {
		if (properties == null)
			return null;
		else 
			return getProperties().getProperty(StringDecoder.xorDecode(""));
	}

	public String getPropertyForCode(int code) {
	    // The key is the code wrapped in a fixed prefix and suffix. With no stored value, or a
	    // blank one, codes 16, 32, 64, 128 and 256 each get a built-in string and any other code
	    // gets EMPTY; for example, code 8 with nothing stored returns EMPTY.
	    String key = new StringBuilder(StringDecoder.xorDecode("")).append(code).append(StringDecoder.xorDecode("")).toString();        
	    if (properties == null || properties.size() == 0 || 
	        properties.getProperty(key) == null || properties.getProperty(key).trim().isEmpty()) {
            
	    	if (code == 16) {
	            return "";
	    		
	    	} else if (code == 32) {
	            return "";
	    		
	    	} else if (code == 64) {
	            return "";
	            
	    	} else if (code == 128) {
	            return "";

	    	} else if (code == 256) {
	            return "";
	            
	    	}
	    	
	      return EMPTY;
	    }
	    
	    return getProperties().getProperty(key);
	
	}

	public String getPropertyOrDefault(String defaultString) {
	    if (properties == null || properties.size() == 0)
	        return System.getProperty(StringDecoder.xorDecode(""), defaultString);
	        
	    return getProperties().getProperty(StringDecoder.xorDecode(""), defaultString);
	}

	/**
	 * @return the expiration time, 0 if it can't be parsed, or -1 if no properties were loaded
	 */
	public long getExpiryTime() {
	    if (properties == null)
	        return -1;

		try {
			// Any exception from parseLong, such as one for a non-numeric stored value, becomes 0,
			// which resetIfExpired and checkExpiry both treat as no expiry.
			return Long.parseLong(getProperties().getProperty("", EMPTY)); 
		
		} catch (Exception e) {
		    return 0;
		}	
	}
	
	public String getBuildTag() {
		// Goes through getInstance, so it reads the shared store's properties, and it creates the
		// store if none exists yet.
		return getInstance().getProperties().getProperty(StringDecoder.xorDecode(""), EMPTY);
	}
    
	public String getDefaultValue() {
	    if (properties == null || properties.size() == 0)
	        return EMPTY;
	        
        return getProperties().getProperty(StringDecoder.xorDecode(""), EMPTY);
	}

	/** @return true if the stored expiration time (more than one day after the epoch) has passed */
    public boolean checkExpiry(boolean log) {
        long et = getExpiryTime();
        boolean expired = false;
        // With et at 0 or -1 the first test fails, so an unparsed or absent time never counts as
        // expired; a time of 90000000 would count once the clock passes it.
        if (et > 86400000L && et < System.currentTimeMillis())
        	expired = true;
        
        if (log && expired) {
        	LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
        }
        return expired;
    }


	/**
	 * Checks whether the flag is set and returns true or false accordingly
	 */
	public boolean isTrialMode() {
		if (properties == null)
			return false;
		
		// True only for an exact, case-sensitive match, whereas isNotEnabled and isBlankFlag use
		// equalsIgnoreCase.
		String flagValue = getProperties().getProperty(StringDecoder.xorDecode(""), EMPTY);
		if (flagValue.equals(StringDecoder.xorDecode("")))
			return true;

		return false;	
	}
	
	public String getTrimmedProperty() {
	    if (properties == null)
	        return System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));

        String value = getProperties().getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
        if (value.endsWith(""))
            return value;
        
        return new StringBuilder().append(value).append("").toString();
         
	}

	public boolean isFlagEnabled() {
	    if (properties == null) {
	        return false;
	    }
	    
        String flagValue = properties.getProperty(StringDecoder.xorDecode(""), EMPTY);
        return flagValue.equals(StringDecoder.xorDecode(""));
        
	}
	
	public String getDisplayName() {
	    if (properties == null || properties.size() == 0) {
	        return System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
	    }
	    
        return getProperties().getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
        
	}
	
	public boolean isAbsent() {
	    if (properties == null) {
	        return true;
	    }
	    
        String flagValue = properties.getProperty(StringDecoder.xorDecode(""), EMPTY);
        return flagValue.equalsIgnoreCase(EMPTY);
        
	}

	public boolean isNotLicensed() {
        if (properties == null) {
            return true;
        }
        
        String flagValue = properties.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
        
        return flagValue.equalsIgnoreCase(StringDecoder.xorDecode(""));

	}

	/**
	 * @return the properties stored at the time the store was loaded
	 */
	public Properties getProperties() {
		// Returns the live Properties object, not a copy, so changes made through it are seen by
		// every getter.
		return properties;
	}

}
