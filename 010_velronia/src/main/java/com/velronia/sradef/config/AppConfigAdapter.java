/*
 * Reads and writes AppConfig parameters as an XML file in the StaticConfig folder, using the
 * XmlConfigBase helpers. readConfig turns each parameter element into a ConfigHolder and passes it
 * to AppConfig.addConfigValue. saveConfig builds a fresh document from AppConfig.getHolders and
 * writes it out. Values whose names are in encryptedNames are encrypted on save, while on read the
 * element's own encrypted attribute decides whether a value is decrypted.
 */
package com.velronia.sradef.config;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.config.XmlConfigBase;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * 
 * How to use:
 * <pre>
 * 	AppConfigAdapter soa = new AppConfigAdapter(null);
 * 	soa.readConfig(AppConfig.getInstance());
 * </pre>
 */
public class AppConfigAdapter extends XmlConfigBase{
	
	/**
	 * This is the caller's set itself, not a copy, so names the caller adds later are also seen
	 * here.
	 */
	private Set<String> encryptedNames;
	private static final String CONFIG_FILE_NAME = "AppConfig.xml";
	private String getConfigFilePath(){
		// The path is built by plain concatenation, so the folder value must end with a separator
		// for the file to land inside it.
		return StaticConfig.getInstance().getConfigFolder()+ CONFIG_FILE_NAME;
	}
	public boolean readConfig(AppConfig app){
		// A missing file returns false without touching app; AppConfig's constructor then saves
		// and reads again.
		if (!new File(getConfigFilePath()).exists()){
			//  the config file has to exist
			return false;
		}
		if (!this.readConfigFile(getConfigFilePath())){
			return false;
		}
		try{
			// If the lookup yields null, the call on the next line throws, the catch below handles
			// it, and the read fails.
			final Node re = this.goDeepAndGetElementNode("parameters", 2);
			final NodeList paramNodes = re.getChildNodes();
			for (int i=0; i<paramNodes.getLength();i++){
				final Node pNode = paramNodes.item(i);
				// Text nodes, such as the padding that saveConfig writes, are skipped.
				if (pNode.getNodeType() == Node.ELEMENT_NODE){
					Element el = (Element)pNode;
					// An element that lacks any of the three required attributes is logged and
					// skipped, and the rest are still read.
					if (el.hasAttribute("name") &&
							el.hasAttribute(StringDecoder.decode("")) && 
							el.hasAttribute(StringDecoder.decode(""))){
						final ConfigHolder h = new ConfigHolder();
						h.setName(el.getAttribute("name"));
						// Decryption follows the attribute stored in the file, so a value saved in
						// plain text stays plain even if its name is later made encrypted.
						if (el.getAttribute("encrypted") != null && el.getAttribute("encrypted").equalsIgnoreCase(StringDecoder.decode(""))){
							// The 16 here must match the one saveConfig passes to encrypt.
							h.setValue(FileUtil.decrypt(el.getAttribute(StringDecoder.decode("")), 16));
						}else{
							h.setValue(el.getAttribute(StringDecoder.decode("")));
						}
						try{
							// A type that does not parse is logged and falls back to CT_STRING, so
							// the value is kept.
							h.setType(Short.parseShort(el.getAttribute(StringDecoder.decode(""))));
						}catch(NumberFormatException nfe){
							LoggingFW.log(30000, this, StringDecoder.decode("")+ h.getName() + StringDecoder.decode(""));
							h.setType(ConfigHolder.CT_STRING);
						}	
						// addConfigValue returns false for a name already present, ignoring case,
						// so the first occurrence wins. Its InvalidInputException for a type
						// outside CT_STRING to CT_BOOLEAN ends the whole read below.
						app.addConfigValue(h.getName(), h.getValue(), h.getType());
					}else{
						LoggingFW.log(30000, this, StringDecoder.decode(""));
					}
				}
			}
		}catch(Exception e){
			// Parameters added before the failure stay in app.
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * A null set is replaced by an empty one, so nothing is encrypted.
	 */
	public AppConfigAdapter(Set<String> encryptedNames){
		if (encryptedNames == null){
			this.encryptedNames = new HashSet<String>();
		}else{
			this.encryptedNames = encryptedNames;
		}
	}
	/**
	 * Writes all parameters of the given configuration to the XML file.
	 * Values whose names were registered as encrypted are stored encrypted.
	 * @see #readConfig(AppConfig)
	 */
	public boolean saveConfig(AppConfig app){
		LoggingFW.log(10000, this, StringDecoder.decode("") + getConfigFilePath());
		// A new document is built each time, so the file is rewritten in full rather than merged.
		this.document = this.createNewDocument();
		Node re = this.document.createElement(StringDecoder.decode(""));
		this.document.appendChild(re);
		
		Element paramsNode = document.createElement("parameters");

		re.appendChild(this.extraPadding(1));
		
		re.appendChild(paramsNode);
		// Hashtable values come back in no set order, so the parameter order in the file may
		// differ between saves.
		final Iterator<ConfigHolder> hit = app.getHolders().values().iterator();
		
		// we'll now store the actual options
		while(hit.hasNext()){			
			final ConfigHolder h = hit.next();
			Element pn = document.createElement("parameter");	
			pn.setAttribute("name", h.getName());
			// The match is case sensitive against the stored name, while AppConfig's lookups
			// lower-case the name.
			if (encryptedNames.contains(h.getName())){
				pn.setAttribute(StringDecoder.decode(""), FileUtil.encrypt(h.getValue(), 16));
				pn.setAttribute("encrypted", StringDecoder.decode(""));
			}else{
				pn.setAttribute(StringDecoder.decode(""), h.getValue());				
			}
			pn.setAttribute(StringDecoder.decode(""), ""+ h.getType());	
			paramsNode.appendChild(this.extraPadding(2));
			paramsNode.appendChild(pn);
		}

		paramsNode.appendChild(this.extraPadding(1));
		re.appendChild(this.extraPadding(0));
		
		this.saveDocument(getConfigFilePath());
		return true;
	}
	
}
