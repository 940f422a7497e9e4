/*
 * Scores a single decoded sample with one LanguageDetector, expecting a positive score for
 * chinese, russian and indian and exactly zero for arabic. It then scores two further messages for
 * chinese, first with ignoreCase off and then on. Each score is printed only after its assertion
 * passes, so a failing assertion stops the printing.
 */
package com.velronia.commons.util;

import java.io.UnsupportedEncodingException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class LanguageDetectorTest extends TestCase {
    public void testDetectLanguage() {
        byte[] bytes = HexCodec.decode(StringDecoder.decode("").toCharArray()); // This  contains a mix of chinese russian and indian and should have positive score under all three languages
        try {

            // The bytes become a String through the named charset. An unknown charset name throws
            // UnsupportedEncodingException, which is reported through fail.
            String message = new String(bytes, "");
            LanguageDetector detector = new LanguageDetector();

            // Scoring Chinese
            int score = detector.score(message, LanguageDetector.Languages.chinese);                     
            assertTrue(score > 0);
            System.out.println(new StringBuilder(StringDecoder.decode("")).append(score).append(StringDecoder.decode("")).toString());

            // Scoring Russian
            score = detector.score(message, LanguageDetector.Languages.russian);                     
            assertTrue(score > 0);
            System.out.println(new StringBuilder(StringDecoder.decode("")).append(score).append(StringDecoder.decode("")).toString());

            // Scoring Indian
            score = detector.score(message, LanguageDetector.Languages.indian);                      
            assertTrue(score > 0);
            System.out.println(new StringBuilder(StringDecoder.decode("")).append(score).append(StringDecoder.decode("")).toString());

            // Scoring Arabic
            score = detector.score(message, LanguageDetector.Languages.arabic);                          
            // Arabic must score exactly zero, so none of the sample's characters may count toward
            // Arabic.
            assertTrue(score == 0);
            System.out.println(new StringBuilder(StringDecoder.decode("")).append(score).append(StringDecoder.decode("")).toString());

            // Test again with case sensitive
            message = StringDecoder.decode("");
            // ignoreCase is a public field on the shared detector. It stays false for every later
            // call until it is set to true again.
            detector.ignoreCase = false;
            score = detector.score(message, LanguageDetector.Languages.chinese);                     
            assertTrue(score > 0);
            System.out.println(new StringBuilder(StringDecoder.decode("")).append(score).append(StringDecoder.decode("")).toString());

            // Test again ignoring case
            StringDecoder.decode("");
            message = StringDecoder.decode("");
            detector.ignoreCase = true;
            score = detector.score(message, LanguageDetector.Languages.chinese);                     
            assertTrue(score > 0);
            System.out.println(new StringBuilder(StringDecoder.decode("")).append(score).append(StringDecoder.decode("")).toString());
        } catch (UnsupportedEncodingException e) {
            // Turns the checked encoding exception into a test failure that carries the
            // exception's message.
            fail(e.getMessage());
        }
    }
}
