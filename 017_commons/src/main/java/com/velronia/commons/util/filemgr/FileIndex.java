/*
 * FileIndex holds one index record: a file name kept as bytes, start and end byte positions, a
 * state and a compressed flag. createLine writes these fields as one comma-separated line,
 * prefixed by the name length padded to three characters. parse reads such a line back into the
 * fields. Records order by start position alone.
 */
package com.velronia.commons.util.filemgr;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;

public class FileIndex implements Comparable<FileIndex> {

	public static final int FS_VALID=0;
	public static final int FS_DELETED=1;
	
	
	
	private byte[] fileName; // File name, kept as bytes
	private long startPos;
	private long endPos;
	private int state;
	private boolean compressed;

	/**
	 * Two records with the same start position compare as equal, whatever their names.
	 */
	@Override
	public int compareTo(FileIndex obj) {
		FileIndex comparee=(FileIndex) obj;
		if(startPos<comparee.startPos){
			return -1;
		}else if(startPos>comparee.startPos){
			return 1;
		}else{
			return 0;
		}
	}
	
	/**
	 * Creates and returns a line for this index. It does not include the termination characters
	 */
	public  String createLine() {
		StringBuffer answer = new StringBuffer(512);
		answer.append(TGlob.padStringR(fileName.length + "", 3, '0')); // file name data
		answer.append(new String(fileName)).append(",");
		answer.append(this.startPos).append(",");
		answer.append(this.endPos).append(",");
		answer.append(this.state).append(",");
		answer.append(this.compressed ? 1 : 0); // 1= Compressed

		return answer.toString();
	}
	
	/**
	 * Overwrites every field of this object before building the line, so the object is reused
	 * rather than copied.
	 */
	public  String createLine(String fileName, long startPos, long endPos, int state, boolean compressed) {
		this.fileName = fileName.getBytes();
		this.startPos = startPos;
		this.endPos = endPos;
		this.state = state;
		this.compressed = compressed;
		
		return createLine(); 
	}

	public long getEndPos() {
		return endPos;
	}

	public String getFileNameStr() {
		return new String(fileName);
	}

	public boolean isCompressed() {
		return compressed;
	}

	public long getStartPos() {
		return startPos;
	}

	public int getState() {
		return state;
	}

	/**
	 * Round-trip check: builds a line, parses it back and compares the rebuilt line with the
	 * first.
	 */
	public static void mainXXX(String[] asg) {
		FileIndex index = new FileIndex();
		try {
			String oneLine = index.createLine("FileName.sql", 30, 60, FS_VALID, false); 
			System.out.println(oneLine);
			
			index.parse(oneLine);
			if (index.createLine().equals(oneLine)) {
				System.out.println("It is valid");
			} else {
				System.out.println("Oops.");
			}
		} catch (InvalidInputException ex) {
			ex.printStackTrace();
		}

	}
	
	public void parse(String oneLine) throws InvalidInputException{
		// Eleven characters is the shortest line the format allows: a three-character length
		// prefix, an empty name and ",0,0,0,0".
		if(oneLine==null || oneLine.length()<11){
			throw new InvalidInputException("Input line is invalid. Line = "+oneLine);
		}
		
		// For "012FileName.sql,30,60,0,0" the prefix gives 12, the name is characters 3 to 14, and
		// the rest starts at 16, past the comma.
		int fileNameLength = Integer.parseInt(oneLine.substring(0, 3));
		String fileName=oneLine.substring(3, fileNameLength+3);
		
		this.fileName=fileName.getBytes();
		
		String remainingData=oneLine.substring(fileNameLength+4);
		TokenHolder token=new TokenHolder(remainingData,",");
		if(token.getTokenCount() < 4){
			throw new InvalidInputException("Input line is invalid. Line = "+oneLine);
		}else{
			
			try{
				this.startPos=Long.parseLong(token.getTokenAt(0));
				this.endPos=Long.parseLong(token.getTokenAt(1));
				this.state=Integer.parseInt(token.getTokenAt(2));
				// Any token other than "1" means not compressed.
				this.compressed=token.getTokenAt(3).equals("1") ? true : false;
				
			}catch(NumberFormatException ex){
				throw new InvalidInputException("Input line is invalid. Line = "+oneLine);
			}
		}
	}

	public void setState(int newState) {
		this.state=newState;
		
	}

	@Override
	public String toString(){
		return new String(fileName);
	}
}
