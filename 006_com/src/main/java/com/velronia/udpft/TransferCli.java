/*
 * Command-line entry point that parses flags into a transport choice, a server or client role, a
 * port (default 31000), an address, a source path and pause settings, then runs one of four modes.
 * TCP with the server flag listens through FileTransfer; TCP without it starts a UDP receiver with
 * a TCP listener and an interactive console; UDP with the server flag sends a file through
 * FileTransfer; UDP without it times an upload or download through UdpFileClient.
 */
package com.velronia.udpft;

import static unnamed.StringDecoder.decode;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TempFileManager;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

public class TransferCli {

	public static void main(String[] args) {
		boolean isTcp = true;
		boolean isServer = false;
		int i=0;
		int port = 31000;
		String ip = "";
		String source = null;
		int pause_gap = 0;
		int pause_dur = 100;
		boolean useActualFile = true;
		
		// Options that take a value advance i to read the next argument, so one given last throws
		// ArrayIndexOutOfBoundsException and a non-numeric port or pause value throws
		// NumberFormatException; unrecognised arguments are skipped.
		for (i=0; i<args.length; i++) {
			if (args[i].equals(decode(""))) {
				isTcp = true;
			} else if (args[i].equals(decode(""))) {
				isTcp = false;
			} else if (args[i].equals(decode(""))) {
				i++;
				port = Integer.parseInt(args[i]);
			} else if (args[i].equals(decode(""))) {
				i++;
				ip = args[i];
			} else if (args[i].equals(decode(""))) {
				i++;
				source = args[i];
			} else if (args[i].equals(decode(""))) {
				i++;
				pause_gap = Integer.parseInt(args[i]);

			} else if (args[i].equals(decode(""))) {
				i++;
				pause_dur = Integer.parseInt(args[i]);
			} else if (args[i].equals(decode(""))) {
				isServer = true;
			} else if (args[i].equals(decode(""))) {
				i++;
				// Any value other than the expected one turns useActualFile off, switching the
				// benchmark from upload to download.
				useActualFile = (args[i].equalsIgnoreCase(decode("")));
			} else if (args[i].equals(decode(""))) {
				printUsage();
				return;
			}
		}
		
		if (isTcp) {
			if (isServer) {
				runServer(port);
			} else {
				runConsole(port);
			}
		} else {
			if (isServer) {
				transferFile(port, ip, source);
			} else {
				runBenchmark(port,  ip, source, pause_gap, pause_dur, useActualFile);
			}
		}
	}

	/**
	 * Does nothing when no source was given; otherwise uploads the source file, or downloads into
	 * a new temp file, and prints the elapsed milliseconds.
	 */
	private static void runBenchmark(int port, String ip, String source, int pause_gap, int pause_dur, boolean useActualFile) {
		long t1;
		UdpFileClient c = new UdpFileClient(ip, port);
		c.setPause(pause_gap, pause_dur);
		try {
			if (source != null) {
				if (useActualFile) {
					File file = new File(source);
					if (file.exists()) {
						t1 = System.currentTimeMillis();
						c.uploadFileChunks(new TransferOptions(true), file, 1, 1L);
						System.out.println(new StringBuilder(decode(""))
								.append(System.currentTimeMillis()-t1)
								.append(decode("")).toString());
					} else {
						System.out.println(new StringBuilder().append(source).append(decode("")).toString());
					}

				} else {
					File f = TempFileManager.getInstance().createTempFileWithInfix(decode(""));
					t1 = System.currentTimeMillis();
					c.downloadFile(new TransferOptions(true), f, decode(""), decode(""), decode(""));
					System.out.println(new StringBuilder(decode(""))
							.append(System.currentTimeMillis()-t1)
							.append(decode("")).append(f).toString());
					
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Times a single FileTransfer.sendFile call; without a source option, source is null and new
	 * File throws NullPointerException.
	 */
	private static void transferFile(int port, String ip, String source) {
		long t1 = System.currentTimeMillis();
		FileTransfer ft = new FileTransfer();
		ft.sendFile(ip, port, new File(source));
		System.out.println(new StringBuilder(decode(""))
				.append(System.currentTimeMillis()-t1)
				.append(decode("")).toString());
	}

	private static void printUsage() {
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println();
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println();
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
	}

	/**
	 * Starts the receiver with TCP enabled, then reads console lines in an endless loop; each
	 * recognised word queries or saves the handler's state for stream 0, a number prints that
	 * block's text, and other lines are ignored. Only the exit command ends the process.
	 */
	private static void runConsole(int port) {
		try {
			UdpFileTransferHandler r = new UdpFileTransferHandler();
			
			UdpReceiver s = new UdpReceiver(port, r);
			s.start(true);
			Scanner sc = new Scanner(System.in);
			
			String line;
			while (true) {
				line = sc.nextLine();
				if (line.equals(decode(""))) {
					System.exit(0);
				} else if (line.equals(decode(""))) {
					System.out.println(r.listMissing((short)0));
				} else if (line.equals(decode(""))) {
					System.out.println(r.countMissing((short)0));
				} else if (line.equals(decode(""))) {
					r.toggleVerbose();
					System.out.println(new StringBuilder().append(decode("")).append(r.verbose?decode(""):decode("")).toString());
				} else if (line.equals(decode(""))) {
					File ret = TempFileManager.getInstance().createTempFile(decode(""), true);
					r.saveToFile(ret, (short)0);
					System.out.println(new StringBuilder(decode("")).append(ret.getAbsolutePath()).toString());
				} else if (FileUtil.isNumeric(line)) {
					System.out.println(r.getBlockText(Integer.parseInt(line), (short)0));
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	private static void runServer(int port) {
		FileTransfer ft = new FileTransfer();
		ft.listen(port);
	}
}
