/*
 * Loads IMAP worker definitions from an XML config file into WatchConfig objects and starts their
 * folder watchers. The singleton's constructor reads the file; if loading succeeds, the registry
 * registers itself with the TaskScheduler and starts a thread that calls startWorkers on every
 * worker, and each scheduled run repeats that. save rebuilds the XML from the in-memory list using
 * the element names readWorker reads. A worker's lastRunTime also serves as its id, both in
 * findWorkerById and in the reference strings the message processor builds.
 */
package com.velronia.xeams.imap.watcher;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.commons.util.xml.XmlDocumentHelper;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class ImapWorkerRegistry extends XmlDocumentHelper implements ScheduledTask {
	private static ImapWorkerRegistry instance = null;
	public static final char SEPARATOR = '-';

	/**
	 * Filled by readWorker during loading and by addWorker; save writes exactly this list.
	 */
	private List<WatchConfig> workers = new ArrayList<WatchConfig>();

	public int getWorkerCount() {
		return workers.size();
	}

	private void startBackgroundTask() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				runAllWorkers();
			}
		};

		Thread t = new Thread(r);
		t.start();
	}

	@Override
	public String getScheduledTaskName() {
		return StringDecoder.k("");
	}

	/**
	 * Returns false when the file is missing, can't be read or has no root element; each element
	 * child of the root is read as one worker.
	 */
	private boolean loadConfig() throws IOException {
		File configFile = getConfigFile();
		if (!configFile.exists()) {
			return false;
		}

		if (!readConfigFile(configFile)) {
			return false;
		}

		Node root = document.getDocumentElement();
		if (root == null) {
			return false;
		}

		NodeList nl = root.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				readWorker(node);
			}
		}

		return true;
	}

	public WatchConfig getWorker(int index) {
		return workers.get(index);
	}

	public void save() {
		// The document is replaced rather than edited, so anything in the file that the worker
		// list does not hold is lost on save.
		document = createNewDocument();
		Element root = document.createElement("imapWorkers");
		document.appendChild(root);

		for (WatchConfig worker : workers) {
			writeWorker(root, worker);
		}

		savePretty(getConfigFile());
	}

	private void writeWorker(Element root, WatchConfig obj) {
		Element worker = document.createElement("imapWorker");
		// Element names pair with fields as in readWorker (email with serverHost, host with
		// emailAddress, port with connectTimeout), so changing one side needs the same change on
		// the other.
		addElementWithValue(worker, "email", obj.serverHost);
		addElementWithValue(worker, "fullName", obj.userName);
		addElementWithValue(worker, "host", obj.emailAddress);
		addElementWithValue(worker, "port", obj.connectTimeout + "");
		addPasswordElement(worker, "", obj.password);
		addElementWithValue(worker, "uid", obj.userLogin);
		addElementWithValue(worker, "security", obj.getImapSecurityName());
		addElementWithValue(worker, "", obj.description);
		addElementWithValue(worker, "", obj.portNumber + "");
		addElementWithValue(worker, "smtpSecurity", obj.getImapSecurityName());
		Element zfolders = document.createElement("folders");
		for (FolderWatcher worker2 : obj.workers) {
			Element folder = document.createElement("folder");
			setAttributeValue(folder, "src", worker2.source);
			setAttributeValue(folder, "dest", worker2.destination);
			setAttributeValue(folder, "act", worker2.action);
			zfolders.appendChild(folder);
		}
		worker.appendChild(zfolders);
		root.appendChild(worker);
	}

	public void addWorker(WatchConfig newWorker) {
		workers.add(newWorker);
	}

	private void readWorker(Node node) {
		WatchConfig obj = new WatchConfig();
		obj.serverHost = getEmbeddedNodeValue(node, "email");
		obj.userName = getEmbeddedNodeValue(node, "fullName");
		obj.emailAddress = getEmbeddedNodeValue(node, "host");
		obj.connectTimeout = getEmbeddedNodeValueInt(node, "port", 143);
		obj.password = getEmbeddedPassword(node, "");
		obj.setImapSecurity(getEmbeddedNodeValue(node, "security"));
		obj.userLogin = getEmbeddedNodeValue(node, "uid");
		obj.lastRunTime = getEmbeddedNodeValueLong(node, "", -1);
		obj.description = getEmbeddedNodeValue(node, "");
		obj.portNumber = getEmbeddedNodeValueInt(node, "", 25);
		obj.setConfigSecurity(getEmbeddedNodeValue(node, "smtpSecurity"));
		// -1 is the default handed to the reader; such a worker is logged and dropped before its
		// folders are read, since lastRunTime acts as its id.
		if (obj.lastRunTime == -1) {
			LoggingFW.log(40000, this, StringDecoder.k("") + obj.serverHost + StringDecoder.k("") + obj.userLogin + StringDecoder.k(""));
			return;
		}
		node = goDeepAndGetElementNode(node, "folders", 1);
		if (node != null) {
			NodeList nl2 = node.getChildNodes();
			for (int i2 = 0; i2 < nl2.getLength(); i2++) {
				Node node2 = nl2.item(i2);
				if (node2.getNodeType() == Node.ELEMENT_NODE) {
					FolderWatcher folder = new FolderWatcher();
					StringBuffer xx = new StringBuffer();
					// Each attribute is optional, and a missing one leaves its field null; xx is
					// reused, so it is emptied before each lookup.
					if (getAttributeValue(node2, "src", xx)) {
						folder.source = xx.toString();
					}
					xx.setLength(0);
					if (getAttributeValue(node2, "dest", xx)) {
						folder.destination = xx.toString();
					}
					xx.setLength(0);
					if (getAttributeValue(node2, "act", xx)) {
						folder.action = xx.toString();
					}
					xx.setLength(0);
					if (getAttributeValue(node2, "", xx)) {
						// An id that doesn't parse, such as abc, yields -1, which is logged and
						// replaced by 1.
						folder.id = TGlob.strToLong(xx.toString(), -1);
						if (folder.id == -1) {
							LoggingFW.log(40000, this,
									StringDecoder.k("") + obj.serverHost + StringDecoder.k("") + obj.userLogin);
							folder.id = 1;
						}
					}
					obj.workers.add(folder);
				}
			}
		}
		// Only workers that report themselves configured are kept; any other worker is dropped
		// without a log entry.
		if (obj.isConfigured()) {
			workers.add(obj);
		}
	}

	/**
	 * On any load failure the constructor returns early, leaving an empty registry that is neither
	 * scheduled nor started.
	 */
	private ImapWorkerRegistry() {
		try {
			if (!loadConfig()) {
				return;
			}
			LoggingFW.log(20000, this, StringDecoder.k(""));
			TaskScheduler.getInstance().addTask(this);
			startBackgroundTask();
		} catch (IOException e1) {
			LoggingFW.log(40000, this, StringDecoder.k(""));
		}
	}

	/**
	 * Creates the singleton lazily, so the first call also loads the file and starts the worker
	 * thread.
	 */
	public static ImapWorkerRegistry getInstance() {
		if (instance == null) {
			instance = new ImapWorkerRegistry();
		}
		return instance;
	}

	private void runAllWorkers() {
		LoggingFW.log(20000, this, StringDecoder.k("") + workers.size());
		for (WatchConfig worker : workers) {
			worker.startWorkers();
		}
	}

	@Override
	public void runScheduledTask(boolean cancel) {
		// A cancelling call does nothing; otherwise all workers are started again on the calling
		// thread.
		if (cancel) {
			return;
		}
		runAllWorkers();
	}

	private File getConfigFile() {
		return new File(AppConfig.getConfigPath(), StringDecoder.k(""));
	}

	public WatchConfig findWorkerById(String ids) {
		// Returns the first worker whose lastRunTime equals the value parseUidPrefix yields, or
		// null when none matches.
		long id = WatchConfig.parseUidPrefix(ids);
		for (WatchConfig worker : workers) {
			if (worker.lastRunTime == id) {
				return worker;
			}
		}
		return null;
	}

}
