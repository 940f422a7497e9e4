/*
 * Builds and checks license keys made of six tokens: three hash checks (tokens 0, 2 and 4), a
 * prefix followed by a two-digit check digit (token 1), a six-digit day count from a fixed base
 * date (token 3), and a last token that ends in a four-digit zero-padded key count (token 5).
 * buildCode and verifyKey both feed their inputs through appendParts, so a key passes only when
 * its stored hashes equal ones recomputed from the product name, a salt, and the count, check
 * digit and prefix read back out of the key. generateKey uses the formatted expiry date as that
 * salt, and verifyKey puts the same formatted date in place of the version for dated keys, which
 * lets the two agree. The static expiryMillis is shared state read during verification.
 */
package com.velronia.commons.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import unnamed.StringDecoder;

public class LicenseKeyGenerator {
    
    /**
     * Shared by every instance; when positive and already in the past, verifyKey rejects dated
     * keys whose token 1 equals one fixed value, and zero turns that check off.
     */
    public static long expiryMillis = 0;
    
    /**
     * Demonstration run that builds a code without an expiry date plus keys dated thirty days
     * ahead and thirty days back, prints them and verifies each with a four-character prefix; the
     * past-dated key is expected to fail.
     */
    public static void main(String[] args) {
        LicenseKeyGenerator lkg = new LicenseKeyGenerator();
        int numKeys = 1;
        String code = lkg.buildCode(StringDecoder.decode(""), StringDecoder.decode(""), numKeys, null, 1, StringDecoder.decode(""), false);
        // The 1000l long literal keeps the product at 2,592,000,000 ms, which would overflow int
        // arithmetic.
        String keyInfinite = lkg.generateKey(StringDecoder.decode(""), numKeys, new Date(System.currentTimeMillis() + 1000l * 60 * 60 * 24 * 30), 1, StringDecoder.decode(""));
        String keyExpired = lkg.generateKey(StringDecoder.decode(""), numKeys, new Date(System.currentTimeMillis() - 1000l * 60 * 60 * 24 * 30), 1, StringDecoder.decode(""));
        System.out.println(StringDecoder.decode("") + code);
        System.out.println(StringDecoder.decode("") + keyInfinite);
        if(lkg.verifyKey(code, StringDecoder.decode(""), StringDecoder.decode(""), 4)) {
            System.out.println(StringDecoder.decode(""));
        } else {
            System.out.println(StringDecoder.decode(""));
        }
        if(lkg.verifyKey(keyInfinite, StringDecoder.decode(""), StringDecoder.decode(""), 4)) {
            System.out.println(StringDecoder.decode("") + lkg.getExpiryDate(keyInfinite));
        } else {
            System.out.println(StringDecoder.decode(""));
        }
        if(!lkg.verifyKey(keyExpired, StringDecoder.decode(""), StringDecoder.decode(""), 4)) {
            System.out.println(StringDecoder.decode(""));
        }
    }
    
    /**
     * Reads the two characters at offset i of token 1 as a number; verifyKey passes the prefix
     * length, so for token 1 "ABCD01" and i = 4 the result is 1. Returns -1 when the key does not
     * split into six tokens, token 1 is too short or the characters are not digits.
     */
    public int parseTwoDigits(String str, int i) {
        
        Tokenizer tokenizer = getTokens(str);
        
        if(tokenizer == null) return -1;
        
        String part = tokenizer.getToken(1);
        
        if(part.length() < i + 2) {
            return -1;
        }
        
        try {
            return Integer.parseInt(part.substring(i, i+2));
        } catch (Exception ex) {
            return -1;
        }
    }
    
    
    /**
     * Base date from which day offsets are counted
     * 
     * @return calendar set to the base date
     */
    private GregorianCalendar getBaseCalendar() {
        return new GregorianCalendar(2010, 0, 1); 
    }
    
    /**
     * Computes three hashes, each keyed by productName, and appends them to the caller's buffers;
     * the second hashes an encoded form of the first input and the third reorders the fields, so
     * all three depend on every argument. buildCode and verifyKey must pass the same values for
     * the hashes to match.
     */
    private void appendParts(String productName, String salt, int count, int checkDigit, String prefix, StringBuffer part1, StringBuffer part2, StringBuffer part3) {
        // The count is zero-padded to three characters here, so 5 becomes "005", while the third
        // input uses it unpadded.
        String input123 = productName + salt + CommonUtil.padLeft(count + "", 3, '0') + checkDigit + prefix;
        String input4 = FileUtils.encode(input123);
        String input5 = checkDigit + StringDecoder.decode("") + count + FileUtils.encode(salt) + productName + prefix;
        String check1 = FileUtils.hash(input123, productName);  
        String check2 = FileUtils.hash(input4, productName);  
        String check3 = FileUtils.hash(input5, productName);  
        
        part1.append(check1);
        part2.append(check2);
        part3.append(check3);
        
    }
    
