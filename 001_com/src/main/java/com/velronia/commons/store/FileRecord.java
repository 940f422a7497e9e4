/*
 * Holds one record made of an offset, a label, a code, a value and a mark flag, and moves it to
 * and from a RandomAccessFile. readFrom and writeTo use the same field order, because nothing in
 * the file marks where each field starts. Before writing, writeTo cuts the label and code down to
 * 30 characters or passes them to FileUtil.pad with a space, so records keep the layout that
 * getRecordSize describes. The mark is stored as 'Y' or 'N', and only 'Y' counts as marked.
 */
package com.velronia.commons.store;

import com.velronia.commons.util.FileUtil;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Has functions and methods to read and write all the attributes of the record from and to disk
 */
public class FileRecord implements Record2 {
	private String label;
	private String code;
	private int value;	
	private char mark;
	private int offset;
	
	public void setCode(String code) {
		this.code = code;
	}
	public String getLabel() {
		return label;
	}
	public String getCode() {
		return code;
	}
	
	public int getValue() {
		return value;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}
	public int getOffset() {
		return offset;
	}
	
	public void setValue(int value) {
		this.value = value;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	
	
	@Override
	public void readFrom( RandomAccessFile file ) throws IOException{		
		// The reads must follow writeTo's write order exactly: offset, label, code, value, mark.
		offset = file.readInt();
		label = file.readUTF();
		code = file.readUTF();
		value = file.readInt();	
		mark = file.readChar();
	}
	
	FileRecord( int offset , String label , String code, int value ){
		super();
		
		this.offset = offset;
		this.label = label;
		this.code = code;
		this.value = value;
		this.mark = 'N';
	}
	
	
	@Override
	public boolean matches(Record2 record, int key) {
		return false;
	}
	@Override
	public boolean isMarked() {
		if( mark=='Y'){
			return true;
		}
		return false;
	}
	
	
	/**
	 * Creates an uninitialized record, as returned by the record factory
	 */
	FileRecord(){		
		// This constructor never sets mark, so it keeps the char default, and isMarked reports
		// that as unmarked.
		offset = -1;
		label = "";
		code = "";
		value = -1;		
	}

	@Override
	public void setMarked(boolean isMarked) {
		mark = isMarked? 'Y' : 'N';
	}
	@Override
	public int getRecordSize() {
		// int + (2 + 30) + (2 + 30) + int + char bytes
		return 74;
	}
	
	@Override
	public String toString(){
		return unnamed.I.C("") +	offset + unnamed.I.C("") + label + unnamed.I.C("") + code +
				unnamed.I.C("") + value;
	}
	@Override
	public int getRecordOffset() {
		return offset;
	}
	@Override
	public void writeTo( RandomAccessFile file) throws IOException {
		
		// The cut or padded text is stored back into the fields, so after a write, getLabel and
		// getCode return the fixed-width form and not the text that was set.
		if( label.length() > 30 ){
			label = label.substring( 0 , 30 );
		}else{
			label = FileUtil.pad( label , 30 , ' ' );
		}
		
		if( code.length() > 30 ){
			code = code.substring( 0 , 30 );
		}else {
			code = FileUtil.pad( code , 30 , ' ' );
		}
		
		file.writeInt(offset);
		file.writeUTF(label);
		file.writeUTF(code);
		file.writeInt(value);		
		file.writeChar(mark);
	}
	
}
