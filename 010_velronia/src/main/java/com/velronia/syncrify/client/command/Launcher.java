package com.velronia.syncrify.client.command;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;

import unnamed.StringCodec;

public class Launcher {

	/** This tells the Launchers that the application has successfully started */
	public static boolean started = false;
	
	/** Singleton Reference */
	private static Launcher instance = null;

	/** The delegate */
	private ClientDelegate delegate = null;

	public static final String EMPTY = "";

	private Launcher(String[] args) {
		super();
		delayStart(args);
		syncDescriptorFile();
		renameLegacyFile();
		migrateDataFiles();

		// An optional argument requests a sync between the installed file and the app's home
		for (String arg : args) {
			if (arg.equalsIgnoreCase(StringCodec.decode(""))) {
				syncFiles();
				break;
			}
		}		

		loadDelegate(args);

		// Flag existence to launchers.
		started = true;
	}

	/**
	 * Makes sure the descriptor file exists and copies it to the app's home
	 * directory when it is newer than the copy there.
	 */
	private void syncDescriptorFile() {

		File descriptor = new File(System.getProperty(StringCodec.decode(""), StringCodec.decode("")), ClientDelegate.INSTALLED_FILE_NAME);
		File orig = new File(getAppHome()+ "", ClientDelegate.HOME_FILE_NAME);
		
		
        if (!descriptor.exists()) {

        	try {
        		System.err.println(StringCodec.decode("") + descriptor.getAbsolutePath() + StringCodec.decode(""));
            	File outputFile = new File(StringCodec.decode(""));
            	
        		PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(outputFile)));
            	pw.write(StringCodec.decode("") + descriptor.getAbsolutePath() + StringCodec.decode(""));
            	pw.flush();
            	pw.close();

        	} catch (Throwable t) {
        		System.err.println(t.getMessage());
        	}
        	
        }

		if (orig.exists()) {
			if (descriptor.lastModified() > orig.lastModified()) {

		        // Descriptor file modified
		        if (!orig.delete()) {
		        	System.out.println(StringCodec.decode("") + orig);
		        	return;
		        }
			} else {
		        return; // we are done, everything is in sync
			}
		}

		orig.getParentFile().mkdirs();	
        if (descriptor.exists()) {
        	try {
        		copyFile(descriptor, orig);
        		// Keep the copy marked newer than the descriptor
        		orig.setLastModified(descriptor.lastModified() + 4000L);
        	} catch (IOException ioe) {
        		System.out.println(StringCodec.decode("") + ioe.getMessage());
        	}	
        }
	}



	/**
	 * Migrates the data file within the app's home directory.
	 */
	private void migrateDataFiles() {

		File prefs = new File(getAppHome() + "", ClientDelegate.HOME_FILE_NAME);
		File sibling = new File(getAppHome() + "", ClientDelegate.HOME_FILE_NAME);
		File legacy = new File(getAppHome()+ "", ClientDelegate.HOME_FILE_NAME);

		if (!sibling.getParentFile().exists() && !sibling.getParentFile().mkdirs()) {
			System.err.println(StringCodec.decode("") + prefs.getParent());
			return;
		}

		// Prefer the prefs file if both exist and the old data file could be deleted
		if (prefs.exists() && sibling.exists() && sibling.delete()) {
			try {
				copyFile(prefs, sibling);
			} catch (IOException e) {
				System.err.println(StringCodec.decode("") + prefs + StringCodec.decode("") + sibling);
			}
			return;
		}

		// If the data directory does not contain a data file, copy the legacy one
		if (!sibling.exists()) {
			try {
				copyFile(legacy, sibling);
			} catch (IOException e) {
				System.err.println(StringCodec.decode("") + legacy + StringCodec.decode("") + sibling);
			}
			return;
		}

		// If we are here, sibling file exists in the data directory. Replace it
		// when the legacy file is newer.
		if (sibling.lastModified() < legacy.lastModified()) {
			if (!sibling.delete()) {
				System.err.println(StringCodec.decode("") + sibling);
				return;
			}
			// copy from legacy to sibling
			try {
				copyFile(legacy, sibling);
			} catch (IOException e) {
				System.err.println(StringCodec.decode("") + legacy + StringCodec.decode("") + sibling);
			}
		}
	}

	private void copyFile(File source, File destination) throws IOException {

		FileInputStream fin = new FileInputStream(source);
		FileOutputStream fout = new FileOutputStream(destination);

		FileChannel srcChannel = fin.getChannel();
		FileChannel desChannel = fout.getChannel();
		srcChannel.transferTo(0, source.length(), desChannel);

		srcChannel.close();
		desChannel.close();
		fin.close();
		fout.close();
	}

	public String getDataDirectory() {

		String appFolder = System.getProperty(StringCodec.decode(""), EMPTY);
		
		if (appFolder == null || appFolder.length() == 0) {
						
			if (hasPrimaryOsMarker()) {

				// Explicitly provided environment variable
				appFolder = Launcher.getEnvHome(false);
				// Does the directory exists...if not then create appfolder
				File file;
				if (!(file = new File(appFolder)).exists()) {
					file.mkdirs();
				}
			}
		}

		// Fall back to the user home base
		String userHomeBase = EMPTY;
		if (appFolder == null || appFolder.length() == 0) {
			userHomeBase = getUserHomeBase();
			appFolder = userHomeBase;
		}
		String path = appFolder + System.getProperty(StringCodec.decode(""));
		File F = new File(path);
		if (!F.exists()) {

			if (hasPrimaryOsMarker() && appFolder.equals(userHomeBase)) {
				F = new File(Launcher.getEnvHome(false));
			}

			F.mkdirs();

			path = F.getAbsolutePath() + System.getProperty(StringCodec.decode(""));

		}

		return path;

	}

	



	private void delayStart(String args[]) {
		// Optionally pause startup by the number of milliseconds given after the marker argument
		int i = 0;
		for (i = 0; i < args.length; i++) {
			if (args[i].equals("")) {
				if (i+1 < args.length) {
					try {
						int delay = Integer.parseInt(args[i+1]);
						System.out.println(StringCodec.decode("") + delay + StringCodec.decode(""));
						Thread.sleep(delay);
						return;
					} catch (Exception e) {}
				}
			}
		}
	}




	
	public static void main(String[] args) {

		// Create the (one and only) instance of this Launcher and let it
		// load the appropriate delegate
		if (instance == null) {
			instance = new Launcher(args);
		}

		if (instance.delegate != null) {

			if (args.length > 0 && args[0].equalsIgnoreCase(StringCodec.decode(""))) {
				
					System.out.println(StringCodec.decode(""));
					runDelegate(args);
				
				
			} else {
				System.out.println(StringCodec.decode(""));

				instance.delegate.launch(args);	

			}

		} else {
			System.out.println(StringCodec.decode(""));
		}
	}

	/*
	 * Runs the delegate. If the Launcher has not been instantiated yet, then it
	 * is instantiated here first.
	 */
	public static void runDelegate(String args[]) {
		if (instance == null) {
			instance = new Launcher(args);
		}
		instance.delegate.run();
	}

	public static String getAppHome() {

		// Start from the configured system property
		String appFolder = System.getProperty(StringCodec.decode(""), EMPTY);
		
		if (appFolder == null || appFolder.length() == 0) {

			if (hasPrimaryOsMarker()) {
				// Explicitly provided environment variable
				appFolder = Launcher.getEnvHome(false);
				// Does the directory exists...if not then create it, unless the user home base exists
				File file;
				if (!(file = new File(appFolder)).exists()) {
					File file2 = new File(Launcher.getUserHomeBase());
					if (!file2.exists()) {
						file.mkdirs();
					} else {
						appFolder = null; // Don't use the environment variable
					}
				}
			}

			if ((appFolder == null || appFolder.length() == 0) && hasAltOsMarker()) {
				appFolder = Launcher.getDefaultHome(false);
				// Does the directory exists...if not then create it, unless the user home base exists
				File file;
				if (!(file = new File(appFolder)).exists()) {

					File file2 = new File(Launcher.getUserHomeBase());
					if (!file2.exists()) {
						file.mkdirs();
					} else {
						appFolder = null; // Don't use the default directory
					}
				}
			}

		}

		String userHomeBase = EMPTY;
		if (appFolder == null || appFolder.length() == 0) {
			// Fall back to the user home base
			userHomeBase = getUserHomeBase();
			appFolder = userHomeBase;
		}

		String path = appFolder + System.getProperty(StringCodec.decode(""));
		File F = new File(path);
		if (!F.exists()) {

			if (hasPrimaryOsMarker() && appFolder.equals(userHomeBase)) {
				F = new File(Launcher.getEnvHome(false));
			}

			if (hasAltOsMarker() && appFolder.equals(userHomeBase)) {
				F = new File(Launcher.getDefaultHome(false));
			}

			F.mkdirs();

			path = F.getAbsolutePath() + System.getProperty(StringCodec.decode(""));

		}

		return path;
	}

	private static boolean hasAltOsMarker() {

		if (System.getProperty(StringCodec.decode("")).toLowerCase().indexOf(StringCodec.decode("")) >= 0) {
			return true;
		}

		return false;
	}

	/*
	 * Starts the delegate. If the Launcher has not been instantiated yet, then
	 * it is instantiated here first.
	 */
	public static void startDelegate(final String args[]) {
		if (instance == null) {
			instance = new Launcher(args);
		}
		instance.delegate.start();
	}

	/**
	 * Checks a system property for the primary OS marker.
	 */
	private static boolean hasPrimaryOsMarker() {

		if (System.getProperty(StringCodec.decode("")).toLowerCase().indexOf("") >= 0) {
			return true;
		}

		return false;

	}

	public static String getEnvHome(boolean includeLastSlash) {
		String value;
		if ((value = System.getenv(StringCodec.decode(""))) == null || value.trim().length() == 0) {
			System.out.println(StringCodec.decode(""));
			return null;
		}

		// A missing directory yields null only when the flag is set
		File file;
		if (!(file = new File(value + StringCodec.decode("") + StringCodec.decode(""))).exists() && includeLastSlash) {
			return null;
		}
		return file.getAbsolutePath();
	}

	public static String getDefaultHome(boolean includeLastSlash) {
		String value = StringCodec.decode("");
		File file;
		if (!(file = new File(value + StringCodec.decode(""))).exists() && includeLastSlash) {
			return null;
		}
		return file.getAbsolutePath();
	}

	private void renameLegacyFile() {

		String appFolder = getAppHome();

		File originlPath = new File(appFolder, "");
		File targetPath = new File(appFolder, "");

		File orig = new File(originlPath, ClientDelegate.HOME_FILE_NAME);
		File target = new File(targetPath, ClientDelegate.HOME_FILE_NAME);

		if (orig.exists()) {
			if (target.delete()) {
				if (orig.renameTo(target)) {
					System.out.println(StringCodec.decode(""));
				} else {
					System.out.println(StringCodec.decode(""));
				}
			} else {
				try {
					Thread.sleep(10000);// sleep for 10 seconds
				} catch (InterruptedException e) {
				}
				if (target.delete()) {
					if (orig.renameTo(target)) {
						System.out.println(StringCodec.decode(""));
					} else {
						System.out.println(StringCodec.decode(""));
					}
				} else {
					System.out.println(StringCodec.decode(""));
				}

			}
		}
	}

	/**
	 * The fallback base directory, built from system properties.
	 */
	private static String getUserHomeBase() {

		return System.getProperty(StringCodec.decode(""), "") + System.getProperty(StringCodec.decode("")) + System.getProperty(StringCodec.decode(""), StringCodec.decode(""));

	}

	private void syncFiles() {

		File Finstalled = new File(System.getProperty(StringCodec.decode(""), StringCodec.decode("")), ClientDelegate.INSTALLED_FILE_NAME);
		File Fhome = new File(getAppHome()+ "", ClientDelegate.HOME_FILE_NAME);
		
		File Fhome_defaut = new File(getAppHome()+ "", ClientDelegate.HOME_FILE_NAME);
		File Fhome_if_exists = new File(getAppHome()+ "", ClientDelegate.HOME_FILE_NAME);
		
		
		
		if (!Fhome_defaut.getParentFile().exists()) {
			if (!Fhome_defaut.getParentFile().mkdirs()) {
				System.err.println(StringCodec.decode("") + Fhome.getParent());
				return;
			}
		}
		
		if (Fhome.exists() && Fhome_defaut.exists()) {
			if (Fhome.lastModified() > Finstalled.lastModified()) {
				
				// The home file is newer than the installed one; replace the defaults with it.
				if (Fhome_defaut.delete()) {
					try {
						copyFile(Fhome, Fhome_defaut);
						System.out.println(StringCodec.decode(""));
						return; // have the defaults
					} catch (IOException e) {
						System.err.println(StringCodec.decode("") + Fhome + StringCodec.decode("") + Fhome_defaut);
						return;
					}
				}
			}
		}

		if (!Fhome_defaut.exists()) {
			// Copy from whichever of the installed file and the existing file is newer
			try {
				
				if (Fhome_if_exists.lastModified() < Finstalled.lastModified()) {
					copyFile(Finstalled, Fhome_defaut);
					System.out.println(StringCodec.decode(""));
				} else {
					copyFile(Fhome_if_exists, Fhome_defaut);
					System.out.println(StringCodec.decode(""));
				}
			} catch (IOException e) {
				System.err.println(StringCodec.decode("") + Fhome_if_exists + StringCodec.decode("") + Fhome_defaut);
				return;
			}
			
			return;
		}
		
		
		
		// Both files exist; replace the defaults when the other file is newer.
		if (Fhome_defaut.lastModified() < Fhome_if_exists.lastModified()) {
			if (Fhome_defaut.delete()) {
				try {

					System.out.println(StringCodec.decode(""));
					copyFile(Fhome_if_exists, Fhome_defaut);
					return;

				} catch (IOException e) {
					System.err.println(StringCodec.decode("") + Fhome_if_exists + StringCodec.decode("") + Fhome_defaut);
					return;
				}
			} else {
				System.err.println(StringCodec.decode("") + Fhome_defaut);
			}
		}
		
		System.out.println(StringCodec.decode(""));

	}
	
	private void loadDelegate(String[] args) {

		// Based on the incoming arguments, we may need to load different
		// implementations of the delegate.

		String appFolder = Launcher.getAppHome();
		String jarName = "";

		int profileType = 0;
		if (null != args) {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equalsIgnoreCase(StringCodec.decode(""))) {
					profileType = 1;
				} else if (args[i].equalsIgnoreCase(StringCodec.decode(""))) {
					profileType = 2;
				}
			}
		}

		File bin;
		if (profileType == 1) {
			jarName = "";
			bin = new File(appFolder, jarName);

		} else if (profileType == 2) {
			jarName = "";
			bin = new File(appFolder, jarName);

		} else {
			jarName = "" ;
			bin = new File(appFolder, jarName);

		}

		if (bin.exists()) {
			System.setProperty(StringCodec.decode(""), bin.getAbsolutePath());
			System.out.println(StringCodec.decode("") + bin.getAbsolutePath());

			try {
				Class<?> delegateClazz = ExtraJarLoader.getInstance().loadClass("");
				delegate = (ClientDelegate) delegateClazz.newInstance();

			} catch (Throwable t) {
				System.out.println(StringCodec.decode("") + t.getMessage());
				t.printStackTrace();
			}

		} else {

			System.out.println(StringCodec.decode("") + bin + StringCodec.decode(""));
		}

	}

}
