/*
 * Keeps one owner's out-of-office notifications in memory and mirrors them to an XML file named
 * from the owner key under the application config path. The constructor loads the file and drops
 * notifications whose end date has passed. Each save or delete rewrites the whole file from the
 * in-memory list, or deletes the file once the list is empty. Loading raises the id counter to the
 * highest kept id, so a new notification gets the next number. The XML is held in the inherited
 * document field, which is replaced on every save.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentHelper;
import com.velronia.xeams.bean.OofNotificationBean;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class OofNotificationStore extends XmlDocumentHelper {
	private static final String attrCreationDate = "creationDate";
	private static final String subjectTag = "Subject";
	private static final String attrStartDate = "startDate";
	private static final String attrEndDate = "endDate";
	public static final String notificationTag = "OofNotification";
	private static final String bodyTag = "Body";
	private static final String rootTag = "OofConfiguration";
	private static final String EMPTY = "";

	/**
	 * Kept in insertion order, which decides which notification getActiveNotification finds first.
	 */
	private List<OofNotificationBean> notifications = new ArrayList<OofNotificationBean>();
	private String ownerKey;
	/**
	 * Highest id handed out or loaded; a new notification gets idCounter + 1.
	 */
	private int idCounter = 0;

	public void saveNotification(String body, String subject, long start, long end, int id) {
		OofNotificationBean bean = null;
		// A negative id always creates a new notification, and so does an unknown non-negative id,
		// under a fresh counter id rather than the given one; for example, after ids 3 and 7 are
		// loaded, saving with id -1 or 5 creates id 8.
		if (id >= 0) {
			bean = getNotificationById(id);
		}
		if (bean == null) {
			bean = new OofNotificationBean();
			bean.setId(++idCounter);
			notifications.add(bean);
			bean.setCreationDate(System.currentTimeMillis());
		}
		bean.setBody(body);
		bean.setSubject(subject);
		bean.setStartDate(start);
		bean.setEndDate(end);
		saveConfig();
	}

	public void deleteNotification(int id) {
		// An unknown id finds null, which leaves the list unchanged, but the file is still
		// rewritten.
		OofNotificationBean bean = getNotificationById(id);
		notifications.remove(bean);
		saveConfig();
	}

	public boolean hasConfigFile() {
		// getConfigFile creates the config directory if it is missing, so even this check can
		// create that directory.
		File file = getConfigFile();
		return file.exists();
	}

	public OofNotificationBean getActiveNotification() {
		for (OofNotificationBean bean : notifications) {
			if (bean.isActive()) {
				return bean;
			}
		}
		return null;
	}

	public OofNotificationBean getNotificationById(int id) {
		for (OofNotificationBean bean : notifications) {
			if (bean.getId() == id) {
				return bean;
			}
		}
		return null;
	}

	/**
	 * 
	 * @return The notifications held in memory
	 */
	public List<OofNotificationBean> getNotifications() {
		// Returns the live list, so changes made by callers affect the store but reach the file
		// only on the next save or delete.
		return notifications;
	}

	private void saveConfig() {
		// An empty list deletes the file instead of writing an empty root, so hasConfigFile then
		// reports false.
		if (notifications.size() == 0) {
			getConfigFile().delete();
			return;
		}

		document = createNewDocument();
		Element root = document.createElement(rootTag);
		document.appendChild(root);
		for (OofNotificationBean bean : notifications) {
			Element elem = document.createElement(StringDecoder.decode(""));
			// Dates and id are written as decimal strings that loadConfig reads back with
			// Long.parseLong and Integer.parseInt; body and subject are wrapped in CDATA sections.
			elem.setAttribute(attrCreationDate, bean.getCreationDate() + EMPTY);
			elem.setAttribute(attrEndDate, bean.getEndDate() + EMPTY);
			elem.setAttribute(attrStartDate, bean.getStartDate() + EMPTY);
			elem.setAttribute(EMPTY, bean.getId() + EMPTY);
			Element bodyElem = document.createElement(bodyTag);
			Element subjectElem = document.createElement(subjectTag);
			bodyElem.appendChild(document.createCDATASection(bean.getBody()));
			subjectElem.appendChild(document.createCDATASection(bean.getSubject()));
			elem.appendChild(bodyElem);
			elem.appendChild(subjectElem);
			root.appendChild(elem);
		}
		savePretty(getConfigFile());
	}

	private void loadConfig() {
		File file = getConfigFile();
		if (!file.exists()) {
			return;
		}

		// A file that cannot be read is logged and leaves the store empty, so the next save
		// overwrites it with only the notifications created since.
		if (!readConfigFile(file)) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + file);
			return;
		}

		NodeList list = document.getDocumentElement().getChildNodes();

		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			// Only element children of the root are read, so whitespace text between notifications
			// is skipped; a non-numeric date or id attribute throws NumberFormatException out of
			// the constructor.
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element notificationElem = (Element) node;
			OofNotificationBean bean = new OofNotificationBean();
			bean.setCreationDate(Long.parseLong(notificationElem.getAttribute(attrCreationDate)));
			bean.setStartDate(Long.parseLong(notificationElem.getAttribute(attrStartDate)));
			bean.setEndDate(Long.parseLong(notificationElem.getAttribute(attrEndDate)));
			bean.setId(Integer.parseInt(notificationElem.getAttribute(EMPTY)));
			Element bodyElem = (Element) goDeepAndGetElementNode(notificationElem, bodyTag, 2);
			bean.setBody(getEmbeddedNodeValue(bodyElem));
			Element subjectElem = (Element) goDeepAndGetElementNode(notificationElem, subjectTag, 2);
			bean.setSubject(getEmbeddedNodeValue(subjectElem));

			// Only notifications that have not ended yet are kept in memory
			if (bean.getEndDate() > System.currentTimeMillis()) {
				// Expired notifications dropped here also vanish from the file at the next save,
				// since saveConfig writes only the in-memory list.
				notifications.add(bean);
				// Keeps the ids given to new notifications unique
				if (bean.getId() > idCounter) {
					idCounter = bean.getId();
				}
			}
		}
	}

	public OofNotificationStore(String ownerKey) {
		// ownerKey must be set before loadConfig runs, because the file name is built from it.
		this.ownerKey = ownerKey;
		loadConfig();
	}

	private File getConfigFile() {
		// Runs on every call and creates the directory if needed; the file name is the owner key
		// followed by decoded text.
		File dir = new File(AppConfig.getConfigPath(), StringDecoder.decode(""));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, ownerKey + StringDecoder.decode(""));
	}

}
