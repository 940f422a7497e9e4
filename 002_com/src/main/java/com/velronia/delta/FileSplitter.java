package com.velronia.delta;

import com.velronia.task.RangeListener;
import com.velronia.task.Writer2;
import com.velronia.util.FileNameFilter;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * FileSplitter splits an input file into parts possibly of a specified size and writes the parts following the naming
 * convention of partFileName(). FileSplitter also provides methods for merging the split parts into a single file to
 * reconstruct the input file.
 * <p>
 * Progress of a split operation is sent to the client through the progressReporter, a Writer2, instance.
 * 
 */
public class FileSplitter {
	public static boolean verbose = false;
	private Writer2 progressReporter = null;
	private long bytesWritten = 0;// bytes already in the join file, used as the progress offset while joining.

	private String outputDir;

	private File[] listPartFiles(String inputFile, String prefix) {
		FileNameFilter fnf = new FileNameFilter(true);
		fnf.addIncludePattern(new StringBuilder(StringDecoder.decode("")).append(prefix).append(StringDecoder.decode(""))
																																																																						.toString());
		if (outputDir == null || outputDir.length() == 0) {
			return new File(inputFile).getParentFile().listFiles(fnf);
		} else {
			return new File(outputDir).listFiles(fnf);
		}
	}

	/**
	 * Assumes that the part files are in the same directory (or the output dir) as the input file and their names follow
	 * a certain convention. These are then copied and bound up together into the joinFile File. The joinFile, if given,
	 * is overwritten.
	 * 
	 * @throws IOException
	 */
	public void joinParts(String inputFile, String prefix, File joinFile, boolean deleteParts, final RangeListener listener) throws IOException {
		if (joinFile == null) {
			joinFile = new File(inputFile);
			if (joinFile.exists()) {
				joinFile.delete();
			}
		}

		inputFile = new File(inputFile).getAbsolutePath();
		File[] files = listPartFiles(inputFile, prefix);
		if (files == null) {
			return;
		}

		// Open the joinFile file for output and get each file and copy the contents into the former.
		BufferedOutputStream bos = null;
		bytesWritten = 0L;
		for (int i = 0; i < files.length; i++) {
			RangeListener partLsnr = new RangeListener() {
				@Override
				public void onRange(long start, long end) {
					if (listener != null) {
						listener.onRange(bytesWritten + start, end);
					}
				}
			};

			String partFileName = partFileName(inputFile, prefix, i + 1, files.length);
			File partFile = new File(partFileName);
			if (verbose) {
				System.out.println(new StringBuilder(StringDecoder.decode("")).append(partFileName).append(StringDecoder.decode(""))
																																																																												.append(joinFile.getName()).toString());
			}

			if (i == 0) {
				if (partFile.renameTo(joinFile)) {
					bytesWritten += joinFile.length();
					bos = new BufferedOutputStream(new FileOutputStream(joinFile, true));// append
					continue;
				} else {
					bos = new BufferedOutputStream(new FileOutputStream(joinFile));
				}
			}

			// Copy the part into the joinFile
			FileUtils.copyFile(partFile, bos, partLsnr);

			// Delete the part files after having copied their contents into the join file.
			if (deleteParts) {
				bytesWritten += partFile.length();
				partFile.delete();
			}
		}
		bos.close();
	}

	/**
	 * Splits a file into parts while reporting the progress to the progressReporter. The number of parts is only as
	 * many as asked for when numParts is positive.
	 * 
	 * @param inputFile
	 *           - file to split.
	 * @param bytesPerPart
	 *           - the number of bytes per part, rounded down to a multiple of the 4096 byte buffer (except for the last
	 *           part, of course.)
	 * @param fileNamePrefix
	 *           - the part file will have this prefix to their name
	 * @param notificationId
	 *           - a filed given in the notification about the progress being send back to the client.
	 * @param numParts
	 *           - maximum number of parts if positive, negative for no limit; 0 is rejected
	 * 
	 * @return A list of split parts, otherwise null.
	 * 
	 * @throws IOException
	 */
	public List<File> splitFile(String inputFile, long bytesPerPart, String fileNamePrefix, int notificationId, int numParts) throws IOException {
		// Remainder, if the requested size per part is not a multiple of the buffer size.
		int bufSize = 4096;
		long rem = bytesPerPart % bufSize;
		if (rem > 0) {
			bytesPerPart -= rem;
			if (verbose) {
				System.out.println(new StringBuilder(StringDecoder.decode("")).append(bytesPerPart).toString());
			}
		}

		File file = new File(inputFile);
		if (!file.exists()) {
			if (verbose) {
				System.out.println(StringDecoder.decode(""));
			}
			return null;
		}

		if (numParts == 0) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return null;
		}

