package com.velronia.commons.tailer;

import com.velronia.commons.listener.TailListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Follows a file: hands its last lines, then every line appended to it, to a {@link TailListener}
 * until stopped or the listener returns false. Lines not containing the filter text (case-insensitive) are skipped.
 */
public class FileTailer {

	private static long watchCounter = 0;

	private volatile boolean stopped = false;
	private volatile String filter = null;
	private long pollMillis = 500;

	public void setFilter(String filter) {
		this.filter = (filter == null || filter.length() == 0) ? null : filter.toLowerCase();
	}

	public void stop() {
		stopped = true;
	}

	/**
	 * Tails the file in the calling thread: sends the last linesToDisplay lines, then the lines appended later.
	 */
	public void startTailing(TailListener listener, File file, int linesToDisplay) {
		long watchId;
		synchronized (FileTailer.class) {
			watchId = ++watchCounter;
		}
		long position = 0;
		try {
			List<String> last = new ArrayList<String>();
			position = readLines(file, 0, last);
			int from = Math.max(0, last.size() - Math.max(linesToDisplay, 0));
			if (!listener.processTail(join(last.subList(from, last.size())), watchId)) {
				return;
			}
			while (!stopped) {
				Thread.sleep(pollMillis);
				long length = file.length();
				if (length < position) {
					position = 0; // the file was truncated or replaced: start over
				}
				if (length == position) {
					continue;
				}
				List<String> lines = new ArrayList<String>();
				position = readLines(file, position, lines);
				if (lines.isEmpty()) {
					continue;
				}
				if (!stopped && !listener.processTail(join(lines), watchId)) {
					return;
				}
			}
		} catch (InterruptedException e) {
			// stop
		} catch (IOException e) {
			listener.processTail("Unable to read " + file.getAbsolutePath() + ": " + e.getMessage(), watchId);
		}
	}

	/** Reads the complete lines from position on; returns the position after the last complete line. */
	private long readLines(File file, long position, List<String> out) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			long length = raf.length();
			if (length <= position) {
				return position;
			}
			byte[] data = new byte[(int) Math.min(length - position, 8L * 1024 * 1024)];
			raf.seek(position);
			raf.readFully(data);
			int lastNl = -1;
			for (int i = data.length - 1; i >= 0; i--) {
				if (data[i] == '\n') {
					lastNl = i;
					break;
				}
			}
			if (lastNl < 0) {
				return position;
			}
			String text = new String(data, 0, lastNl, StandardCharsets.UTF_8);
			String f = filter;
			for (String line : text.split("\r?\n", -1)) {
				if (f == null || line.toLowerCase().contains(f)) {
					out.add(line);
				}
			}
			return position + lastNl + 1;
		}
	}

	private static String join(List<String> lines) {
		StringBuilder sb = new StringBuilder();
		for (String l : lines) {
			sb.append(l).append('\n');
		}
		return sb.toString();
	}
}
