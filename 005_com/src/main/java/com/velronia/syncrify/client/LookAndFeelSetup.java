package com.velronia.syncrify.client;

import java.io.PrintStream;

import javax.swing.UIManager;

import unnamed.StringDecoder;

/**
 * Sets the Swing look and feel.
 * 
 */
public class LookAndFeelSetup {
	public static int state = 20;

	private static final String lookAndFeelOverride = null;


	/**
	 * Sets the look and feel. A look and feel named by a system property is
	 * tried first; otherwise one of the installed look and feels is picked
	 * according to further system properties, falling back to the system
	 * look and feel.
	 *
	 * @return true if a LookAndFeel was set, false if setting it failed
	 */
	public static boolean applyLookAndFeel() {
		String systemLookAndFeelClassName = null;
		String className = null;
		String installedLookAndFeelName = null;
		boolean javaPlasticLookAndFeel = false;
		boolean motifLookAndFeel = false;
		boolean nativeLookAndFeel = false;

		try {

			// a look and feel named by system property takes precedence
			systemLookAndFeelClassName = System.getProperty(StringDecoder.xorDecode(""));
			if (systemLookAndFeelClassName != null) {

				try {
					UIManager.setLookAndFeel(systemLookAndFeelClassName);
					return true;

				}
				catch (Throwable ex) {
					System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(systemLookAndFeelClassName)
					      .append(StringDecoder.xorDecode("")).append(ex.getMessage()).toString());
				}

			}

			className = lookAndFeelOverride;
			if (className == null) {

				nativeLookAndFeel = System.getProperty(StringDecoder.xorDecode(""), "").equals(StringDecoder.xorDecode(""));
				javaPlasticLookAndFeel = System.getProperty(StringDecoder.xorDecode(""), "").equals(StringDecoder.xorDecode(""));
				motifLookAndFeel = System.getProperty(StringDecoder.xorDecode(""), "").equals(StringDecoder.xorDecode(""));

				System.out.println(StringDecoder.xorDecode(""));
				// list the installed look and feels
				for (UIManager.LookAndFeelInfo slf : UIManager.getInstalledLookAndFeels()) {
					installedLookAndFeelName = slf.getName();
					System.out.println(new StringBuilder(String.valueOf(installedLookAndFeelName)).append(StringDecoder.xorDecode(""))
					      .append(slf.getClassName()).toString());
				}
				System.out.println(StringDecoder.xorDecode(""));

				state = 20;
				if ((nativeLookAndFeel == false) && (javaPlasticLookAndFeel == false) && (motifLookAndFeel == false)) {
					className = UIManager.getSystemLookAndFeelClassName();
				} else {
					try {
						for (UIManager.LookAndFeelInfo gtkLookAndFeelInfo : UIManager.getInstalledLookAndFeels()) {
							if (StringDecoder.xorDecode("").equals(gtkLookAndFeelInfo.getName()) && (nativeLookAndFeel == true)) {
								className = gtkLookAndFeelInfo.getClassName();
								state = 24;
								break;
							}
							else if (StringDecoder.xorDecode("").equals(gtkLookAndFeelInfo.getName()) && (javaPlasticLookAndFeel == true)) {
								className = gtkLookAndFeelInfo.getClassName();
								state = 24;
								break;
							}
							else if (StringDecoder.xorDecode("").equalsIgnoreCase(gtkLookAndFeelInfo.getName()) && (motifLookAndFeel == true)) {
								className = gtkLookAndFeelInfo.getClassName();
								state = 24;
								break;

							}
						}

					}
					catch (Exception ex) {
						// fall back to the system look and feel
						className = UIManager.getSystemLookAndFeelClassName();
					}
				}

			} // if lookAndFeelOverride is null

			UIManager.setLookAndFeel(className);

		}
		catch (Throwable ex) {
			System.err.println(new StringBuilder(StringDecoder.xorDecode("")).append(lookAndFeelOverride)
			      .append(StringDecoder.xorDecode("")).append(ex.getMessage()).toString());
			return false;
		}

		return true;
	}

}
