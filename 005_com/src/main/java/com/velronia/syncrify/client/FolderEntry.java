package com.velronia.syncrify.client;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.fileio.SeparatorConverter;
import unnamed.StringDecoder;

import java.io.File;

/**
 * A folder of a backup profile: its base path, name, label
 * and a number of flags.
 */
public class FolderEntry implements Comparable<FolderEntry> {

	/**
	 * The base physical path of this entry 
	 */
	private String basePath;

	/**
	 * The remote path of this entry
	 */
	private String remotePath;
	
	/** Whether the entry is excluded */
	private boolean excluded;
	
	/** Whether the entry is hidden */
	private boolean hidden;
	
	/** Whether the entry is enabled */
	private boolean enabled;

	/** Whether the entry is read-only */
	private boolean readOnly;
	
	/** Whether the entry is selected */
	private boolean selected;
	
	/** The name of this entry */
	private String name;
	
	/** The label of this entry */
	private String label;
	
	public String getLabel() {
		return label;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public String getLabelOrEmpty() {
		if (label == null) 
			return "";
		
		return label;
	}
	
	/**	
	 * @param relative	path relative to the base path
	 */
	public File resolveFile(String relative) {
		return new File(basePath, relative);
	}


	/**
	 * Initialize all the variables  
	 */
	public FolderEntry() {
		name = "";
		label = "";
		basePath = "";
	}
	
	
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @param basePath the basePath to set
	 */
	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}
	
	/**
	 * @param readOnly the readOnly to set
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}


	/**
	 * @return the remotePath
	 */
	public String getRemotePath() {
		return remotePath;
	}


	@Override
	public int compareTo(FolderEntry o) {
		String s1, s2;
		
		if (name != null && name.length() != 0)
			s1 = basePath;
		else
			s1 = new StringBuilder(StringDecoder.xorDecode("")).append(basePath).toString();
		
		if (o.name != null && o.name.length() != 0)
			s2 = o.basePath;
		else
			s2 = new StringBuilder(StringDecoder.xorDecode("")).append(o.basePath).toString();
		
		return s1.compareTo(s2);
	}


	/**
	 * @param hidden the hidden to set
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * @return the selected
	 */
	public boolean isSelected() {
		return selected;
	}


	/**
	 * @param basePath
	 * @param name
	 * @param label
	 */
	public FolderEntry(String basePath, String name, String label) {
		this.basePath = basePath;
		this.name = name;
		this.label = label;
	}


	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}


	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}


	/**
	 * @param excluded the excluded to set
	 */
	public void setExcluded(boolean excluded) {
		this.excluded = excluded;
	}


	/**
	 * @return the basePath
	 */
	public String getBasePath() {
		return basePath;
	}


	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	
	@Override
	public boolean equals(Object o) {
		if (o instanceof FolderEntry) {
			FolderEntry fe = (FolderEntry)o;
			if (fe.basePath.equals(basePath) && fe.name.equals(name) && fe.label.equals(label)) {
				return true;
			}
		}
		
		return false;
	}

	

	/**
	 * @param remotePath the remotePath to set
	 */
	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}


	/**
	 * @return the hidden
	 */
	public boolean isHidden() {
		return hidden;
	}


	/**
	 * @return the excluded
	 */
	public boolean isExcluded() {
		return excluded;
	}
	
	/**
	 * @param selected the selected to set
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	/**
	 * Returns a key built from the base path, name and label.
	 *  
	 * @return	The key of this entry
	 */
	public String getKey() {
		return new StringBuilder(String.valueOf(basePath)).append(StringDecoder.xorDecode("")).append(name).append(StringDecoder.xorDecode("")).append(label).toString();
	}

	
	/**
	 * Returns the path of the given file relative to the base path,
	 * or null if it does not start with the base path.
	 */
	public String relativeTo(File f) {
		String s1 = this.getBasePath();
		String s2 = f.getAbsolutePath();

		s1 = SeparatorConverter.convertSeparators(s1);
		s2 = SeparatorConverter.convertSeparators(s2);
		
		if (!s2.startsWith(s1)) {
			return null;
		}
		
		if (s2.equals(s1)) {
			return "";
		}
		
		if (s1.endsWith(CommonUtil.FILE_SEPARATOR)) {
			return s2.substring(s1.length());
			
		} else {
			return s2.substring( s1.length()+ 1);
		}
		
	}
	
}