		long fileSize = file.length();
		if (bytesPerPart > fileSize) {
			if (verbose) {
				System.out.println(StringDecoder.decode(""));
			}
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return null;
		}

		int maxPartCount = countParts(fileSize, bytesPerPart);
		int writeTimesPerPart = (int) (bytesPerPart / bufSize);
		long bytesInLastPart = fileSize % bytesPerPart;
		List<File> partFiles = new ArrayList<File>();

		if (verbose) {
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(fileSize).toString());
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(maxPartCount).toString());
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(writeTimesPerPart).toString());
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(bytesInLastPart).toString());
			System.out.println(StringDecoder.decode(""));
		}

		RandomAccessFile raf = new RandomAccessFile(file, "");
		byte[] buf = new byte[bufSize];

		// Copy the input file into the parts one buffer at a time until all the bytes have been written.
		long bytesWritten = 0;
		boolean completed = false;
		OutputStream out = null;
		// A positive numParts replaces the computed part count.
		int upperPartLmt = numParts > 0 ? numParts : maxPartCount;
		int index = 1;
		int currentPartTimesWrittern = 1;
		while (true) {
			// Initialize a new part when need be.
			if (currentPartTimesWrittern == 1) {
				String partFileName = partFileName(inputFile, fileNamePrefix, index, upperPartLmt);
				if (verbose) {
					System.out.println(new StringBuilder(StringDecoder.decode("")).append(partFileName).toString());
				}

				// Finish the current part. If we are opening another part, close the stream first.
				if (out != null) {
					out.close();
				}

				File partFile = new File(partFileName);
				partFiles.add(partFile);
				out = new BufferedOutputStream(new FileOutputStream(partFile));
			}

			// Read the bytes from the big file and wirte them out to the current output file.
			if (fileSize - bytesWritten < bufSize) {
				completed = true;
				int remaining = (int) (fileSize - bytesWritten);
				raf.readFully(buf, 0, remaining);
				bytesWritten += remaining;
				out.write(buf, 0, remaining);
			} else {
				raf.readFully(buf, 0, bufSize);
				bytesWritten += bufSize;
				out.write(buf);
			}

			// Open the next part
			if (currentPartTimesWrittern == writeTimesPerPart) {
				if (numParts > 0 && index >= numParts)
				{
					break;
				}
				if (bytesWritten == fileSize)
				{
					break;
				}
				index++;
				currentPartTimesWrittern = 1;
			} else {
				currentPartTimesWrittern++;
			}

			// Send progress message
			if (progressReporter != null && bytesWritten % (bufSize * 50) == 0) {
				progressReporter.writeInt(notificationId, (int) ((((double) bytesWritten) / fileSize) * 100.0));
			}

			if (completed) {
				break;
			}
		}

		if (progressReporter != null) {
			progressReporter.writeInt(notificationId, 100);
		}

		if (out != null) {
			out.close();
		}

		if (verbose) {
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(index).toString());

			if (bytesWritten == fileSize) {
				System.out.println(StringDecoder.decode(""));
			} else {
				System.out.println(StringDecoder.decode(""));
			}
		}

		// Log when the number of parts written does not match the expected part count.
		if (partFiles.size() != upperPartLmt && (numParts < 0 || partFiles.size() > upperPartLmt)) {
			LoggingFW.log(30000, this,
																	new StringBuilder(StringDecoder.decode("")).append(upperPartLmt)
																	.append(StringDecoder.decode("")).append(partFiles.size())
																	.append(StringDecoder.decode("")).append(file.getAbsolutePath())
																	.append(StringDecoder.decode("")).append(file.length())
																	.append(StringDecoder.decode("")).append(bytesPerPart)
																	.append(StringDecoder.decode("")).append(numParts).toString(),
																	new Throwable());
		}
		raf.close();
		return partFiles;
	}

	public static void main(String[] args) {
		if (args.length == 0) {
			printUsage();
			return;
		}

		int cnt = 0;
		long partNo = -1;
		long partLmt = -1;
		long bytesPerPart = 0L;
		String outDir = null;
		boolean cmbn = false;
		String namePx = StringDecoder.decode("");
		String file = null, parts = null;
		for (cnt = 0; cnt < args.length; cnt++)
		{
			if (args[cnt].equals(StringDecoder.decode("")) && cnt + 1 < args.length) {
				file = args[++cnt];
			} else if (args[cnt].equals(StringDecoder.decode("")) && cnt + 1 < args.length) {
				partNo = Long.parseLong(args[++cnt]);
			} else if (args[cnt].equals(StringDecoder.decode("")) && cnt + 1 < args.length) {
				partLmt = Long.parseLong(args[++cnt]);
			} else if (args[cnt].equals(StringDecoder.decode("")) && cnt + 1 < args.length) {
				parts = args[++cnt];
			} else if (args[cnt].equals(StringDecoder.decode("")) && cnt + 1 < args.length) {
				bytesPerPart = Long.parseLong(args[++cnt]);
			} else if (args[cnt].equals(StringDecoder.decode("")) && cnt + 1 < args.length) {
				namePx = args[++cnt];
			} else if (args[cnt].equals(StringDecoder.decode("")) && cnt + 1 < args.length) {
				outDir = args[++cnt];
			} else if (args[cnt].equals(StringDecoder.decode(""))) {
				cmbn = true;
			}
		}

		FileSplitter splitter = new FileSplitter(new Writer2() {
			@Override
			public void writeString(int id, String data) {
			}

			@Override
			public void writeInt(int id, int data) {
			}
		});
		verbose = true;
		splitter.setOutputDir(outDir);

		if (cmbn) {
			try {
				splitter.joinParts(file, namePx, new File(new StringBuilder(String.valueOf(file)).append(StringDecoder.decode(""))
																																																																		.toString()), true, null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (bytesPerPart > 0 && file != null) {
			try {
				splitter.splitFile(file, bytesPerPart, namePx, 1, -1);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (partNo != -1 && partLmt != -1 && file != null) {
			splitter.copyRange(partNo, partLmt, file, parts);
		} else {
			printUsage();
		}
	}

	/**
	 * This one is used to create a part of the input file.
	 */
	public void copyRange(long startByte, long endByte, String inputFile, String outputFile) {
		try {
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(new File(inputFile)));
			BufferedOutputStream bos = null;
			if (outputFile != null) {
				bos = new BufferedOutputStream(new FileOutputStream(new File(outputFile)));
			}

			long recCnt = 0;

			// Skip all bytes until startByte
			for (int i = 0; i < startByte; i++) {
				bis.read();
			}

			// Read endByte - startByte number of bytes and write them into the buffered stream, or print them.
			for (long i = startByte; i < endByte; i++, recCnt++) {
				if (bos != null) {
					bos.write(bis.read());
				} else {
					System.out.print((char) bis.read());
				}
			}

			if (verbose) {
				System.out.println(new StringBuilder(StringDecoder.decode("")).append(recCnt).toString());
			}
			bis.close();
			if (bos != null) {
				bos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getOutputDir() {
		return outputDir;
	}

	public FileSplitter(Writer2 aWriter) {
		progressReporter = aWriter;
		outputDir = null;
	}

	/**
	 * Delete the parts of a file.
	 */
	public void deleteParts(String inputFile, String prefix) {
		File[] files = listPartFiles(inputFile, prefix);
		for (int index = 0; index < files.length; index++) {
			File file = files[index];
			file.delete();
		}
	}

	public int countParts(long inputFileSize, long bytesPerPart) {
		int total = (int) (inputFileSize / bytesPerPart);
		if (inputFileSize % bytesPerPart > 0) {
			total++;
		}
		return total;
	}

	private static void printUsage() {
		System.out.println(StringDecoder.decode(""));
	}

	/**
	 * If you have set the output directory, the part files will be saved in this location.
	 */
	public void setOutputDir(String outputDir) {
		this.outputDir = outputDir;
	}

	/**
	 * Returns the name of a part file from the prefix, the part number and the total number of parts. The location is
	 * the input file's, or the output dir if one has been set and the input file has a parent directory.
	 */
	private String partFileName(String inputFile, String prefix, int partNo, int totalParts) {
		String file = prefix + "" + partNo + StringDecoder.decode("") + totalParts;
		String dir = null;

		if (outputDir == null || outputDir.length() == 0) {
			if (new File(inputFile).getParentFile() == null) {
				return inputFile + file;
			} else {
				return inputFile + file;
			}
		} else {
			if (new File(inputFile).getParentFile() == null) {
				return inputFile + file;
			} else {
				dir = outputDir.endsWith(StringDecoder.decode("")) || outputDir.endsWith("") ? outputDir + new File(inputFile).getName(): outputDir + FileUtils.SEPARATOR + new File(inputFile).getName();
				return dir + file;
			}
		}
	}
}
