/*
 * Console program that exercises RecordStore. It deletes two files and creates a store with
 * DefaultRecordFactory. It then adds and commits a prompted number of FileRecords whose first
 * constructor argument is an even number, and adds one more odd-valued record. Next it fetches
 * records by position, looks up several values with find, and prints counts and timing.
 * processCommands is a separate interactive loop that fetches records by number.
 */
package com.velronia.commons.filetransaction;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

public class RecordStoreDemo {

	/**
	 * Keeps prompting until the reply equals the stop text, ignoring case. A non-numeric id or a
	 * fetch error is logged, and the loop asks again.
	 */
	public static void processCommands(RecordStore rs) {
		String id = null;
		while (!(id=FileUtils.prompt(StringDecoder.decode(""), StringDecoder.decode(""))).equalsIgnoreCase(StringDecoder.decode(""))){
			try {
				Storable record = rs.getRecord(Integer.parseInt(id));
				System.out.println(record.toString());
			} catch (NumberFormatException e) {
				LoggingFW.log(40000, StringDecoder.decode(""), e.getMessage());
			} catch (IOException e) {
				LoggingFW.log(40000, StringDecoder.decode(""), e.getMessage());
			}
		}
	}
	
	public static void main(String[] args) {
		// Removes two files left from an earlier run before the store is created.
		File f = new File(StringDecoder.decode(""));
		if (f.exists()){
			f.delete();
		}
		f = new File(StringDecoder.decode(""));
		if (f.exists()){
			f.delete();
		}
	
		RecordStore rs = null;
		try {
			// If construction fails, the program prints the stack trace and ends, because every
			// later step needs the store.
			rs = new RecordStore(StringDecoder.decode(""), StringDecoder.decode(""), new DefaultRecordFactory());
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		
		try {
			int i = 0;
			long time = System.currentTimeMillis();
			// max is the number of records to insert. A non-numeric reply throws
			// NumberFormatException, which the final catch handles.
			int max = Integer.parseInt(FileUtils.prompt(StringDecoder.decode(""), StringDecoder.decode("")));
			// i runs from 1 to max, so the first arguments are 2, 4, …, 2*max. For example, max 10
			// gives 2 through 20.
			while (i < max){
				i++;
				// randomString(30) and randomInt(5000, 1000000) fill the remaining fields with
				// test data.
				Storable record = new FileRecord(i*2, StringDecoder.decode(""), FileUtil.randomString(30), CommonUtil.randomInt(5000, 1000000));
				rs.add(record, true);
				// Each record is committed right after it is added.
				rs.commit(record);
			}
			int record_count = rs.size();
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(record_count).toString());
			
			// After the loop i equals max, so this record's first argument is 2*max-5. That odd
			// value falls between existing ones; for example, max 10 gives 15.
			FileRecord fr = new FileRecord(i*2 - 5, StringDecoder.decode(""), FileUtil.randomString(30), CommonUtil.randomInt(5000, 1000000));
			rs.add(fr, true);
			rs.commit(fr);
			record_count = rs.size();
			
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(i).append(StringDecoder.decode("")).append(CommonUtil.formatElapsedTime(System.currentTimeMillis() - time)).toString());
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(record_count).toString());
			
			// Position 1 is fetched alone. Positions record_count and record_count+2 share an
			// inner catch, so an IOException from either still lets the find calls below run.
			Storable test = rs.getRecord(1);
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(test.toString()).toString());
			
			try{
				test = rs.getRecord(record_count);
				System.out.println(new StringBuilder(StringDecoder.decode("")).append(test.toString()).toString());
				
				test = rs.getRecord(record_count+2);
				System.out.println(new StringBuilder(StringDecoder.decode("")).append(test.toString()).toString());
			}catch (IOException e){
				System.out.println(StringDecoder.decode(""));
			}
			
			long ms=System.currentTimeMillis();
			// This record is added with the one-argument add and no commit, then looked up by the
			// same 600.
			fr = new FileRecord(600, StringDecoder.decode(""), StringDecoder.decode(""), 8349);
			rs.add(fr);
			int index = rs.find(600);
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(index).append(StringDecoder.decode("")).append(rs.getSize()).toString());
			// Only a positive index is fetched and printed. Zero or a negative result prints just
			// the index line.
			if (index > 0){
				fr = (FileRecord) rs.getRecord(index);
				System.out.println(fr.toString());
			}

			index = rs.find(602);
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(index).append(StringDecoder.decode("")).append(rs.getSize()).toString());
			if (index > 0){
				fr = (FileRecord) rs.getRecord(index);
				System.out.println(fr.toString());
			}
			
			// 2 is the first value inserted, and max/2 and max are inserted values only when they
			// are even. max*2+1 is odd and above 2*max, so it matches neither the loop values,
			// 2*max-5, nor 600.
			index = rs.find(2);
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(index).append(StringDecoder.decode("")).append(rs.getSize()).toString());

			index = rs.find(max/2);
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(index).append(StringDecoder.decode("")).append(rs.getSize()).toString());

			index = rs.find(max);
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(index).append(StringDecoder.decode("")).append(rs.getSize()).toString());

			index = rs.find(max * 2 + 1);
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(index).append(StringDecoder.decode("")).append(rs.getSize()).toString());

			// close comes after every lookup, inside the same try, so an earlier exception skips
			// it.
			rs.close();

			System.out.println(StringDecoder.decode(""));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	

}
