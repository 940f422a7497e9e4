/*
 * Parses an XML configuration file into a list of ExternalTool beans. The constructor loads the
 * file through XmlDocumentHelper and finds the root element. For each child node, the private read
 * helpers fill a new bean with an id, a list of numbers, a list of names, a name and a path. Only
 * beans with a non-empty name are kept, and getExternalTools returns that list, which is empty
 * rather than null when the root or its children are missing.
 */
package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class ExternalToolConfigReader extends XmlDocumentHelper {

  private List<ExternalTool> externalTools = null;

  // Collects the non-blank values of the child nodes
  private List<String> readNameList(Node n) {
    List<String> list = new ArrayList<String>();

    if ((n = goDeepAndGetElementNode(n, "", 3)) != null) {
      NodeList nl = n.getChildNodes();

      String name;

      for (int i = 0; i < nl.getLength(); i++) {
        name = getEmbeddedNodeValue(nl.item(i));
        if (!name.trim().isEmpty()) {
          list.add(name);
        }
      }

    }

    return list;
  }

  /**
   * A non-numeric or absent id value yields 0 instead of an exception, so several tools can end up
   * sharing id 0.
   */
  private int readId(Node n) {
    String s = getEmbeddedNodeValue(n, "");
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * Splits the value with TGlob.csvToList, trims each part and parses it. Parts that fail to parse
   * are logged at level 40000 and dropped, so parts [1, x, 3] yield [1, 3].
   */
  private List<Integer> readNumbers(Node n) {
    List<Integer> list = new ArrayList<Integer>();

    List<String> st = TGlob.csvToList(getEmbeddedNodeValue(n, StringDecoder.decode("")));
    for (String ss : st) {
      try {
        list.add(Integer.parseInt(ss.trim()));
      } catch (NumberFormatException e) {
        LoggingFW.log(40000, this, StringDecoder.decode("") + ss + StringDecoder.decode(""));
      }
    }

    return list;
  }

  private String readName(Node n) {
    return getEmbeddedNodeValue(n, StringDecoder.decode(""));
  }

  private String readPath(Node n) {
    return getEmbeddedNodeValue(n, StringDecoder.decode(""));
  }

  /**
   * A file that readConfigFile cannot load raises VelroniaException with code 500 and the absolute
   * path in its message; externalTools is created only after that check passes.
   */
  public ExternalToolConfigReader(File configXmlFile) throws VelroniaException {
    if (!readConfigFile(configXmlFile)) {
      throw new VelroniaException(StringDecoder.decode("") + configXmlFile.getAbsolutePath(),
          500);
    }

    externalTools = new ArrayList<ExternalTool>();
    Node rootNode = goDeepAndGetElementNode(StringDecoder.decode(""), 3);
    if (rootNode == null) {
      return;
    }

    NodeList nodeList = rootNode.getChildNodes();
    if (nodeList == null) {
      return;
    }

    Node nextNode;
    ExternalTool item;

    for (int i = 0; i < nodeList.getLength(); i++) {
      nextNode = nodeList.item(i);
      item = new ExternalTool();
      item.setId(readId(nextNode));
      item.setNumbers(readNumbers(nextNode));
      item.setNameList(readNameList(nextNode));
      item.setName(readName(nextNode));
      item.setPath(readPath(nextNode));

      // Nodes yielding a null or empty name are skipped, so every tool in the list has a name.
      if (item.getName() != null && item.getName().length() > 0) {
        externalTools.add(item);
      }
    }
  }

  public List<ExternalTool> getExternalTools() {
    return externalTools;
  }

  /******************************************************************************************
   * External tool bean returned by this class. This object holds reference to
   * external tool
   *******************************************************************************************/
  public class ExternalTool {
    private int id;
    private String name;
    private String path;

    /**
     * Starts as an empty list and is replaced wholesale by setNumbers, not copied into.
     */
    private List<Integer> numbers = new ArrayList<Integer>();

    public void setNumbers(List<Integer> numbers) {
      this.numbers = numbers;
    }

    public String getPath() {
      return path;
    }

    public List<Integer> getNumbers() {
      return numbers;
    }

    public void setPath(String path) {
      this.path = path;
    }

    /**
     * Like numbers, starts empty and is replaced by setNameList with the caller's list.
     */
    private List<String> nameList = new ArrayList<String>();

    public List<String> getNameList() {
      return nameList;
    }

    public void setName(String name) {
      this.name = name;
    }

    public int getId() {
      return id;
    }

    public void setNameList(List<String> nameList) {
      this.nameList = nameList;
    }

    public String getName() {
      return name;
    }

    public void setId(int id) {
      this.id = id;
    }
  }

}