    public Date farFutureDate() {
        return new GregorianCalendar(2222, 1, 1).getTime();
    }
    
    /**
     * Token 3 holds days since the base date: 0 means no expiry and yields the far-future date,
     * and 30 yields the base date plus 30 days. Returns null for a null key, a key without six
     * tokens or a non-numeric token 3.
     */
    public Date getExpiryDate(String key) {
        
        if(key == null) return null;
        
        Tokenizer tokenizer = getTokens(key);
        
        if(tokenizer == null) return null;
        
        try {
            int numDays = Integer.parseInt(tokenizer.getToken(3));
            if(numDays == 0) {
                return farFutureDate();
            }
            Calendar c = getBaseCalendar();
            c.add(Calendar.DATE, numDays);
            return c.getTime();
        } catch (Exception ex) {
            return null;
        }
        
    }
    
    /**
     * Split the code into tokens and return them if there are exactly six, null otherwise
     * 
     * @param str
     * @return
     */
    private Tokenizer getTokens(String str) {
        // Each caller checks for null here, so a malformed key makes it return its fallback value
        // instead of failing on a missing token.
        Tokenizer tokenizer = new Tokenizer(str, "");
        if(tokenizer.countTokens() != 6) {
            return null;
        }
        return tokenizer;
    }
    
    
    /**
     * Returns the first checkDigit characters of token 1, the prefix buildCode writes ahead of the
     * two-digit check digit; the length test requires both to be present, so "ABCD01" with 4 gives
     * "ABCD".
     */
    private String getPrefix(String str, int checkDigit) {
        
        if(str == null) return null;
        
        Tokenizer tokenizer = getTokens(str);
        
        if(tokenizer == null) return null;
        
        if(tokenizer.getToken(1).length() < checkDigit + 2) {
            return null;
        }
        return tokenizer.getToken(1).substring(0, checkDigit);
    }
    
    
    /**
     * Reads characters 2 to 5 of token 5 as the key count, and returns 0 when the key is
     * malformed, that token is shorter than six characters or the characters are not numeric.
     */
    private int getNumberOfKeys(String str) {
        if(str == null) return 0;
        
        Tokenizer tokenizer = getTokens(str);
        
        if(tokenizer == null) return 0;
        if(tokenizer.getToken(5).length() < 6) {
            return 0;
        }
        
        try {
            return Integer.parseInt(tokenizer.getToken(5).substring(2, 6));
        } catch (Exception ex) {
            return 0;
        }
        
    }
    
    /**
     * @param date input
     * @param daysToAdd The number of days to add to the date
     * @return Input: date Output: Number of days since the base date 
     */
    public String formatDaysOffset(Date date, int daysToAdd) {
        // Gives the days from the base date to date plus daysToAdd, zero-padded to six digits: 100
        // days with daysToAdd 1 gives "000101".
        long dateStamp = CommonUtil.daysBetween(getBaseCalendar().getTime(), date) + daysToAdd;
        String stamp = CommonUtil.padLeft(dateStamp + "", 6, '0');
        return stamp;
    }
    
    
    /**
     * @param date input
     * @return Input: date Output: Number of days since the base date 
     */
    public String formatDate(Date date) {
        // Same six-digit form as formatDaysOffset, without an added offset.
        long dateStamp = CommonUtil.daysBetween(getBaseCalendar().getTime(), date, false);
        String stamp = CommonUtil.padLeft(dateStamp + "", 6, '0');
        return stamp;
    }
    
    /**
     * Build the code
     * 
     * @param productName
     * @param salt
     * @param numKeys
     * @param tillDate
     * @param checkDigit
     * @param prefix
     * @param isFirst
     * @return
     */
    public String buildCode(String productName, String salt, int numKeys, Date tillDate, int checkDigit, String prefix, boolean isFirst) {
        
        StringBuffer part1 = new StringBuffer();
        StringBuffer part2 = new StringBuffer();
        StringBuffer part3 = new StringBuffer();
        String expiryStr = "";
        
        /*
         * Compute the three check parts of the code
         */
        appendParts(productName, salt, numKeys, checkDigit, prefix, part1, part2, part3);
        
        // Without tillDate the expiry field is a fixed value; otherwise it is the day count,
        // pushed one day later unless isFirst is set.
        if(tillDate == null) {
            expiryStr = StringDecoder.decode("");
        } else {
            expiryStr = formatDaysOffset(tillDate, isFirst ? 0 : 1);
        }
        
        /*
         * Build the key
         */
        String key = part1.toString() + "" + 
        prefix + CommonUtil.padLeft(checkDigit + "", 2, '0') + "" + part2.toString() + "" + 
        expiryStr + "" + part3.toString() + StringDecoder.decode("") + 
        CommonUtil.padLeft(numKeys + "", 4, '0');
        // The whole key is uppercased, which is why verifyKey compares the hash tokens ignoring
        // case.
        return key.toUpperCase();
    }
    
