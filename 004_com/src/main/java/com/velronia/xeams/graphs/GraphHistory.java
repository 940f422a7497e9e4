package com.velronia.xeams.graphs;

import com.velronia.xeams.bean.GraphDataForDisk;
import com.velronia.xeams.bean.GraphDataForMemory;
import com.velronia.xeams.bean.GraphDataForSmtp;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The history the web admin's graphs show: every five minutes a point for the disk, the memory and
 * the SMTP traffic of the proxy and of the staging server (connections and how far they got), kept
 * for a day. The SMTP servers record their events here as they happen.
 */
public class GraphHistory {

	public enum SmtpEvent { seConnected, seHelo, seAuth, seMailFrom, seRcptTo, seEmail }

	private static final long INTERVAL = 5 * 60 * 1000L;
	private static final int MAX_POINTS = 288;

	private static GraphHistory instance;

	private final LinkedList<GraphDataForDisk> disk = new LinkedList<>();
	private final LinkedList<GraphDataForMemory> memory = new LinkedList<>();
	private final LinkedList<GraphDataForSmtp> proxySmtp = new LinkedList<>();
	private final LinkedList<GraphDataForSmtp> stagingSmtp = new LinkedList<>();
	private GraphDataForSmtp proxyNow = new GraphDataForSmtp();
	private GraphDataForSmtp stagingNow = new GraphDataForSmtp();
	private int proxyTotal;
	private long lastPoint = System.currentTimeMillis();

	public static synchronized GraphHistory getInstance() {
		if (instance == null) {
			instance = new GraphHistory();
		}
		return instance;
	}

	/** Counts an SMTP event of the proxy (true) or of the staging server. */
	public synchronized void recordEvent(boolean proxy, SmtpEvent event) {
		addPointIfDue();
		GraphDataForSmtp now = proxy ? proxyNow : stagingNow;
		switch (event) {
		case seConnected:
			now.incConnections();
			if (proxy) {
				proxyTotal++;
			}
			break;
		case seHelo:
			now.incAfterHelo();
			break;
		case seAuth:
			now.incAfterAuth();
			break;
		case seMailFrom:
			now.incAfterMailFrom();
			break;
		case seRcptTo:
			now.incAfterRcptTo();
			break;
		case seEmail:
			now.incEmails();
			break;
		}
	}

	private void addPointIfDue() {
		long now = System.currentTimeMillis();
		if (now - lastPoint < INTERVAL) {
			return;
		}
		lastPoint = now;
		add(disk, new GraphDataForDisk(new File(".").getAbsoluteFile()));
		GraphDataForMemory mem = new GraphDataForMemory();
		mem.setMaxMemory(Runtime.getRuntime().maxMemory());
		add(memory, mem);
		add(proxySmtp, proxyNow);
		add(stagingSmtp, stagingNow);
		proxyNow = new GraphDataForSmtp();
		stagingNow = new GraphDataForSmtp();
	}

	private static <T> void add(LinkedList<T> points, T point) {
		points.add(point);
		while (points.size() > MAX_POINTS) {
			points.removeFirst();
		}
	}

	public synchronized List<GraphDataForDisk> getDiskHistory() {
		addPointIfDue();
		return new ArrayList<>(disk);
	}

	public synchronized List<GraphDataForMemory> getMemoryHistory() {
		addPointIfDue();
		return new ArrayList<>(memory);
	}

	public synchronized List<GraphDataForSmtp> getSmtpHistory(boolean proxy) {
		addPointIfDue();
		return new ArrayList<>(proxy ? proxySmtp : stagingSmtp);
	}

	/** How many connections the proxy has had. */
	public synchronized int getSmtpCount() {
		return proxyTotal;
	}
}
