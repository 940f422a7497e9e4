/*
 * Exposes LanguageDetector unchanged under the bean package, adding no members.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.util.LanguageDetector;

public class LanguageDetectorBean extends LanguageDetector {

}
