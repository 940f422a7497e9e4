package com.velronia.udpft;

import com.velronia.commons.util.AppEnvironment;
import com.velronia.commons.util.CommonUtil;

import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

/**
 * A tool to send and receive UDP packet messages.
 */
public class UdpFileTool {

	public static void main(String[] args) {
		
		
		boolean runAsServer = true;
		int port = 31000;
		String host = "";
		String file = null;
		int pauseAfter = 0;
		int pauseFor = 100;
		boolean existingFile = true;
		
		int argumentCount = args.length;
		
		int i = 0;
		boolean doQuickCommand = false;
		while (i < argumentCount) {
			if( args[i].equals(StringDecoder.decode(""))) {
				runAsServer = true;
			} else if( args[i].equals(StringDecoder.decode("")) ) {
				runAsServer = false;
			} else if( args[i].equals(StringDecoder.decode(""))) {
				port = Integer.parseInt(args[++i]);
			} else if( args[i].equals(StringDecoder.decode(""))) {
				host = args[++i];	
			} else if( args[i].equals(StringDecoder.decode(""))) {
				file = args[++i];
			} else if( args[i].equals(StringDecoder.decode(""))) {
				pauseAfter = Integer.parseInt(args[++i]);	
			} else if( args[i].equals(StringDecoder.decode(""))) {
				pauseFor = Integer.parseInt(args[++i]);	
			} else if( args[i].equals(StringDecoder.decode("")) ) {
				doQuickCommand = true;
			} else if( args[i].equals(StringDecoder.decode(""))) {
				existingFile = args[++i].equalsIgnoreCase(StringDecoder.decode(""));
			} else if( args[i].equals(StringDecoder.decode("")) ) {
				printUsage();
				return;
			}
			++i;
		}
		
		if (runAsServer) {
			if (doQuickCommand) {
				startServer(port);
				return;
			}
			runConsole(port);
			return;
		}

		if (doQuickCommand) {			
			runSend(port, host, file);
			return;
		}

		runTransfer(port, host, file, pauseAfter, pauseFor, existingFile);
	}

	private static void printUsage() {
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
	}

	/**
	 * Starts the server to accept connections and file transfers.
	 * 
	 * @param port The port to be opened for listening for connections.
	 */
	private static void startServer(int port) {
		FileTransfer ft = new FileTransfer();
		ft.listen(port);
	}

	/**
	 * Starts as a server but with console options for testing.
	 * 
	 * @param port The port to listen
	 */
	private static void runConsole(int port) {
		try {
			UdpFileTransferHandler h = new UdpFileTransferHandler();
			UdpServer r = new UdpServer(port, h);
			r.start(true);

			Scanner sc = new Scanner(System.in);
			String line; 
			while (true) {
				line = sc.nextLine();
				if( line.equals(StringDecoder.decode(""))) {
					System.exit(0);
				} else if (line.equals(StringDecoder.decode(""))) {
					System.out.println(h.listMissingBlocks((short) 0));
				} else if (line.equals(StringDecoder.decode(""))) {
					System.out.println(h.countMissingBlocks((short) 0));
				} else if (line.equals(StringDecoder.decode(""))) {
					h.toggleVerbose();
					System.out.println(StringDecoder.decode("") + (h.verbose ? StringDecoder.decode("") : StringDecoder.decode("")));
				} else if( line.equals(StringDecoder.decode("")) ) {
					File file = AppEnvironment.getInstance().createTempFile(StringDecoder.decode(""), true);			
					h.saveToFile(file, (short) 0);
					System.out.println(StringDecoder.decode("") + file.getAbsolutePath());
				} else if( CommonUtil.isNumeric(line) ) {
					System.out.println(h.getBlockAsString(Integer.parseInt(line), (short) 0));
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}

	}

	/**
	 * Sends the file to the host
	 * 
	 * @param port The port to be used to connect
	 * @param host The host to connect to
	 * @param file The file to be sent
	 */
	private static void runSend(int port, String host, String file) {
		long t = System.currentTimeMillis();
		FileTransfer ft = new FileTransfer();
		ft.sendFile(host, port, new File(file));
		System.out.println(StringDecoder.decode("") + (System.currentTimeMillis()-t) + StringDecoder.decode(""));

	}

	/**
	 * Initiates a file transfer either by sharing an existing file or a new
	 * file.
	 * 
	 * @param port The port to be used for connection
	 * @param host The host to connect to
	 * @param file The existing file or the name of a new file
	 * @param pauseAfter The blocks to send before a pause
	 * @param pauseFor The duration for the pause
	 * @param existingFile If true, then use an existing file
	 */
	private static void runTransfer(int port, String host, String file, int pauseAfter, int pauseFor, boolean existingFile) {
		UdpFileClient fc = new UdpFileClient(host, port);
		fc.setPause(pauseAfter, pauseFor);
		try {
			if (file == null)
				return;

			if (existingFile) {
				File f;
				if (!(f = new File(file)).exists()) {
					System.out.println(file + StringDecoder.decode(""));
					return;
				}
				
				long t = System.currentTimeMillis();
				TransferStatistics s = new TransferStatistics(true);
				fc.sendFile(s, f, 0, 0L, "");
				System.out.println(StringDecoder.decode("") + (System.currentTimeMillis()-t) + StringDecoder.decode(""));

			} else {
				File f = AppEnvironment.getInstance().createTempFileDeleteOnExit(StringDecoder.decode(""));
				long t = System.currentTimeMillis();
				TransferStatistics s = new TransferStatistics(true);
				fc.syncFile(s, f, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
				System.out.println(StringDecoder.decode("") + (System.currentTimeMillis()-t) + StringDecoder.decode("") + f);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
