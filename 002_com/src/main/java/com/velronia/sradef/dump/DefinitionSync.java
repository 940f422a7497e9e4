/*
 * Imports an exported set of definitions from XML into the database in stages that pass data to
 * each other through lists owned by the caller. readXmlEntries builds ValueHolder pairs: the
 * exported fallback values, plus any record already stored under the same key and category.
 * processEntries inserts the holders still missing a record. collectStaleEntries lists pages that
 * are absent or older than the export, importFiles writes those pages, and copyFiles downloads
 * changed files. Each parsing method calls load on its own input before it reads the inherited
 * document. Remote locations come from getBaseDirectory.
 */
package com.velronia.sradef.dump;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.http.client.HttpClient;
import com.velronia.sradef.backup.PageProcessor;
import com.velronia.sradef.handlers.FileDownloadHandler;
import com.velronia.sradef.records.Document2;
import com.velronia.sradef.records.UpdatableRecord;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.sradef.template.Template;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xml.XmlConfigBase;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class DefinitionSync extends XmlConfigBase {
	/**
	 * Handles holders in list order and inserts a record for each one whose current record is
	 * null, then stores it back as current. A child that comes after its parent therefore gets the
	 * parent's newly inserted id. A root entry (exported parent id -1) keeps its exported parent
	 * and path. Any other entry is resolved through assignDescriptor. An entry whose parent is not
	 * found is logged and skipped with no record set. The method returns true in all cases.
	 */
	public boolean processEntries(Connection connection, List<ValueHolder> list) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getCurrent() == null) {
				UpdatableRecord record = new UpdatableRecord(connection);
				record.setKey(list.get(i).getFallback().getKey());
				record.setName(list.get(i).getFallback().getName());
			
				if (list.get(i).getFallback().getParentId() == -1) {
					record.setParentId(list.get(i).getFallback().getParentId());
					record.setPath(list.get(i).getFallback().getPath());
				} else if (!assignDescriptor(list, record, i)) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + record.getName());
					continue;
				}
				
				// A failed insert is only logged: the record is still closed and set as current,
				// and SyncServlet's validateEntries later checks its path and id.
				try {
					record.insert();
					LoggingFW.log(20000, this, StringDecoder.decode("") + record.getName()
							+ StringDecoder.decode("") + record.getPath()
							+ StringDecoder.decode("") + record.getId());
				} catch (SQLException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
				}
				record.markClosed();
				list.get(i).setCurrent(record);
			}
		}		
		return true;
	}
	
	/**
	 * Reads a definition file under the base directory and adds one uninitialised Template for
	 * each matching child element of the root, in document order. Returns false when reading or
	 * parsing fails, before anything is added.
	 */
	public boolean loadDefinitionFiles(List<Template> result) {
		String definitionFile = StringDecoder.decode("");
		
		String contents = null;
		try {
			contents = FileUtils.readTextFile(getBaseDirectory() + definitionFile);
		} catch (java.io.IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		}

		if(load(contents.getBytes(java.nio.charset.StandardCharsets.UTF_8)) == false) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return false;
		}
		
		NodeList nodeList = document.getDocumentElement().getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(StringDecoder.decode(""))) {
				Template template = new Template();
				template.setInitialized(false);
				template.setMainCategory(readField(node, StringDecoder.decode("")));
				template.setSubCategory(readField(node, StringDecoder.decode("")));
				template.setTemplateName(readField(node, ""));
				template.setFolder(new File(readField(node, StringDecoder.decode(""))));
				result.add(template);
				LoggingFW.log(10000, this, StringDecoder.decode("") + template.getTemplateName() + StringDecoder.decode(""));
			 }
		}
		
		return true;
	}
	
	/**
	 * For each stale entry, parses that entry's exported file, then inserts a new Document2 or
	 * updates the one found by name and category, and writes the page content. The exported code
	 * number is translated through findCodeIndex. For example, exported id 7 whose holder was
	 * inserted as 42 gives sequence 42, while -1 stays -1. A file that fails to parse stops the
	 * loop with false. An SQL failure is logged and the loop moves on to the next entry.
	 */
	public boolean importFiles(String directory, Connection connection, String category, List<ValueHolder> list, List<StaleEntry> staleList) throws ErrorCodeException {
		for (int i = 0; i < staleList.size(); i++) {
			String filename = StringDecoder.decode("") + staleList.get(i).getFileName();		
			if (load(FileUtils.readFile(directory + filename)) == false) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + staleList.get(i).getFileName());
				return false;
			}
	
			String path = readValue(StringDecoder.decode(""));
			String content = readValue(StringDecoder.decode(""));
			String number = readValue(StringDecoder.decode(""));
			String codeIndex = readValue(StringDecoder.decode(""));
			String codeNumber = readValue(StringDecoder.decode(""));
			String name = readValue(StringDecoder.decode(""));
			String owner = readValue(StringDecoder.decode(""));
			String endTime = readValue(StringDecoder.decode(""));
			
			// Blank owner, number and code index values are stored as null rather than as
			// whitespace.
			if (owner != null && owner.trim().length() == 0) {
				owner = null;
			}
			if (number != null && number.trim().length() == 0) {
				number = null;
			}
			if (codeIndex != null && codeIndex.trim().length() == 0) {
				codeIndex = null;
			}
			
			Document2 document = new Document2(connection);
			
			try {
				// New entries skip the lookup. An existing entry is written only if findRecord
				// locates it; otherwise it is logged and skipped.
				if (staleList.get(i).isNew() || document.findRecord(name, category)) {
					document.setSequence(new Integer(findCodeIndex(list, Integer.parseInt(codeNumber))));
					document.setTag(codeIndex);
					document.setLabel(number);
					document.setEndTime(new Timestamp(Long.parseLong(endTime)));
					document.setShortName(name);
					document.setCategory(owner);
					document.setText(path);
					
					if (staleList.get(i).isNew()) {
						LoggingFW.log(10000, this, StringDecoder.decode("") + staleList.get(i).getFileName() + StringDecoder.decode("") + path);
						document.insert();
					} else {
						LoggingFW.log(10000, this, StringDecoder.decode("") + staleList.get(i).getFileName() + StringDecoder.decode("") + path);
						document.update();
					}

					// Runs after the insert or update and keys the page body by the record's rank.
					PageProcessor processor = new PageProcessor();
					processor.writePage(document.getRank().intValue(), content, owner);
				} else {
					LoggingFW.log(40000, this, StringDecoder.decode("") + name);
				}
			} catch (SQLException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		return true;
	}
	
	/**
	 * Joins the host setting with the context setting, which is added only when non-empty. Returns
	 * null when the host setting is empty or absent, which SyncServlet checks before syncing.
	 */
	public static String getBaseDirectory() {
		String host = SettingsRegistry.getInstance().getValueOr(StringDecoder.decode(""), "");
		
		if (host.length() == 0) {
			return null;
		}
		String context = SettingsRegistry.getInstance().getValueOr(StringDecoder.decode(""), "");
		if (context.length() > 0) {
			host += StringDecoder.decode("") + context;	
		}
		return StringDecoder.decode("") + host + "";
	}
	
	/**
	 * Appends one ValueHolder per matching element, in document order, with the exported id, key,
	 * parent id and name as its fallback. If a record with that key already exists in the
	 * category, it becomes the holder's current record, so processEntries will not insert it
	 * again.
	 */
	public boolean readXmlEntries(Connection connection, String category, String contents, List<ValueHolder> list) {
		if(load(contents.getBytes(java.nio.charset.StandardCharsets.UTF_8)) == false) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return false;
		}
		
		NodeList nodeList = document.getDocumentElement().getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			
			Element element = (Element)node;
			
			if (node.getNodeName().equals(StringDecoder.decode(""))) {
				String codeName = element.getAttribute(StringDecoder.decode(""));
				ValueHolder entry = new ValueHolder();
				// new Integer throws NumberFormatException for a non-numeric attribute, which ends
				// the whole method.
				entry.getFallback().setId(new Integer(element.getAttribute(StringDecoder.decode(""))));
				entry.getFallback().setKey(codeName);
				entry.getFallback().setParentId(new Integer(element.getAttribute(StringDecoder.decode(""))));
				entry.getFallback().setName(element.getAttribute(StringDecoder.decode("")));
	
				UpdatableRecord record = new UpdatableRecord(connection);
				try {
					if (record.loadByKey(codeName, category)) {
						record.markClosed();
						entry.setCurrent(record);
					}
				} catch (SQLException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
				}
				list.add(entry);
			}
		}
		return true;
	}
	
	/**
	 * Appends a StaleEntry for each listed page that is absent from the database (marked new) or
	 * whose stored end time is before the exported one (marked for update). Equal or newer stored
	 * pages are skipped. For example, stored 1000 and exported 2000 gives an update entry, while
	 * stored 2000 and exported 2000 gives none.
	 */
	public boolean collectStaleEntries(Connection connection, String category, String contents, List<StaleEntry> staleList) {
		if(load(contents.getBytes(java.nio.charset.StandardCharsets.UTF_8)) == false) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return false;
		}
		
		NodeList nodeList = document.getDocumentElement().getChildNodes();
		PageProcessor processor = new PageProcessor();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			
			Element element = (Element)node;
			
			if (node.getNodeName().equals(StringDecoder.decode(""))) {
				String name = element.getAttribute(StringDecoder.decode(""));
				String number = element.getAttribute("");
				
				Document2 record = processor.findPage(connection, name, category);
				
				// A missing page is queued as new before the time attribute is read, since no
				// comparison is needed.
				if (record == null) {
					StaleEntry entry = new StaleEntry();
					entry.setCode(Integer.parseInt(number));
					entry.setNew(true);
					staleList.add(entry);
					continue;
				}
				
				Timestamp endTime = new Timestamp(Long.parseLong(element.getAttribute(StringDecoder.decode(""))));
				if (record.getEndTime().before(endTime)) {
					StaleEntry entry = new StaleEntry();
					entry.setCode(Integer.parseInt(number));
					entry.setNew(false);
					staleList.add(entry);
				}
			 }
		}
		return true;
	}

	/**
	 * Finds the first holder whose exported id equals this entry's exported parent id. It sets the
	 * record's parent to that holder's database id and puts that id and a separator in front of
	 * the record's path. Returns false, leaving the record untouched, when no holder matches.
	 */
	private boolean assignDescriptor(List<ValueHolder> list, UpdatableRecord record, int index) {
		int parent = list.get(index).getFallback().getParentId();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getFallback().getId() == parent) {
				record.setParentId(list.get(i).getCurrent().getId());
				record.setPath(list.get(i).getCurrent().getId() + StringDecoder.decode("") + record.getPath().toString());
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Downloads each listed file into the category's local folder when no local copy exists or the
	 * local modification time is older than the exported one. A failed download is logged and the
	 * loop continues.
	 */
	public boolean copyFiles(Connection connection, String category, String contents) {
		if(load(contents.getBytes(java.nio.charset.StandardCharsets.UTF_8)) == false) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return false;
		}
		
		NodeList nodeList = document.getDocumentElement().getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			
			Element element = (Element)node;
			
			if (node.getNodeName().equals("")) {
				String name = element.getAttribute("");
				
				long modified = Long.parseLong(element.getAttribute(StringDecoder.decode("")));
				
				String localizedPath = new FileDownloadHandler().buildPath("", category);
				// Keeps the part from the last slash, slash included: a/b/c.png gives /c.png,
				// which is appended to the folder path.
				String file = name.substring(name.lastIndexOf('/'));
				
				File target;
				if (!(target = new File(localizedPath + file)).exists() || target.lastModified() < modified) {
					if (!HttpClient.checkFile(target.getAbsolutePath(), getBaseDirectory() + name)) {
						LoggingFW.log(40000, this, StringDecoder.decode("") + getBaseDirectory() + name);
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns the database id of the current record of the holder whose exported id matches. An
	 * index of -1, or one with no matching holder, yields -1.
	 */
	private int findCodeIndex(List<ValueHolder> list, int index) {
		if (index == -1) {
			return -1;
		}
		
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getFallback().getId() == index) {
				return list.get(i).getCurrent().getId();
			}			
		}
		return -1;
	}
	
	/**
	 * Appends the four header values to the caller's buffers, then adds the text of each child
	 * element of the category container to categoryList. The buffers are appended to, not
	 * replaced, so any existing content stays in front.
	 */
	public void readHeaderFields(String contents, StringBuffer headerLine, StringBuffer version, StringBuffer path, StringBuffer exportTime, List<String> categoryList) {
		if(load(contents.getBytes(java.nio.charset.StandardCharsets.UTF_8)) == false) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}

		headerLine.append(readValue(StringDecoder.decode("")));
		version.append(readValue(StringDecoder.decode("")));
		path.append(readValue(StringDecoder.decode("")));
		exportTime.append(readValue(StringDecoder.decode("")));

		NodeList nodeList = findElement(StringDecoder.decode(""), 3).getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}			
			categoryList.add(readNodeText(node));
		}
	}
}
