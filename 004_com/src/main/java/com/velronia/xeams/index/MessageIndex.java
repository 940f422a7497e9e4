package com.velronia.xeams.index;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.LockObtainFailedException;

import unnamed.StringDecoder;

/**
 * Class MessageIndex writes a Lucene index of mail records into a folder
 * below the data directory.
 *
 */
public class MessageIndex {
	private String indexName;
	private static final String indexRoot = AppConfig.getDataDirectoryPath() + StringDecoder.decode("") + TGlob.FILE_SEP;
	private int yearKey;
	private int typeKey;
	private IndexWriter writer;
	
	
	/**
	 * Returns true if this index was opened for the given keys.
	 */
	public boolean matchesKey(int yearKey, int typeKey) {
		if (this.yearKey == yearKey && this.typeKey == typeKey) {
			return true;
		}
		return false;
	}

	/**
	 * Closes the index and optimizes it.
	 * @throws VelroniaException
	 */
	public void closeIndex() throws VelroniaException {
		
		try {
			writer.optimize();
			writer.close();
		} catch (CorruptIndexException e) {
			throw new VelroniaException(StringDecoder.decode("")
					+ e.getMessage(), e);
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	public static String getRootPath() {
		return indexRoot;
	}

	/**
	 * @param indexName
	 * @throws VelroniaException
	 */
	public MessageIndex(String indexName, int yearKey, int typeKey) throws VelroniaException {
		this.yearKey = yearKey;
		this.typeKey = typeKey;
		this.indexName = indexName;
		openWriter();
	}

	/**
	 * Builds the document and adds it to the writer
	 * @param record
	 */
	public void addCampaign(MailRecord record) {
		
		Document doc = new MessageDocumentBuilder().buildDocument(record, 
				this.typeKey, this.yearKey);
		
		if (doc != null) {	
			try {
				writer.addDocument(doc);
			} catch (CorruptIndexException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
	}
	
	
	/**
	 * Builds the path of the index folder
	 * @param path
	 * @param yearKey
	 * @param type
	 * @return
	 */
	public static String buildPath(String path, int yearKey, int type) {
		return indexRoot + path + TGlob.FILE_SEP + yearKey + "" + type + TGlob.FILE_SEP;
	}

	
	
	/**
	 * Open the indexwriter
	 * @throws VelroniaException
	 */
	private void openWriter() throws VelroniaException {
		
		File targetFolder = new File(buildPath(indexName, yearKey, typeKey));
	      if (!targetFolder.exists()) {
	    	  targetFolder.mkdir();
	      }
		
		  boolean create = true;
		  if (targetFolder.listFiles() != null && 
				  targetFolder.listFiles().length > 0) {
			  create = false;
		  }

		try {
			writer = new IndexWriter(targetFolder, new StandardAnalyzer(), create);
		} catch (LockObtainFailedException e) {
			throw new VelroniaException(StringDecoder.decode("")
					+ e.getMessage(), e);
		} catch (CorruptIndexException e) {
			throw new VelroniaException(StringDecoder.decode("")
					+ e.getMessage(), e);
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}
}
