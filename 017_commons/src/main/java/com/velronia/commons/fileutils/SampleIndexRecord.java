/*
 * An example record for the indexed file, holding an integer id that also serves as its key, two
 * names, an age and a deleted flag, read from and written to a RandomAccessFile in one fixed field
 * order. The no-argument constructor builds the empty object the factory hands out so read can
 * fill it, and write pads or cuts both names to 30 characters first.
 */
package com.velronia.commons.fileutils;

import com.velronia.commons.util.TGlob;

import java.io.IOException;
import java.io.RandomAccessFile;

public class SampleIndexRecord implements IndexableRecord {

	private int		id;
	private String	fName;
	private String	lName;
	private int		age;
	
	/**
	 * 'Y' when deleted, 'N' otherwise; the no-argument constructor leaves it as char zero until
	 * read sets it, which isDeleted treats as not deleted.
	 */
	private char	deleted;

	SampleIndexRecord() {
		id = -1;
		fName = "";
		lName = "";
		age = -1;
	}
	
	SampleIndexRecord( int id, String fName, String lName, int age ) {
		this.id = id;
		this.fName = fName;
		this.lName = lName;
		this.age = age;
		
		this.deleted = 'N';
		
	}
	
	public int getAge() {
		return age;
	}
	
	public String getFName() {
		return fName;
	}
	public int getId() {
		return id;
	}
	
	public int getKey() {
		return id;
	}
	
	public String getLName() {
		return lName;
	}
	
	/**
	 * 4 + 32 + 32 + 4 + 2 = 74 bytes; each name counts the 2-byte writeUTF length prefix plus 30
	 * one-byte characters.
	 */
	public int getRecordSize() {
		return
		4 + 		// ID (int)
		(30+2) +	// fName
		(30+2) +	// lName
		4 + 		// Age (int)
		2;			// delete flag (char)
	}
		
	public boolean isDeleted() {
		if ( deleted == 'Y')
			return true;
		else 
			return false;
	}
	/**
	 * Returns false whatever the candidate or index.
	 */
	public boolean purging( IndexableRecord candidate, int index ) {
		return false;
	}
	
	/**
	 * Fields must be read in exactly the order write stores them.
	 */
	public void read( RandomAccessFile file) throws IOException {
		id		= file.readInt();
		fName	= file.readUTF();
		lName	= file.readUTF();
		age		= file.readInt();
		deleted = file.readChar();
	}
	
	public void setAge(int age ) {
		this.age = age;
	}
	
	public void setDeleted( boolean newValue ) {
		deleted = (newValue? 'Y' : 'N') ;
	}
	
	public void setFName( String name ) {
		this.fName = name;
	}
	
	public void setId( int id ) {
		this.id = id;
	}
	
	public void setLName( String name ) {
		this.lName = name;
	}

	public String toString() {
		return "ID = " + id + ", fName = " + fName + ", lName = " + lName + ", age = " + age;
	}
	
	public void write( RandomAccessFile file ) throws IOException {
		
		// names are stored with a fixed width of 30 characters
		if ( fName.length() > 30 )
			fName = fName.substring( 0, 30 );
		else 
			fName = TGlob.padString( fName, 30, ' ');
		
		// Same 30-character rule as fName; the fields themselves are replaced, so the object keeps
		// the padded names after writing.
		if ( lName.length() > 30 )
			lName = lName.substring( 0, 30 );
		else 
			lName = TGlob.padString( lName, 30, ' ');
		
		file.writeInt( id );
		file.writeUTF( fName );
		file.writeUTF( lName );
		file.writeInt( age );
		file.writeChar( deleted );
	}
	
}
