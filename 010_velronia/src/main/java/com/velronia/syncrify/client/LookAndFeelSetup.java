/*
 * Chooses and installs a Swing look and feel. applyLookAndFeel first tries a class name from a
 * system property and returns if that succeeds. Otherwise it prints the installed look and feels,
 * evaluates three system property comparisons, and picks the first installed entry whose name fits
 * a comparison that held, which sets lookAndFeelState to 24. When no comparison holds, or the
 * search throws, it uses the system look and feel instead.
 */
package com.velronia.syncrify.client;

import javax.swing.UIManager;

import unnamed.StringDecoder;

/**
 * Picks a look and feel among the installed ones, depending on system properties,
 * and sets it into the UIManager. Further we keep which look and feel state was applied
 * in this class for the rest of the GUI components.
 *
 */
public class LookAndFeelSetup {
	
	// 20 by default, 24 once a matching installed look and feel was picked
	public static int lookAndFeelState;	

	/**
	 * This is always null, so the branch that searches the installed look and feels runs whenever
	 * the override did not apply.
	 */
	private static final String defaultLookAndFeel = null;
	
	static {
		lookAndFeelState = 20;		
	}	
	
	public static void applyLookAndFeel(){
		
		try{
			String lnf = null ;
			String overrideLnf = System.getProperty(StringDecoder.decode(""));
			if(overrideLnf != null){
				try{
					UIManager.setLookAndFeel(overrideLnf);
					// A successful override returns without touching lookAndFeelState, which keeps
					// its current value.
					return;
				}catch(Throwable t){
					System.out.println(StringDecoder.decode("") + overrideLnf + StringDecoder.decode("") + t.getMessage());
				}
				
			}
			
			lnf = defaultLookAndFeel;			
			if(lnf == null){
				boolean primaryMatch 	= System.getProperty (StringDecoder.decode(""), "").equals(StringDecoder.decode(""));
				boolean secondaryMatch 	= System.getProperty (StringDecoder.decode(""), "").equals(StringDecoder.decode(""));
				boolean tertiaryMatch	= System.getProperty (StringDecoder.decode(""), "").equals(StringDecoder.decode(""));
				System.out.println(StringDecoder.decode(""));
				UIManager.LookAndFeelInfo[] lfis = UIManager.getInstalledLookAndFeels ();			
                for (UIManager.LookAndFeelInfo feel: lfis)
                	System.out.println(feel.getName() + StringDecoder.decode("") + feel.getClassName());
                System.out.println(StringDecoder.decode(""));
				// The state is reset before the search, so a call that finds no match leaves it at
				// 20.
				lookAndFeelState = 20;
				if (primaryMatch || secondaryMatch || tertiaryMatch){
					try {
						lfis = UIManager.getInstalledLookAndFeels();
						// The first installed entry that fits any enabled case wins. If none fits,
						// lnf stays null.
						for (UIManager.LookAndFeelInfo info : lfis) {
							if (StringDecoder.decode("").equals(info.getName()) && primaryMatch) {
								lnf = info.getClassName();
								lookAndFeelState = 24;
								break;
							}else if (StringDecoder.decode("").equals(info.getName()) && secondaryMatch) {
								lnf = info.getClassName();
								lookAndFeelState = 24;
								break;
							}else if (StringDecoder.decode("").equalsIgnoreCase(info.getName())  && tertiaryMatch) {
								lnf = info.getClassName();
								lookAndFeelState = 24;
								break;
							}
						}					
					} catch (Exception e) {
						lnf = UIManager.getSystemLookAndFeelClassName();
					}
				}else{
					// When none of the three checks holds, the system look and feel is used
					// directly.
					lnf = UIManager.getSystemLookAndFeelClassName();
				}						
			}
			UIManager.setLookAndFeel(lnf);
		}catch(Throwable t){
			// Any failure while choosing or setting the look and feel is printed to standard error
			// instead of being thrown to the caller.
			System.err.println(StringDecoder.decode("") + defaultLookAndFeel + StringDecoder.decode("") + t.getMessage());
		}
	}

}