    /**
     * Verify a key
     * 
     * @param key to verify
     * @param productName
     * @param version
     * @param numDigits
     * @return true if valid, false otherwise
     */
    public boolean verifyKey(String key, String productName, String version, int numDigits) {
        
        Tokenizer tokenizer = getTokens(key);
        
        if(tokenizer == null) {
            return false;
        }
        
        Date d = null;
        
        // Build a version appropriate string
        try {
            // Token 3 must be numeric; a parse failure lands in the catch below and rejects the
            // key.
            int numUnits = Integer.parseInt(tokenizer.getToken(3));
            d = getExpiryDate(key);
            
            // For any product name other than three fixed ones, a positive day count enforces
            // expiry and swaps the caller's version for the formatted expiry date, the same salt
            // generateKey used; for those three names token 3 is replaced instead and the caller's
            // version stays the salt.
            if(!(productName.equals(StringDecoder.decode("")) || productName.equals(StringDecoder.decode("")) || productName.equals(StringDecoder.decode("")))) {
                if(numUnits > 0) {
                    // A date already in the past rejects the key before any hash is computed.
                    if(d.getTime() < System.currentTimeMillis()) {
                        return false;
                    }
                    if(expiryMillis > 0 && expiryMillis < System.currentTimeMillis() && tokenizer.getToken(1).equals(StringDecoder.decode(""))) {
                        return false;
                    }
                    version = CommonUtil.formatDate(d.getTime());
                }
            } else {
                if(tokenizer.countTokens() == 6) {
                    // Token 3 is swapped for a fixed value in the key that the helpers below read
                    // back; tokens 1 and 5, which they read, are carried over unchanged.
                    key =
                        tokenizer.getToken(0) + "" + tokenizer.getToken(1) + "" + tokenizer.getToken(2) + 
                        StringDecoder.decode("") + 
                        tokenizer.getToken(4) + "" + tokenizer.getToken(5);
                }
            }
        } catch (Exception ex) {
            return false;
        }
        
        StringBuffer blob1 = new StringBuffer();
        StringBuffer blob2 = new StringBuffer();
        StringBuffer blob3 = new StringBuffer();
        // Recomputes the three hashes from the count, check digit and prefix stored in the key;
        // numDigits is the prefix length, so it also locates the check digit right after it.
        appendParts(productName, version, getNumberOfKeys(key), parseTwoDigits(key, numDigits), getPrefix(key, numDigits), blob1, blob2, blob3);
        
        // When a fixed system property holds a fixed value, the recomputed hashes are printed.
        if(System.getProperty(StringDecoder.decode("")) != null && System.getProperty(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {
            System.out.println(StringDecoder.decode("") + blob1 + StringDecoder.decode("") + blob2 + StringDecoder.decode("") + blob3);
        }
        
        String k1 = tokenizer.getTokenOrDefault(0, StringDecoder.decode(""));
        String k2 = tokenizer.getTokenOrDefault(2, StringDecoder.decode(""));
        String k3 = tokenizer.getTokenOrDefault(4, StringDecoder.decode(""));
        // Tokens 0, 2 and 4 must all equal the recomputed hashes, ignoring case because buildCode
        // uppercased them.
        if(k1.equalsIgnoreCase(blob1.toString()) && k2.equalsIgnoreCase(blob2.toString()) && k3.equalsIgnoreCase(blob3.toString())) {
            return true;
        }
        
        return false;
        
    }
    
    /**
     * Builds a key whose salt is the formatted tillDate, so verifyKey can recreate it from the
     * expiry token; tillDate must not be null because its time is read first.
     */
    public String generateKey(String productName, int numKeys, Date tillDate, int checkDigit, String stringLicense) {
        String ver = CommonUtil.formatDate(tillDate.getTime());
        String key = buildCode(productName, ver + "", numKeys, tillDate, checkDigit, stringLicense, true);
        
        String seed = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
        
        // Under one fixed system property value and product name, the day count in token 3 is
        // raised by one, so "000100" becomes "000101", and the tokens are rejoined in their
        // original order, giving the same day count buildCode writes when isFirst is false.
        if(seed.equalsIgnoreCase(StringDecoder.decode("")) && productName.equalsIgnoreCase(StringDecoder.decode(""))) {
            Tokenizer tokenizer = new Tokenizer(key, "");
            if(tokenizer.countTokens() == 6) {
                String call = tokenizer.getToken(3);
                int num = CommonUtil.toInt(call, 0);
                num++;
                
                String newCall=CommonUtil.padLeft(num + "", 6, '0');
                key = tokenizer.getToken(0) + "" + 
                tokenizer.getToken(1) + "" + 
                tokenizer.getToken(2) + "" + 
                newCall + "" + 
                tokenizer.getToken(4) + "" + 
                tokenizer.getToken(5);
            }
        }
        return key;
    }
    
}
