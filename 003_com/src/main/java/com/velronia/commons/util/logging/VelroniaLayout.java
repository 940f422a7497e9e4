package com.velronia.commons.util.logging;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Pattern layout that replaces the first "$L" in the formatted output with
 * the method name and line number of the code that called LoggingFW.
 */
public class VelroniaLayout extends PatternLayout {

	public VelroniaLayout(String pattern) {
		super(pattern);
	}
	
	public VelroniaLayout() {
		super();
	}

	@Override
	public String format(LoggingEvent event) {
		String result = super.format(event);

		String conversionPattern = getConversionPattern();
		// Because the test is posL > 0, a "$L" at the very start of the pattern (index 0) is left
		// unreplaced.
		int posL = conversionPattern.indexOf("$L");

		// Only done when "$L" appears in the pattern
		if (posL > 0) {
			int neededIndex = -1;
			// A new Throwable records the current call stack, which passes through log4j and
			// LoggingFW before reaching the code that logged.
			Throwable x = new java.lang.Throwable();
			x.fillInStackTrace();

			StackTraceElement[] stElement = x.getStackTrace();
			// Outermost LoggingFW frame; the frame after it is the caller
			for (int i = stElement.length - 1; i >= 0; i--) {
				if (stElement[i].getClassName().equals("com.velronia.commons.util.logging.LoggingFW")) {
					neededIndex = i;
					break;
				}
			}

			// Nothing is replaced when no LoggingFW frame is found or it is frame 0.
			if (neededIndex > 0) {
				StringBuffer lBuf = new StringBuffer(100);
				lBuf.append(stElement[neededIndex+1].getMethodName()).append("(Line: ");
				lBuf.append(stElement[neededIndex+1].getLineNumber()).append(")");
				// replaceFirst reads "$" in the replacement as a group reference, so text
				// containing one is skipped and "$L" stays in the output.
				if (lBuf.toString().indexOf("$") == -1) {
					result = result.replaceFirst("\\$L", lBuf.toString());
				}
			}
		}

		return result;
	}
}
