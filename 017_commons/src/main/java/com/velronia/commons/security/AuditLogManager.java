package com.velronia.commons.security;

import com.velronia.commons.exception.VelroniaRuntimeException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public abstract class AuditLogManager {

	// Index used in log formatting
	protected static final int	IND_TIME			= 0;
	protected static final int	IND_GROUPID			= 1;
	protected static final int IND_USER				= 2;
	protected static final int IND_CRUD_TYPE		= 3;
	protected static final int IND_SOURCE			= 4; 
	protected static final int IND_DESCRIPTION  	= 5;
	protected static final int IND_FIELD_NAME		= 6;
	protected static final int IND_OLD_VALUE		= 7;
	protected static final int IND_NEW_VALUE		= 8;
	
	protected static final String	ENCODED_SEP		= "##^!^##";

	protected static final char		LOG_SEP			= '|';
	

	/**
	 * This is what is supported:<br>
	 * <br>
	 * <table border="2">
	 * <tr>
	 * <td align="left" valign="top">C</td>
	 * <td>Create</td>
	 * </tr>
	 * <tr>
	 * <td align="left" valign="top">R</td>
	 * <td>Read</td>
	 * </tr>
	 * <tr>
	 * <td align="left" valign="top">U</td>
	 * <td>Update</td>
	 * </tr>
	 * <tr>
	 * <td align="left" valign="top">D</td>
	 * <td>Delete</td>
	 * </tr>
	 * <tr>
	 * <td align="left" valign="top">A</td>
	 * <td>All of the above</td>
	 * </tr>
	 * 
	 * </table>
	 * 
	 * @param pCode
	 * 
	 * @return
	 */
	public static String getOperationDesc(String pCode) {
		// by default return all
		if (pCode == null || pCode.isEmpty() || pCode.equalsIgnoreCase("a")) {
			return "All";
		}
		
		if (pCode.equalsIgnoreCase("C")){
			return "Create";
		} else if (pCode.equalsIgnoreCase("R")) {
			return "Read";
		} else if (pCode.equalsIgnoreCase("U")) {
			return "Update";
		} else if (pCode.equalsIgnoreCase("D")) {
			return "Delete";
		} else {
			return "Error";
		}

	}	

	public enum CrudType {
		CREATE,			
		DELETE, 
		UPDATE,
		READ, 
		ALL
	}
	

	/**
	 * This lock is used for synchronization on the write process
	 */
	protected static String MUTEX = "mutex";

	protected File currentFile;
	protected Writer currentWriter;
	
	
	public abstract File getAuditLogFile();

	/**
	 * @param groupId the logGroupId - 
	 * 				  An ID allowing establishing a group of related activities. This is how
	 * 				  something like approval, or routing can be logged for future reference.
	 * 				  If root is approving an invoice, it could parent of all the log messages.
	 * 
	 */
	public void addAuditLog(long groupId, LoginToken token, CrudType crudType, String operationSource, String description, String fieldName,
			String oldValue, String newValue) {

		// Ensure parameters are there for every field
		if (operationSource 	== null 
		|| description 			== null 
		|| fieldName 					== null 
		) {
			throw new VelroniaRuntimeException("Unable to perform audit log. Not every required field is provided");
		}

		if (operationSource.indexOf(LOG_SEP) >= 0 || fieldName.indexOf(LOG_SEP) >= 0) {
			throw new VelroniaRuntimeException("Source, description or fieldName parameter cannot have a " + LOG_SEP + " character");
		}
		
		// Sanity check to make sure loggers are doing the right thing
		if (crudType == CrudType.CREATE) {
			if (oldValue != null && oldValue.length() > 0) {
				LoggingFW.log(30000, this, 
						"OLD Value specified for CREATE. "
						+ "Source: " 		+ operationSource
						+ ", FieldName: " 	+ fieldName 
						+ ", OLDValue: " 	+ oldValue 
						+ ", NewValue: " 	+ newValue
						);				
			}
		} else if (crudType == CrudType.DELETE) {
			if (newValue != null && newValue.length() > 0) {
				LoggingFW.log(30000, this, 
						"New Value specified for DELETE. "
						+ "Source: " 		+ operationSource
						+ ", FieldName: " 	+ fieldName 
						+ ", OLDValue: " 	+ oldValue 
						+ ", NewValue: " 	+ newValue
						);				
			}
		}

		// Find the output stream
		Writer	output = getActiveWriter();
		if (output != null) {
			StringBuffer logBuffer = new StringBuffer();
			try {
				logBuffer.append(System.currentTimeMillis()).append('|');
				logBuffer.append(groupId).append('|');
				logBuffer.append(token.getUid()).append('|');
				if (crudType == CrudType.CREATE) {
					logBuffer.append("C").append('|');
				} else if (crudType == CrudType.UPDATE) {
					logBuffer.append("U").append('|');
				} else if (crudType == CrudType.DELETE) {
					logBuffer.append("D").append('|');
				} else if (crudType == CrudType.READ) {
					logBuffer.append("R").append('|');
				} else {
					logBuffer.append("E").append('|');
				}
				logBuffer.append(operationSource).append('|');
				logBuffer.append(encodeLog(description)).append('|');
				logBuffer.append(fieldName).append('|');
				logBuffer.append(encodeLog(oldValue)).append('|');
				logBuffer.append(encodeLog(newValue)).append('|');

				logBuffer.append(TGlob.LINE_SEP);
				synchronized (MUTEX) {
					output.write(logBuffer.toString());
				}
				output.flush();
			} catch (IOException e) {
				LoggingFW.log(30000, this, "Unable to write AuditTrail log. " + e.getMessage());
			}
		}

	}

	public String decodeLog(String pStr) {
		if (pStr == null) return "";
		if (pStr.indexOf(ENCODED_SEP) >= 0) {
			return TGlob.replaceStr(pStr, ENCODED_SEP, "|");
		} else {
			return pStr;
		}
	}

	/**
	 * Logger (this class) treats the | character as a separator. This method 
	 * will encode (replace) a given string with something that serves the same 
	 * purpose in terms of readability, but at the same time does not do 
	 * any damage to serialization 
	 * 
	 * @param pStr
	 * 
	 * @return
	 */
	protected String encodeLog(String pStr) {
		if (pStr == null) return "";
		if (pStr.indexOf('|') >= 0) {
			return TGlob.replaceStr(pStr, "|", ENCODED_SEP);
		} else {
			return pStr;
		}
	}
	

	/**
	 * Returns the current writer, opening a new one when the audit log file changes 
	 * @return
	 */
	protected synchronized Writer getActiveWriter() {
		File fileFromKid = getAuditLogFile();
		
		// Create a new file 
		if (currentWriter == null || currentFile == null || !currentFile.getName().equals(fileFromKid.getName())) {
			try {
				// Close in case something was already open
				if (currentWriter != null) {					
					currentWriter.close();
				}
				currentFile = fileFromKid; 
				currentWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentFile, true), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			} catch (FileNotFoundException e) {
				LoggingFW.log(40000, this, "Unable to create audit log file. " + currentFile + ". Error: " + e.getMessage());
			} catch (IOException e) {
				LoggingFW.log(40000, this, "IOException occurred creating a writer for " + currentFile + ". Error: " + e.getMessage());
			}
		}
		
		return currentWriter;
		
	}
	
	/**
	 * When storing transaction IDs or group IDs (random numbers heavily used in
	 * searches), it becomes very hard to find matching criteria to what is
	 * entered by user given that the type of the field here is numeric.
	 * 
	 * This method will prepare a hashed numeric value that can be used as a
	 * search criteria. IDs entered in interface must go through this method
	 * before being used as a criteria.
	 * 
	 * @param param
	 *            Any number or and alpha numeric random ID
	 * 
	 * @return The hashed value 
	 */
	public String prepareLongParam(String param) {
		if (param == null) {
			return "0";
		}
		return param.trim().hashCode() + "";
	}



}
