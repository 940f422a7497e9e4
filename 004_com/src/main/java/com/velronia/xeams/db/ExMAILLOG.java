package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import unnamed.StringDecoder;

public class ExMAILLOG extends DaoMAILLOG {


	public ExMAILLOG() {
		super();
	}

	public ExMAILLOG(Connection connection) {
		super(connection);
	}

	public int getMaxLcid() {
		int nextLcId = 1;

		try {

			Statement stmt = dbConn.createStatement();
			ResultSet rset = stmt.executeQuery(StringDecoder.decode(""));
			if (rset.next())
				nextLcId = rset.getInt(1);

			rset.close();
			stmt.close();

        } catch (SQLException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
            return -1;
        }

        return nextLcId;
    }

	@Override
	public void setSUBJECT(String SUBJECT) {
		throw new RuntimeException(StringDecoder.decode(""));
	}

    /**
     * Builds a string representation of the object properties for debugging.
     *
     */
    public String getDebugString() {

        StringBuffer buffer 	= new StringBuffer(512);
        buffer.append(StringDecoder.decode("") +DATASIZE).append("\r\n");
        buffer.append(StringDecoder.decode("") 	+DATEADDED).append("\r\n");
        buffer.append(StringDecoder.decode("") 	+LCID).append("\r\n");
        buffer.append(StringDecoder.decode("") 	+LOCALFILENAME).append("\r\n");
        buffer.append(StringDecoder.decode("") 	+MSGTYPE	).append("\r\n");
        buffer.append(StringDecoder.decode("") 	+PROCESSINGTIME).append("\r\n");
        buffer.append(StringDecoder.decode("") 	+PROFILEID).append("\r\n");
        buffer.append(StringDecoder.decode("") 	+SCORE		).append("\r\n");
        buffer.append(StringDecoder.decode("") 	+SENDERIP	).append("\r\n");
        buffer.append(StringDecoder.decode("") 	+SUBJECT	).append("\r\n");

        return buffer.toString();
    }

    /**
     * Convert the current record to a delimited string.
     * */
    public String serializeToString(String delim) {
        return    getLCID()+ delim +  getDATEADDED().getTime()
        	   + delim + getSUBJECT() + delim  + getSCORE() + delim +
        	   getSENDERIP() + delim +  getDATASIZE() + delim +
        	   getPROFILEID() + delim + getMSGTYPE() + delim +
        	   getLOCALFILENAME() + delim +  getPROCESSINGTIME();
	}

	public boolean deserializeFromString(String recordAsStr, String delim) {
		if (recordAsStr == null || recordAsStr.isEmpty())
			return false;

		// split with the delimiter (used as a regular expression)
		String[] dataAsArray 	= recordAsStr.split(delim);

		// The items are lcid, date added, subject, score, sender ip, data size,
    	// profile id, message type, local file name and processing time. So, there must be
    	// at least 10 values.
		if (dataAsArray.length < 10)
			return false;

		setLCID(Integer.parseInt(dataAsArray[0]));

		long millis = Long.parseLong(dataAsArray[1]);
		setDATEADDED(new Timestamp(millis));

		setSCORE(Integer.parseInt(dataAsArray[3]));		// the subject at index 2 is skipped
		setSENDERIP(dataAsArray[4]);
		setDATASIZE(Integer.parseInt(dataAsArray[5]));
		setPROFILEID(Integer.parseInt(dataAsArray[6]));
		setMSGTYPE(dataAsArray[7]);
		setLOCALFILENAME(dataAsArray[8]);
		setPROCESSINGTIME(Integer.parseInt(dataAsArray[9]));

		return true;
	}
}
